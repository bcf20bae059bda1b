/*
 * Room access to spend history. insertExpense adds one row per call with no conflict rule, and
 * clearAllExpenses removes every row.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SpendHistoryDao {

    @Query("SELECT * FROM spend_history")
    List<SpendHistoryEntity> getAllExpenses();

    @Query("DELETE FROM spend_history")
    void clearAllExpenses();

    @Insert
    void insertExpense(SpendHistoryEntity expense);
}
