/*
 * Gson fills the update-check answer: status flags the answer, and data carries the version,
 * heading, change log and url. A missing data key leaves getData() null, so callers must check it
 * before reading the version.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the update check. version is dotted numeric, such as "1.2.10".
 */
public class AppUpdateResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private Data data;

    public boolean isStatus() { return status; }
    public Data getData() { return data; }

    public static class Data {
        @SerializedName("version") private String version;
        @SerializedName("heading") private String heading;
        /**
         * The JSON key change_log maps to changeLog, so the Java field can be renamed while the
         * annotation string stays as it is.
         */
        @SerializedName("change_log") private String changeLog;
        @SerializedName("url") private String url;

        public String getVersion() { return version; }
        public String getHeading() { return heading; }
        public String getChangeLog() { return changeLog; }
        public String getUrl() { return url; }
    }
}
