/*
 * Room database holding update records and the JS file entries tied to them, at schema version 1
 * with no exported schema. Its two abstract getters are how callers reach each table's DAO.
 */
package com.dratevio.school.weex.updater.db

import androidx.room.Database
import androidx.room.RoomDatabase

import com.dratevio.school.weex.updater.db.dao.JSFileDAO
import com.dratevio.school.weex.updater.db.dao.UpdateRecordDAO
import com.dratevio.school.weex.updater.db.model.JSFileEntryModel
import com.dratevio.school.weex.updater.db.model.UpdateRecordModel

@Database(entities = [UpdateRecordModel::class, JSFileEntryModel::class], version = 1, exportSchema = false)
abstract class AbstractUpdateRecordDatabase : RoomDatabase() {

    abstract fun getUpdateRecordDAO(): UpdateRecordDAO

    abstract fun getJSFileDAO(): JSFileDAO

}
