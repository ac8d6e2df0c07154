/*
 * Room access to the per-user main pop ad record: look it up by user id, insert a new one, or
 * update one found earlier by its id.
 */
package com.dratevio.school.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.dratevio.school.database.model.MainPopAdModel

@Dao
interface MainPopAdDAO {

    /**
     * The user's record, null when none is stored yet.
     */
    @Query("select * from tb_main_pop_ad where userId = :userId limit 1")
    fun getMainPopAd(userId: String?): MainPopAdModel?

    @Update
    fun updateMainPopAd(model: MainPopAdModel)

    /**
     * Adds a row even when the user already has one, since userId is not unique. The generated id
     * is not written back into model, so fetch the record again before calling updateMainPopAd.
     */
    @Insert
    fun saveMainPopAd(model: MainPopAdModel)
}
