package com.dratevio.school.database.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Same fields as FloatAdModel, kept as a separate type with no shared base.
 */
@Entity(tableName = "tb_main_pop_ad")
public class MainPopAdModel {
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
