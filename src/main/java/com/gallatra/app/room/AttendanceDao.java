package com.gallatra.app.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AttendanceDao {

    /**
     * Replaces the user's row for that date, so repeated saves keep one row per day.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAttendance(AttendanceEntity attendance);

    @Query("SELECT * FROM attendance WHERE userId = :userId AND date = :date LIMIT 1")
    LiveData<AttendanceEntity> getTodayAttendance(int userId, String date);

    /** Non-LiveData version; null if not found. */
    @Query("SELECT * FROM attendance WHERE userId = :userId AND date = :date LIMIT 1")
    AttendanceEntity getTodayAttendanceDirect(int userId, String date);
}
