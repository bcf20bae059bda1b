package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The table keeps one row: every entity has id 1, so a new reading replaces the old one.
 */
@Entity(tableName = "weather")
public class WeatherEntity {

    @PrimaryKey
    private int id = 1;

    private String info;
    private long timestamp;

    public WeatherEntity(String info, long timestamp) {
        this.info = info;
        this.timestamp = timestamp;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getInfo() { return info; }

    public long getTimestamp() { return timestamp; }
}
