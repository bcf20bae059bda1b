/*
 * Room row for request_history: amount, description, status, remark and creation time, all stored
 * as strings and keyed by a generated id.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "request_history")
public class RequestHistoryEntity {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public String amount;
    public String description;
    public String status;
    public String remark;
    public String created_at;
}
