/*
 * Gson target for one customer record, exposed as public fields: shop details, category, address,
 * media links and creator. Nested classes mirror the nested JSON objects. Fields without
 * SerializedName rely on the Java name matching the JSON key exactly.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

public class CustomerModel {

    @SerializedName("id")
    public int id;

    @SerializedName("customer_code")
    public String customerCode;

    @SerializedName("owner_name")
    public String ownerName;

    @SerializedName("shop_name")
    public String shopName;

    /**
     * An object with an id and a name, not a plain string.
     */
    @SerializedName("shop_category")
    public ShopCategory shopCategory;

    @SerializedName("phone_number")
    public String phoneNumber;

    @SerializedName("email")
    public String email;

    @SerializedName("address")
    public Address address;

    @SerializedName("gst_number")
    public String gstNumber;

    @SerializedName("license_no")
    public String licenseNo;

    @SerializedName("media")
    public Media media;

    @SerializedName("business_type")
    public String businessType;

    @SerializedName("status")
    public String status;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * Only the creator's id and name are read.
     */
    @SerializedName("created_by")
    public CreatedBy createdBy;

    public static class ShopCategory {
        public int id;
        public String name;
    }

    public static class Address {
        /**
         * The keys line_1 and line_2 are mapped to camelCase fields; the other address keys match
         * their field names.
         */
        @SerializedName("line_1")
        public String line1;

        @SerializedName("line_2")
        public String line2;

        public String city;
        public String state;
        public String area;
        public String country;
        public String pincode;
    }

    /**
     * Each entry is a single link string and is null when its key is absent.
     */
    public static class Media {
        @SerializedName("shop_image")
        public String shopImage;

        @SerializedName("id_proof")
        public String idProof;

        @SerializedName("gst_certificate")
        public String gstCertificate;
    }

    public static class CreatedBy {
        public int id;
        public String name;
    }
}
