package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "attendance_report")
public class AttendanceReportEntity {

    /**
     * Leave this 0 on new rows so Room assigns the next id on insert; a non-zero id is stored as
     * given.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    private String date;
    private String status;
    private String type;
    private String punchInTime;
    private String punchOutTime;
    private String punchInLocation;
    private String punchOutLocation;
    /**
     * Durations are whole minutes stored as int and read 0 when unset; for example, an hour and a
     * half of overtime is stored as 90.
     */
    private int totalWorkMinutes;
    private int overtimeMinutes;
    private int lateByMinutes;
    private int leftEarlyByMinutes;
    private String shiftName;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getPunchInTime() { return punchInTime; }
    public void setPunchInTime(String punchInTime) { this.punchInTime = punchInTime; }

    public String getPunchOutTime() { return punchOutTime; }
    public void setPunchOutTime(String punchOutTime) { this.punchOutTime = punchOutTime; }

    public String getPunchInLocation() { return punchInLocation; }
    public void setPunchInLocation(String punchInLocation) { this.punchInLocation = punchInLocation; }

    public String getPunchOutLocation() { return punchOutLocation; }
    public void setPunchOutLocation(String punchOutLocation) { this.punchOutLocation = punchOutLocation; }

    public int getTotalWorkMinutes() { return totalWorkMinutes; }
    public void setTotalWorkMinutes(int totalWorkMinutes) { this.totalWorkMinutes = totalWorkMinutes; }

    public int getOvertimeMinutes() { return overtimeMinutes; }
    public void setOvertimeMinutes(int overtimeMinutes) { this.overtimeMinutes = overtimeMinutes; }

    public int getLateByMinutes() { return lateByMinutes; }
    public void setLateByMinutes(int lateByMinutes) { this.lateByMinutes = lateByMinutes; }

    public int getLeftEarlyByMinutes() { return leftEarlyByMinutes; }
    public void setLeftEarlyByMinutes(int leftEarlyByMinutes) { this.leftEarlyByMinutes = leftEarlyByMinutes; }

    public String getShiftName() { return shiftName; }
    public void setShiftName(String shiftName) { this.shiftName = shiftName; }
}
