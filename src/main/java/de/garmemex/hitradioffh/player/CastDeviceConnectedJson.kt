/*
 * Builds the JSON payload announcing a connected cast device, with its ID, model name and friendly
 * name; the flag is the string "true", not a boolean.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import com.google.android.gms.cast.CastDevice

class CastDeviceConnectedJson(private val castDevice: CastDevice): (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "castDeviceConnected" to "true",
            "deviceId" to castDevice.deviceId,
            "deviceModelName" to castDevice.modelName,
            "deviceFriendlyName" to castDevice.friendlyName
        )
    }
}
