/*
 * Gson target for one day's attendance report row, with punch times and locations, the shift name
 * and minute counts, all read-only through getters. Times and dates stay as the server's strings
 * and are not parsed here. The four minute counts are ints, so a key missing from the JSON leaves
 * 0, which can't be told apart from a real zero.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

public class AttendanceReportItem {

    @SerializedName("date")
    private String date;

    @SerializedName("status")
    private String status;

    @SerializedName("type")
    private String type;

    @SerializedName("punch_in_time")
    private String punchInTime;

    @SerializedName("punch_out_time")
    private String punchOutTime;

    @SerializedName("punch_in_location")
    private String punchInLocation;

    @SerializedName("punch_out_location")
    private String punchOutLocation;

    @SerializedName("total_work_minutes")
    private int totalWorkMinutes;

    /**
     * The JSON key contains "_by_" but the field and its getter drop it.
     */
    @SerializedName("overtime_by_minutes")
    private int overtimeMinutes;

    @SerializedName("late_by_minutes")
    private int lateByMinutes;

    @SerializedName("left_early_by_minutes")
    private int leftEarlyByMinutes;

    @SerializedName("shift_name")
    private String shiftName;

    // ===== Getters =====

    public String getDate() { return date; }

    public String getStatus() { return status; }

    public String getType() { return type; }

    public String getPunchInTime() { return punchInTime; }

    public String getPunchOutTime() { return punchOutTime; }

    public String getPunchInLocation() { return punchInLocation; }

    public String getPunchOutLocation() { return punchOutLocation; }

    public int getTotalWorkMinutes() { return totalWorkMinutes; }

    public int getOvertimeMinutes() { return overtimeMinutes; }

    public int getLateByMinutes() { return lateByMinutes; }

    public int getLeftEarlyByMinutes() { return leftEarlyByMinutes; }

    public String getShiftName() { return shiftName; }
}
