package com.gallatra.app.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AttendanceCalendarDao {

    /**
     * With REPLACE, a key conflict deletes the existing row and inserts this one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAttendance(AttendanceCalendarEntity attendance);

    @Update
    void updateAttendance(AttendanceCalendarEntity attendance);

    /**
     * Returns ALL rows for a user, ordered by date DESC.
     */
    @Query("SELECT * FROM attendance_calendar WHERE userId = :userId ORDER BY date DESC")
    LiveData<List<AttendanceCalendarEntity>> getAllByUserLive(int userId);

    /** Non-LiveData version */
    @Query("SELECT * FROM attendance_calendar WHERE userId = :userId ORDER BY date DESC")
    List<AttendanceCalendarEntity> getAttendanceByUser(int userId);

    /**
     * Returns the row for a specific user+date, or null if not found.
     */
    @Query("SELECT * FROM attendance_calendar WHERE userId = :userId AND date = :date LIMIT 1")
    AttendanceCalendarEntity getAttendanceByDate(int userId, String date);

    @Query("SELECT COUNT(*) FROM attendance_calendar WHERE userId = :userId AND status = :status")
    int getCountByStatus(int userId, String status);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AttendanceCalendarEntity> attendanceList);

    /**
     * Deletes only this user's rows; other users' cached calendar rows stay.
     */
    @Query("DELETE FROM attendance_calendar WHERE userId = :userId")
    void clearAllByUser(int userId);

    /**
     * Updates the existing row for this user and date, or creates a new one if
     * none exists. Only the non-null fields are overwritten.
     */
    default void updateOrInsertForDate(int userId, String date, String punchInTime, String punchOutTime, String status) {

        // Read and write run as separate statements; no @Transaction is declared on this method.
        AttendanceCalendarEntity entry = getAttendanceByDate(userId, date);
        // A new row gets only userId and date here, plus whichever fields below are non-null.
        if (entry == null) {
            entry = new AttendanceCalendarEntity();
            entry.setUserId(userId);
            entry.setDate(date);
        }
        // Null means keep the stored value, so this method cannot clear a field. For example, a
        // stored row with punch-in 09:00 called with (null, "18:00", null) keeps 09:00 and gains
        // punch-out 18:00.
        if (punchInTime  != null) entry.setPunchInTime(punchInTime);
        if (punchOutTime != null) entry.setPunchOutTime(punchOutTime);
        if (status       != null) entry.setStatus(status);

        insertAttendance(entry);
    }
}
