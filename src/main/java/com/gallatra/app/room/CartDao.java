/*
 * Room access to the cart, which holds one row per productId. insertOrUpdate uses REPLACE, so it
 * overwrites an existing product's row, and a caller changing a quantity writes the whole item
 * back. deleteByProductId removes one product, and clearAll empties the cart.
 */
package com.gallatra.app.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CartDao {

    @Query("SELECT * FROM cart")
    List<CartEntity> getAll();

    /** Null if the product is not in the cart. */
    @Query("SELECT * FROM cart WHERE productId = :productId LIMIT 1")
    CartEntity getByProductId(int productId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrUpdate(CartEntity item);

    @Query("DELETE FROM cart WHERE productId = :productId")
    void deleteByProductId(int productId);

    @Query("DELETE FROM cart")
    void clearAll();
}
