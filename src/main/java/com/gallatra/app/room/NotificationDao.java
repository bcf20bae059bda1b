/*
 * Room access to cached notifications. getAllNotifications has no ORDER BY, so rows come back in
 * no set order. insertNotifications replaces rows whose id already exists.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface NotificationDao {

    @Query("SELECT * FROM notification")
    List<NotificationEntity> getAllNotifications();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertNotifications(List<NotificationEntity> notifications);
}
