/*
 * Returns the first queued station key, or else the first stored station's key.
 */
package de.garmemex.hitradioffh.audio

suspend fun AudioPlayerService.getAlarmChannelKey() =
    if (mediaQueueRepository.stationKeys.isNotEmpty()) mediaQueueRepository.stationKeys[0]
    else stationDao.getAllStationsSuspend()[0].key
