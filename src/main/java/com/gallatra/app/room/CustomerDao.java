/*
 * Room access to cached customers. insertCustomers replaces rows with the same id, and this DAO
 * deletes nothing, so customers that are no longer sent stay in the table.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CustomerDao {

    @Query("SELECT * FROM customer")
    List<CustomerEntity> getAllCustomers();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCustomers(List<CustomerEntity> customers);
}
