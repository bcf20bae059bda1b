/*
 * Room row for one notification, keyed by id and built through the constructor with all four
 * values. With no setters, Room fills rows through that constructor, whose parameter names match
 * the fields.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "notification")
public class NotificationEntity {

    @PrimaryKey
    private int id;

    private String heading;
    private String content;
    private String createdAt;

    public NotificationEntity(int id, String heading, String content, String createdAt) {
        this.id = id;
        this.heading = heading;
        this.content = content;
        this.createdAt = createdAt;
    }

    public int getId() { return id; }

    public String getHeading() { return heading; }

    public String getContent() { return content; }

    public String getCreatedAt() { return createdAt; }
}
