/*
 * Room caches a user's punch state for one day in the attendance table: the punch-in and punch-out
 * times and their image URLs. The primary key is (userId, date) and not id, so a REPLACE insert
 * for the same user and day overwrites the earlier row.
 */
package com.gallatra.app.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * Today's punch row. The key (userId, date) keeps one row per user and day; id is the server's
 * attendance id.
 */
@Entity(tableName = "attendance", primaryKeys = {"userId", "date"})
public class AttendanceEntity {

    // id is not a key column, so two rows with the same id on different days can both exist.
    private int id;
    private int userId;

    // Part of the key, so it must be non-null before insert.
    @NonNull
    private String date;

    private String punchInTime;
    private String punchOutTime;
    private String punchInImageUrl;
    private String punchOutImageUrl;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    @NonNull
    public String getDate() { return date; }
    public void setDate(@NonNull String date) { this.date = date; }

    public String getPunchInTime() { return punchInTime; }
    public void setPunchInTime(String punchInTime) { this.punchInTime = punchInTime; }

    public String getPunchOutTime() { return punchOutTime; }
    public void setPunchOutTime(String punchOutTime) { this.punchOutTime = punchOutTime; }

    public String getPunchInImageUrl() { return punchInImageUrl; }
    public void setPunchInImageUrl(String punchInImageUrl) { this.punchInImageUrl = punchInImageUrl; }

    public String getPunchOutImageUrl() { return punchOutImageUrl; }
    public void setPunchOutImageUrl(String punchOutImageUrl) { this.punchOutImageUrl = punchOutImageUrl; }
}
