package de.garmemex.hitradioffh.player

/**
 * Starts the cast device selection
 */
suspend fun PlayerFragment.selectChromeCastDevice() {
    // requireContext throws if the fragment is not attached to a context.
    castManager.selectCastDevice(requireContext())
}
