/*
 * Room access to cached leave requests. clearAll followed by insertAll refreshes the table, and
 * REPLACE on the id key lets insertAll alone overwrite rows that are sent again.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LeaveDao {

    @Query("SELECT * FROM leave")
    List<LeaveEntity> getAllLeaves();

    @Query("DELETE FROM leave")
    void clearAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LeaveEntity> leaves);
}
