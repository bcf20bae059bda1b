/*
 * Holds one leave request, filled either by Gson from JSON or through the constructor with all
 * seven values. Every field has a getter and none has a setter, so an instance does not change
 * after it is made. Dates and status are kept as the strings received.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one leave request. title is the leave type's name.
 */
public class LeaveModel {
    @SerializedName("id") private int id;
    @SerializedName("title") private String title;
    @SerializedName("description") private String description;
    @SerializedName("date_from") private String dateFrom;
    @SerializedName("date_to") private String dateTo;
    @SerializedName("status") private String status;
    @SerializedName("remark") private String remark;

    /**
     * Arguments follow the field order; title and description are both Strings, so swapping them
     * still compiles.
     */
    public LeaveModel(int id, String title, String description, String dateFrom, String dateTo,
                      String status, String remark) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.status = status;
        this.remark = remark;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getDateFrom() { return dateFrom; }
    public String getDateTo() { return dateTo; }
    public String getStatus() { return status; }
    public String getRemark() { return remark; }
}
