/*
 * Room queries on the user table: one replace-on-conflict insert and three reads of the stored row
 * or rows.
 */
package com.gallatra.app.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UserDao {

    /**
     * A row with an existing id is replaced, which is how Profile saves an edited user back.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(UserEntity user);

    /** The stored user, or null if none. */
    @Query("SELECT * FROM user LIMIT 1")
    UserEntity getUser();

    @Query("SELECT * FROM user LIMIT 1")
    LiveData<UserEntity> getUserLive();

    @Query("SELECT * FROM user")
    List<UserEntity> getAllUsers();
}
