/*
 * Gson fills one notification with its id, heading, content and created_at, which maps to
 * createdAt. There are getters only; an absent id reads as 0 and absent text as null.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one notification.
 */
public class NotificationModel {
    @SerializedName("id") private int id;
    @SerializedName("heading") private String heading;
    @SerializedName("content") private String content;
    @SerializedName("created_at") private String createdAt;

    public int getId() { return id; }
    public String getHeading() { return heading; }
    public String getContent() { return content; }
    public String getCreatedAt() { return createdAt; }
}
