/*
 * Room database whose only exposed accessor is the statistics DAO.
 */
package com.zaltefen.ma.data

import androidx.room.RoomDatabase

abstract class MaDatabase : RoomDatabase() {
    abstract fun stats(): StatsDao
}
