package com.dratevio.school.database.model;

/**
 * Same fields as FloatAdModel, kept as a separate type with no shared base.
 */
public class MainPopAdModel {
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
