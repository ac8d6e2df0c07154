/*
 * Exposes the app's two DAOs from one shared Room database stored as "school.db".
 */
package com.dratevio.school.database

import androidx.room.Room
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.database.dao.FloatAdDAO
import com.dratevio.school.database.dao.MainPopAdDAO

object AppDataBaseHelper {

    /**
     * Built once, when this object is first touched, so every DAO below comes from the same
     * database instance.
     */
    private val singleton: AbstractAppDatabase = Room.databaseBuilder(
        ContextHolder.getContext(),
        AbstractAppDatabase::class.java, "school.db"
    ).build()

    fun getFloatAdvDAO(): FloatAdDAO {
        return singleton.floatAdDAO()
    }

    fun getMainPopAdDAO() :MainPopAdDAO{
        return singleton.mainPopAdDAO()
    }
}
