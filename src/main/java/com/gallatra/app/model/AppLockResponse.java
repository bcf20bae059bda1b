package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the lock check. The app is locked when status is true and lock_status is "lock".
 */
public class AppLockResponse {
    @SerializedName("status")
    public boolean status;

    @SerializedName("lock_status")
    public String lockStatus;

    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("heading")
        public String heading;

        @SerializedName("message")
        public String message;

        @SerializedName("url")
        public String url;
    }
}
