/*
 * Room row for one product, keyed by id; price is kept as a String, as received.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "product")
public class ProductEntity {

    @PrimaryKey
    public int id;

    public String name;
    public String slug;
    public String price;
    public String photo_url;
}
