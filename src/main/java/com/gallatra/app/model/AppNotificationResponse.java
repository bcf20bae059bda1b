/*
 * Gson fills the dashboard notice from JSON: status flags the answer, and data holds the notice's
 * heading, content and url. The fields are private and read only through getters; a missing key
 * leaves its field null, or false for status.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the app notice shown on the dashboard.
 */
public class AppNotificationResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private Data data;

    public boolean isStatus() { return status; }
    public Data getData() { return data; }

    public static class Data {
        @SerializedName("heading") private String heading;
        @SerializedName("content") private String content;
        @SerializedName("url") private String url;

        public String getHeading() { return heading; }
        public String getContent() { return content; }
        public String getUrl() { return url; }
    }
}
