/*
 * Room access to the visit table: read every row, delete every row, and bulk insert replacing rows
 * with matching ids.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface VisitDao {

    @Query("SELECT * FROM visit")
    List<VisitEntity> getAllVisits();

    @Query("DELETE FROM visit")
    void clearAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<VisitEntity> visits);
}
