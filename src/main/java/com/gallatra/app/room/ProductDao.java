/*
 * Room access to the product list. The LiveData from getAllProducts runs the query again after
 * clearAll or insertAll change the table, so observers see each refresh, possibly with an empty
 * list between a clear and the insert that follows it.
 */
package com.gallatra.app.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ProductDao {

    @Query("SELECT * FROM product")
    LiveData<List<ProductEntity>> getAllProducts();

    @Query("DELETE FROM product")
    void clearAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ProductEntity> products);
}
