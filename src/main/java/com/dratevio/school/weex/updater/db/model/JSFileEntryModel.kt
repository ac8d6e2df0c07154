/*
 * Room row for one JS file within an update. updateId holds a js_update_record id and is indexed
 * to serve findAllByUpdateId. The row also stores the file name, its MD5 and whether the file has
 * already been replaced.
 */
package com.dratevio.school.weex.updater.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "js_file_entry")
class JSFileEntryModel {

    /**
     * id
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * 更新id
     */
    @ColumnInfo(name = "update_id", index = true)
    var updateId: Long = 0L

    /**
     * 文件名
     */
    @ColumnInfo(name = "file_name")
    var fileName: String = ""

    /**
     * 文件MD5
     */
    @ColumnInfo(name = "file_md5")
    var fileMd5: String = ""

    /**
     * 文件是否已经替换
     */
    @ColumnInfo(name = "replaced")
    var replaced: Boolean = false

}
