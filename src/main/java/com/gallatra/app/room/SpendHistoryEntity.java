/*
 * Room row for the spend_history table: five text columns keyed by an integer that Room generates
 * on insert.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "spend_history")
public class SpendHistoryEntity {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public String amount;
    public String description;
    public String status;
    public String created_at;
    public String upload_image;
}
