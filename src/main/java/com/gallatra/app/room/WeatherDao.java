package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface WeatherDao {

    /** The newest reading by timestamp, or null if none. */
    @Query("SELECT * FROM weather ORDER BY timestamp DESC LIMIT 1")
    WeatherEntity getLatestWeather();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertWeather(WeatherEntity weather);
}
