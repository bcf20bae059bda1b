/*
 * Declares a Room DAO with no methods, so it offers no database operations.
 */
package com.gallatra.app.room;

import androidx.room.Dao;

@Dao
public interface DeveloperSettingsDao {
}
