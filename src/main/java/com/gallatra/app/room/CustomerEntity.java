/*
 * Room row for one customer, keyed by id. All fields are public, so Room reads and writes them
 * directly without getters.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "customer")
public class CustomerEntity {

    @PrimaryKey
    public int id;

    public String customerCode;
    public String shopName;
    public String ownerName;
    public String phoneNumber;
    public String email;
    public String businessType;
    public String gstNumber;
    public String licenseNo;
    public String status;
    public String createdAt;
    public String updatedAt;
    public String addressLine1;
    public String addressLine2;
    public String area;
    public String city;
    public String state;
    public String country;
    public String pincode;
    /**
     * Coordinates are Strings, so they need parsing before any numeric use.
     */
    public String latitude;
    public String longitude;
    public String shopImage;
    public String idProof;
    public String gstCertificate;
    public int createdById;
    public String createdByName;
    public int categoryId;
    public String categoryName;
    public String fullJson;
}
