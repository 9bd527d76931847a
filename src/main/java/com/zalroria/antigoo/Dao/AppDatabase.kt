package com.zalroria.antigoo.Dao

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The app's Room database, holding the stored notifications.
 */
@Database(entities = [NotifyData::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates this accessor; App.db hands out the single database it belongs to.
     */
    abstract fun notifyDataDao(): NotifyDataDao
}
