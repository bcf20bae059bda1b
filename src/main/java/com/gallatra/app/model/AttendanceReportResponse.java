package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the attendance report list. report is null when the key is absent.
 */
public class AttendanceReportResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("report")
    private List<AttendanceReportItem> report;

    public boolean isSuccess() { return success; }
    public List<AttendanceReportItem> getReport() { return report; }
}
