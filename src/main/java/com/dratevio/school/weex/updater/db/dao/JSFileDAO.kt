/*
 * Room access to js_file_entry rows: batch insert of a list, lookups by update id or by row id,
 * and updates of single rows or lists matched by primary key.
 */
package com.dratevio.school.weex.updater.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.dratevio.school.weex.updater.db.model.JSFileEntryModel

@Dao
interface JSFileDAO {

    /**
     * FAIL makes the insert throw on a constraint conflict, such as a duplicate id.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(list: List<JSFileEntryModel>)

    /**
     * Returns an empty list when no row has this update id.
     */
    @Query("select * from js_file_entry where update_id = :updateId")
    fun findAllByUpdateId(updateId: Long): List<JSFileEntryModel>

    @Query("select * from js_file_entry where id = :id")
    fun findById(id: Long): JSFileEntryModel?

    @Update
    fun update(entry: JSFileEntryModel)

    @Update
    fun update(entryList: List<JSFileEntryModel>)

}
