package com.dratevio.school.database.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Public mutable fields with no validation; currentDate is kept as text.
 */
@Entity(tableName = "tb_float_ad")
public class FloatAdModel {
    @PrimaryKey(autoGenerate = true)
    public int id;
    /**
     * save user id
     */
    public String userId;

    /**
     * save current date
     */
    public String currentDate;

    /**
     * should display ad
     */
    public boolean display;
}
