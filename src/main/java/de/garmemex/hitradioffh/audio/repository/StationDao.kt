/*
 * Keeps the station list in the SQLite database stations.db at schema version 1, and onCreate
 * creates its table on first open. replaceAll writes on the caller's thread. getAllStationsSuspend
 * reads on the IO dispatcher in position order and maps each row to a StationEntity.
 */
package de.garmemex.hitradioffh.audio.repository

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The stations table. replaceAll swaps the whole list in one transaction; values go in as
 * parameters.
 */
class StationDao(context: Context) : SQLiteOpenHelper(context, "stations.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE stations (key TEXT PRIMARY KEY, name TEXT NOT NULL, stream TEXT NOT NULL, vast TEXT NOT NULL, " +
                "image TEXT, start_color TEXT, end_color TEXT, playlist_url TEXT, position INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun replaceAll(stations: List<StationEntity>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A null where clause deletes every row.
            db.delete("stations", null, null)
            stations.forEach {
                // insertOrThrow throws on a duplicate key. The transaction then ends without
                // setTransactionSuccessful, so it is rolled back and the old rows stay.
                db.insertOrThrow("stations", null, ContentValues().apply {
                    put("key", it.key)
                    put("name", it.name)
                    put("stream", it.stream)
                    put("vast", it.vast)
                    put("image", it.image)
                    put("start_color", it.startColor)
                    put("end_color", it.endColor)
                    put("playlist_url", it.playlistUrl)
                    put("position", it.position)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    suspend fun getAllStationsSuspend(): List<StationEntity> = withContext(Dispatchers.IO) {
        // The sequence is lazy, so toList must run inside use while the cursor is still open.
        // Columns are read by index in the SELECT's order, and NULL text columns come back as
        // null.
        readableDatabase.rawQuery(
            "SELECT key, name, stream, vast, image, start_color, end_color, playlist_url, position FROM stations ORDER BY position",
            null
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                StationEntity(
                    it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4),
                    it.getString(5), it.getString(6), it.getString(7), it.getInt(8)
                )
            }.toList()
        }
    }
}
