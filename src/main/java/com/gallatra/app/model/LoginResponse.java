/*
 * Gson fills the answer of both login and user-details: a token and a User. User adds roles and an
 * Employee to the fields it inherits from AttendanceResponse.User. Employee in turn nests a Branch
 * with its address and coordinates. Employee's Java fields keep the JSON's snake_case names, and
 * its getters follow them, as in getEmployee_code.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the login answer, also returned by user-details. The user sits under "user".
 */
public class LoginResponse {
    /**
     * Gson leaves this null when the answer has no token key.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("user")
    private User user;

    public String getToken() { return token; }
    public User getUser() { return user; }

    /**
     * The attendance record's user, with the login's roles and employee record.
     */
    public static class User extends AttendanceResponse.User {
        /**
         * A list, because a user can hold several roles; each Role carries only its title.
         */
        @SerializedName("roles") private List<Role> roles;
        @SerializedName("employee") private Employee employee;

        public List<Role> getRoles() { return roles; }
        public Employee getEmployee() { return employee; }
    }

    public static class Role {
        @SerializedName("title") private String title;

        public String getTitle() { return title; }
    }

    /**
     * The user's work settings; times, hours and the weekly off day are kept as the raw strings
     * from JSON.
     */
    public static class Employee {
        @SerializedName("employee_code") private String employee_code;
        @SerializedName("work_start_time") private String work_start_time;
        @SerializedName("work_end_time") private String work_end_time;
        @SerializedName("working_hours") private String working_hours;
        @SerializedName("weekly_off_day") private String weekly_off_day;
        @SerializedName("attendance_source") private String attendance_source;
        /**
         * This is an int, so a missing or null radius reads as 0 rather than null; the other
         * Employee values are Strings.
         */
        @SerializedName("attendance_radius_meter") private int attendance_radius_meter;
        @SerializedName("date_of_joining") private String date_of_joining;
        @SerializedName("position") private String position;
        @SerializedName("department") private String department;
        /**
         * The branch id arrives as a String; the nested branch record is in branch below.
         */
        @SerializedName("branch_id") private String branch_id;
        @SerializedName("branch") private Branch branch;

        public String getEmployee_code() { return employee_code; }
        public String getWork_start_time() { return work_start_time; }
        public String getWork_end_time() { return work_end_time; }
        public String getWorking_hours() { return working_hours; }
        public String getWeekly_off_day() { return weekly_off_day; }
        public String getAttendance_source() { return attendance_source; }
        public int getAttendance_radius_meter() { return attendance_radius_meter; }
        public String getDate_of_joining() { return date_of_joining; }
        public String getPosition() { return position; }
        public String getDepartment() { return department; }
        public String getBranch_id() { return branch_id; }
        public Branch getBranch() { return branch; }
    }

    /**
     * Coordinates arrive as strings.
     */
    public static class Branch {
        @SerializedName("title") private String title;
        @SerializedName("address") private String address;
        /**
         * Latitude and longitude are Strings, so callers must parse them before any numeric use,
         * such as a distance check against the radius.
         */
        @SerializedName("latitude") private String latitude;
        @SerializedName("longitude") private String longitude;

        public String getTitle() { return title; }
        public String getAddress() { return address; }
        public String getLatitude() { return latitude; }
        public String getLongitude() { return longitude; }
    }
}
