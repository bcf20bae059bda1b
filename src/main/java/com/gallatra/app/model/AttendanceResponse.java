/*
 * Gson target for a punch reply: a success flag and message, the attendance record with its user
 * and images, and the attendance log for the day. Nested static classes mirror the JSON objects,
 * and every field is read-only through getters. Missing objects come back null and missing ints as
 * 0, so callers check attendance and attendanceLog for null before reading inside them.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

public class AttendanceResponse {
@SerializedName("success")
private boolean success;

@SerializedName("message")
private String message;

/**
 * Holds the punch times, coordinates, locations, status, user and images for the record.
 */
@SerializedName("attendance")
private Attendance attendance;

/**
 * Holds expected and actual in and out times, plus the late, early-leave, overtime and total work
 * minutes.
 */
@SerializedName("attendance_log")
private AttendanceLog attendanceLog;

public boolean isSuccess() { return success; }
public String getMessage() { return message; }
public Attendance getAttendance() { return attendance; }
public AttendanceLog getAttendanceLog() { return attendanceLog; }

public static class Attendance {
    @SerializedName("id") private int id;
    @SerializedName("punch_in_time") private String punchInTime;
    @SerializedName("punch_out_time") private String punchOutTime;
    /**
     * Coordinates arrive as strings and must be parsed before any numeric use.
     */
    @SerializedName("punch_in_latitude") private String punchInLatitude;
    @SerializedName("punch_in_longitude") private String punchInLongitude;
    @SerializedName("punch_out_latitude") private String punchOutLatitude;
    @SerializedName("punch_out_longitude") private String punchOutLongitude;
    @SerializedName("punch_in_location") private String punchInLocation;
    @SerializedName("punch_out_location") private String punchOutLocation;
    @SerializedName("status") private String status;
    /**
     * A nested user object, which carries its own image as Media.
     */
    @SerializedName("user") private User user;
    /**
     * These are image objects rather than plain strings; read one of the three link getters on
     * Media to get a usable value.
     */
    @SerializedName("punch_in_image") private Media punchInImage;
    @SerializedName("punch_out_image") private Media punchOutImage;

    public int getId() { return id; }
    public String getPunchInTime() { return punchInTime; }
    public String getPunchOutTime() { return punchOutTime; }
    public String getPunchInLatitude() { return punchInLatitude; }
    public String getPunchInLongitude() { return punchInLongitude; }
    public String getPunchOutLatitude() { return punchOutLatitude; }
    public String getPunchOutLongitude() { return punchOutLongitude; }
    public String getPunchInLocation() { return punchInLocation; }
    public String getPunchOutLocation() { return punchOutLocation; }
    public String getStatus() { return status; }
    public User getUser() { return user; }
    public Media getPunchInImage() { return punchInImage; }
    public Media getPunchOutImage() { return punchOutImage; }
}

/**
 * Times here are strings as sent. The minute fields are whole minutes and default to 0 when
 * absent.
 */
public static class AttendanceLog {
    @SerializedName("id") private int id;
    /**
     * user_id and employee_id arrive as separate keys and are kept apart.
     */
    @SerializedName("user_id") private int userId;
    @SerializedName("employee_id") private int employeeId;
    @SerializedName("date") private String date;
    @SerializedName("expected_in") private String expectedIn;
    @SerializedName("actual_in") private String actualIn;
    @SerializedName("late_by_minutes") private int lateByMinutes;
    @SerializedName("expected_out") private String expectedOut;
    @SerializedName("actual_out") private String actualOut;
    @SerializedName("left_early_by_minutes") private int leftEarlyByMinutes;
    @SerializedName("overtime_by_minutes") private int overtimeByMinutes;
    @SerializedName("total_work_minutes") private int totalWorkMinutes;

    public int getId() { return id; }
    public int getUserId() { return userId; }
    public int getEmployeeId() { return employeeId; }
    public String getDate() { return date; }
    public String getExpectedIn() { return expectedIn; }
    public String getActualIn() { return actualIn; }
    public int getLateByMinutes() { return lateByMinutes; }
    public String getExpectedOut() { return expectedOut; }
    public String getActualOut() { return actualOut; }
    public int getLeftEarlyByMinutes() { return leftEarlyByMinutes; }
    public int getOvertimeByMinutes() { return overtimeByMinutes; }
    public int getTotalWorkMinutes() { return totalWorkMinutes; }
}

/**
 * Shared by both punch images and the user image. It holds three link strings, and each is null
 * when its key is absent.
 */
public static class Media {
    @SerializedName("url") private String url;
    @SerializedName("thumbnail") private String thumbnail;
    @SerializedName("preview") private String preview;

    public String getUrl() { return url; }
    public String getThumbnail() { return thumbnail; }
    public String getPreview() { return preview; }
}

public static class User {
    @SerializedName("id") private int id;
    @SerializedName("name") private String name;
    @SerializedName("email") private String email;
    @SerializedName("number") private String number;
    @SerializedName("address") private String address;
    /**
     * The field and its getter keep the JSON key's spelling as it stands.
     */
    @SerializedName("degination") private String degination;
    @SerializedName("emergency_number") private String emergencyNumber;
    @SerializedName("image") private Media image;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getNumber() { return number; }
    public String getAddress() { return address; }
    public String getDegination() { return degination; }
    public String getEmergencyNumber() { return emergencyNumber; }
    public Media getImage() { return image; }
}
}
