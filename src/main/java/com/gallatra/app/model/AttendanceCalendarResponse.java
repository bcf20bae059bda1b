/*
 * Gson target for a month of attendance calendar data. Absent fields keep Java defaults, so
 * success reads false and days reads null.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AttendanceCalendarResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("month")
    private String month;

    @SerializedName("days")
    private List<AttendanceCalendarDay> days;

    public boolean isSuccess() { return success; }
    public String getMonth() { return month; }
    public List<AttendanceCalendarDay> getDays() { return days; }
}
