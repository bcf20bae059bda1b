/*
 * Room entity for the user table, with a getter and setter per column. Room reads and writes the
 * private fields through these accessors. Profile reads the name, employee code, email, number,
 * department and image URL through the DAO's live query. After a photo upload it rewrites only the
 * image URL and puts the same row back.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The logged-in user, flattened from the user, employee and branch objects. Logout clears the
 * table, so it holds one row.
 */
@Entity(tableName = "user")
public class UserEntity {

    /**
     * The key is supplied by the caller, not generated. Inserting another user with the same id
     * overwrites the stored row under UserDao's REPLACE strategy.
     */
    @PrimaryKey
    private int id;

    private String name;
    private String email;
    private String number;
    private String address;
    /**
     * Room names the column after the field, so renaming degination changes the table schema.
     */
    private String degination;
    private String emergencyNumber;
    private String imageUrl;
    private String employeeCode;
    /**
     * The work start, end and hours values are kept as text as received; nothing in this class
     * parses or checks them.
     */
    private String workStartTime;
    private String workEndTime;
    private String workingHours;
    private String weeklyOffDay;
    private String attendanceSource;
    /**
     * Apart from id, this is the only numeric column; as an int it holds 0 when never set.
     */
    private int attendanceRadiusMeter;
    private String dateOfJoining;
    private String position;
    private String department;
    /**
     * The branch id is stored as text even though id above is an int.
     */
    private String branchId;
    private String branchTitle;
    private String branchAddress;
    /**
     * Branch coordinates are held as strings, so any distance check has to parse them to numbers
     * first.
     */
    private String branchLat;
    private String branchLng;

    /**
     * Room reaches private fields only through accessors like these. A new column needs its own
     * getter and setter pair, or Room cannot map it.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getDegination() { return degination; }
    public void setDegination(String degination) { this.degination = degination; }

    public String getEmergencyNumber() { return emergencyNumber; }
    public void setEmergencyNumber(String emergencyNumber) { this.emergencyNumber = emergencyNumber; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getEmployeeCode() { return employeeCode; }
    public void setEmployeeCode(String employeeCode) { this.employeeCode = employeeCode; }

    public String getWorkStartTime() { return workStartTime; }
    public void setWorkStartTime(String workStartTime) { this.workStartTime = workStartTime; }

    public String getWorkEndTime() { return workEndTime; }
    public void setWorkEndTime(String workEndTime) { this.workEndTime = workEndTime; }

    public String getWorkingHours() { return workingHours; }
    public void setWorkingHours(String workingHours) { this.workingHours = workingHours; }

    public String getWeeklyOffDay() { return weeklyOffDay; }
    public void setWeeklyOffDay(String weeklyOffDay) { this.weeklyOffDay = weeklyOffDay; }

    public String getAttendanceSource() { return attendanceSource; }
    public void setAttendanceSource(String attendanceSource) { this.attendanceSource = attendanceSource; }

    public int getAttendanceRadiusMeter() { return attendanceRadiusMeter; }
    public void setAttendanceRadiusMeter(int attendanceRadiusMeter) { this.attendanceRadiusMeter = attendanceRadiusMeter; }

    public String getDateOfJoining() { return dateOfJoining; }
    public void setDateOfJoining(String dateOfJoining) { this.dateOfJoining = dateOfJoining; }

    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public String getBranchId() { return branchId; }
    public void setBranchId(String branchId) { this.branchId = branchId; }

    public String getBranchTitle() { return branchTitle; }
    public void setBranchTitle(String branchTitle) { this.branchTitle = branchTitle; }

    public String getBranchAddress() { return branchAddress; }
    public void setBranchAddress(String branchAddress) { this.branchAddress = branchAddress; }

    public String getBranchLat() { return branchLat; }
    public void setBranchLat(String branchLat) { this.branchLat = branchLat; }

    public String getBranchLng() { return branchLng; }
    public void setBranchLng(String branchLng) { this.branchLng = branchLng; }
}
