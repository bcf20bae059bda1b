/*
 * Room access to the per-user balance. getBalance returns LiveData that emits again when the row
 * changes. Because userId is the key, insertOrUpdate replaces the user's existing row.
 */
package com.gallatra.app.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface BalanceDao {

    @Query("SELECT * FROM balance WHERE userId = :userId LIMIT 1")
    LiveData<BalanceEntity> getBalance(int userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrUpdate(BalanceEntity balance);
}
