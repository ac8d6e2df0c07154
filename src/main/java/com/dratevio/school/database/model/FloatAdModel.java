package com.dratevio.school.database.model;

/**
 * Public mutable fields with no validation; currentDate is kept as text.
 */
public class FloatAdModel {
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
