/*
 * Room row for the visit table; the integer key is not generated, so it must arrive with the
 * inserted data.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "visit")
public class VisitEntity {

    @PrimaryKey
    public int id;

    public String user;
    public String title;
    public String latitude;
    public String longitude;
    public String location;
    public String visited_time;
    public String visited_counter_image;
}
