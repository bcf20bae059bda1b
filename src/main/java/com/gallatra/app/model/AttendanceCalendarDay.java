/*
 * Gson fills one day of the attendance calendar with its status, leave type, holiday title, and
 * punch times and locations. The date, status, leave and holiday fields have setters, so the app
 * can also build days itself, such as blank leading cells. The punch fields have getters only, so
 * they come solely from JSON.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one calendar day. placeholder is a blank cell before the 1st, never read from
 * JSON.
 */
public class AttendanceCalendarDay {
    @SerializedName("date") private String date;
    @SerializedName("status") private String status;
    @SerializedName("leave_type") private String leaveType;
    @SerializedName("holiday_title") private String holidayTitle;
    @SerializedName("punch_in_time") private String punchInTime;
    @SerializedName("punch_out_time") private String punchOutTime;
    @SerializedName("punch_in_location") private String punchInLocation;
    @SerializedName("punch_out_location") private String punchOutLocation;
    /**
     * transient makes Gson skip this field in both directions, so every parsed day has false here
     * and only setPlaceholder marks a blank cell.
     */
    private transient boolean placeholder;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getLeaveType() { return leaveType; }
    public void setLeaveType(String leaveType) { this.leaveType = leaveType; }
    public String getHolidayTitle() { return holidayTitle; }
    public void setHolidayTitle(String holidayTitle) { this.holidayTitle = holidayTitle; }
    public boolean isPlaceholder() { return placeholder; }
    public void setPlaceholder(boolean placeholder) { this.placeholder = placeholder; }
    public String getPunchInTime() { return punchInTime; }
    public String getPunchOutTime() { return punchOutTime; }
    public String getPunchInLocation() { return punchInLocation; }
    public String getPunchOutLocation() { return punchOutLocation; }
}
