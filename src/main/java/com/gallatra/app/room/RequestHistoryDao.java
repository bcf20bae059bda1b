/*
 * Room queries for the request_history table: list every row, delete them all, or insert one.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RequestHistoryDao {

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    @Query("SELECT * FROM request_history")
    List<RequestHistoryEntity> getAllRequests();

    @Query("DELETE FROM request_history")
    void clearAllRequests();

    @Insert
    void insertRequest(RequestHistoryEntity request);
}
