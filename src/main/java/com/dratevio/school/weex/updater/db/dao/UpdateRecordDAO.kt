package com.dratevio.school.weex.updater.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.dratevio.school.weex.updater.db.model.UpdateRecordModel

@Dao
interface UpdateRecordDAO {

    /**
     * A conflicting row, such as a duplicate id, makes this insert throw instead of replacing the
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(updateRecordModel: UpdateRecordModel)

    /**
     * Returns null when the table is empty.
     */
    @Query("select * from js_update_record order by id desc limit 1")
    fun findNewest(): UpdateRecordModel?

    @Query("select * from js_update_record where id = :id")
    fun findById(id: Long): UpdateRecordModel?

    @Query("select * from js_update_record where update_time = :updateTime")
    fun findByUpdateTime(updateTime: String): UpdateRecordModel?

    @Update
    fun update(updateRecordModel: UpdateRecordModel)

}
