package com.dratevio.school.weex.updater.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "js_update_record")
class UpdateRecordModel {

    /**
     * id
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * 更新时间
     */
    @ColumnInfo(name = "update_time")
    var updateTime: String = ""

    /**
     * 更新是否全部完成
     */
    @ColumnInfo(name = "success")
    var success: Boolean = false

    /**
     * Lists all three columns, which is useful for logging.
     */
    override fun toString(): String {
        return "UpdateRecordModel(id=$id, updateTime='$updateTime', success=$success)"
    }
}
