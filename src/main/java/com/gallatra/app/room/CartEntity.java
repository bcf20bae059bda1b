package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row per product: productId is the key, so saving a product again replaces its row.
 */
@Entity(tableName = "cart")
public class CartEntity {

    @PrimaryKey
    public int productId;

    public String name;
    public String slug;
    public String imageUrl;
    public double price;
    public int quantity;
}
