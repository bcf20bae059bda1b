/*
 * Room access to cached order history. clearOrders followed by insertOrders replaces the whole
 * list, while insertOrders alone overwrites by id and keeps orders that are not sent again.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OrderHistoryDao {

    @Query("SELECT * FROM order_history")
    List<OrderHistoryEntity> getAllOrders();

    @Query("DELETE FROM order_history")
    void clearOrders();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrders(List<OrderHistoryEntity> orders);
}
