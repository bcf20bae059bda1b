/*
 * Room stores one cached calendar day per user in attendance_calendar. Room reaches the private
 * fields through their getters and setters, so each field needs both. Unlike the JSON day, it
 * keeps punch times but no punch locations.
 */
package com.gallatra.app.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One calendar day of a user. The key (userId, date) keeps one row per user and day.
 */
@Entity(tableName = "attendance_calendar", primaryKeys = {"userId", "date"})
public class AttendanceCalendarEntity {

    // Part of the primary key; it reads 0 when never set, so every row must have it assigned.
    private int userId;

    // date is part of the primary key and must not be null; Room makes this column NOT NULL.
    @NonNull
    private String date;

    private String status;
    private String punchInTime;
    private String punchOutTime;
    private String leaveType;
    private String holidayTitle;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    @NonNull
    public String getDate() { return date; }
    public void setDate(@NonNull String date) { this.date = date; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getPunchInTime() { return punchInTime; }
    public void setPunchInTime(String punchInTime) { this.punchInTime = punchInTime; }

    public String getPunchOutTime() { return punchOutTime; }
    public void setPunchOutTime(String punchOutTime) { this.punchOutTime = punchOutTime; }

    public String getLeaveType() { return leaveType; }
    public void setLeaveType(String leaveType) { this.leaveType = leaveType; }

    public String getHolidayTitle() { return holidayTitle; }
    public void setHolidayTitle(String holidayTitle) { this.holidayTitle = holidayTitle; }
}
