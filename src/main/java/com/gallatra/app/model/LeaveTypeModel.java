/*
 * Gson fills one leave type with its numeric id and name; an absent id reads as 0 and an absent
 * name as null.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one leave type.
 */
public class LeaveTypeModel {
    @SerializedName("id") private int id;
    @SerializedName("name") private String name;

    public int getId() { return id; }
    public String getName() { return name; }
}
