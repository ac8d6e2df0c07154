/*
 * Room access to the per-user float ad record: look it up by user id, insert a new one, or update
 * one found earlier by its id.
 */
package com.dratevio.school.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.dratevio.school.database.model.FloatAdModel

@Dao
interface FloatAdDAO {

    /**
     * The user's record, null when none is stored yet.
     */
    @Query("select * from tb_float_ad where userId = :userId limit 1")
    fun getFloatAd(userId: String?): FloatAdModel?

    @Update
    fun updateFloatAd(model: FloatAdModel)

    /**
     * Adds a row even when the user already has one, since userId is not unique. The generated id
     * is not written back into model, so read the record again before updating it.
     */
    @Insert
    fun saveFloatAd(model: FloatAdModel)
}
