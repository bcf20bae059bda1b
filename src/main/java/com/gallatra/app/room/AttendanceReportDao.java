/*
 * Room access to the cached attendance report; calling clearAll and then insertAll refreshes the
 * whole cache.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttendanceReportDao {

    @Query("SELECT * FROM attendance_report")
    List<AttendanceReportEntity> getAllReports();

    @Query("DELETE FROM attendance_report")
    void clearAll();

    @Insert
    void insertAll(List<AttendanceReportEntity> reports);
}
