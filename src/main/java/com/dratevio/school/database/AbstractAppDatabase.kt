/*
 * Declares the Room database with its two ad tables and the accessors for their DAOs. The table
 * layout is spelled out in AbstractAppDatabase_Impl and checked against the file on open, so any
 * change to FloatAdModel or MainPopAdModel must be made there too.
 */
package com.dratevio.school.database

import androidx.room.Database
import androidx.room.RoomDatabase

import com.dratevio.school.database.dao.FloatAdDAO
import com.dratevio.school.database.dao.MainPopAdDAO
import com.dratevio.school.database.model.FloatAdModel
import com.dratevio.school.database.model.MainPopAdModel

/**
 * Version 1 without schema export; the Room code is hand-written in AbstractAppDatabase_Impl.
 */
@Database(entities = [FloatAdModel::class, MainPopAdModel::class], version = 1, exportSchema = false)
abstract class AbstractAppDatabase : RoomDatabase() {

    abstract fun floatAdDAO(): FloatAdDAO

    abstract fun mainPopAdDAO(): MainPopAdDAO

}
