package de.garmemex.hitradioffh.audio

/**
 * The bracketed listenerid and timestamp fields are placeholders, not real values.
 */
const val STATIC_VAST_URL = "https://ffh.deliveryengine.adswizz.com/vast/4.0/request/alias/id104?companion_zone_alias=id64&aw_0_req.gdpr=true&aw_0_enc.profileId=7&listenerid=[listenerid]&cb=[timestamp]"
const val SHOULD_ALWAYS_SHOW_STATIC_PREROLL_AD = false
