package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the notification list. data is null when the key is absent.
 */
public class NotificationResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private List<NotificationModel> data;

    public boolean isStatus() { return status; }
    public List<NotificationModel> getData() { return data; }
}
