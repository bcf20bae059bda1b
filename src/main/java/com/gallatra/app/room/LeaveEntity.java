/*
 * Room row for one leave request, keyed by id; it mirrors LeaveModel's seven values. The setters
 * let Room fill the private fields when reading. Dates and status are kept as the strings
 * received.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "leave")
public class LeaveEntity {

    @PrimaryKey
    private int id;

    private String title;
    private String description;
    private String dateFrom;
    private String dateTo;
    private String status;
    private String remark;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getDateFrom() { return dateFrom; }
    public void setDateFrom(String dateFrom) { this.dateFrom = dateFrom; }

    public String getDateTo() { return dateTo; }
    public void setDateTo(String dateTo) { this.dateTo = dateTo; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
}
