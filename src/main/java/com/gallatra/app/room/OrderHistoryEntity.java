/*
 * Room row for one past order, keyed by id; productsJson keeps the order's products as a single
 * string rather than in a table of their own.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "order_history")
public class OrderHistoryEntity {

    @PrimaryKey
    public int id;

    public String order_id;
    public String created_at;
    public double grand_total;
    public String shop;
    public String productsJson;
}
