/*
 * Holder for one product, with its photo, categories, company and tags as nested objects. The
 * price is kept as a string and the status as an int. With no SerializedName annotations, any
 * name-based JSON mapping needs keys spelled exactly like these fields.
 */
package com.gallatra.app.model;

import java.util.List;

public class ProductModel {
    public int id;
    public String name;
    public String sku;
    public String item_code;
    public Photo photo;
    public List<Category> categories;
    public String price;
    public String hsn_code;
    public Company company;
    public List<Tag> tags;
    public String slug;
    public int status;
    public String created_at;
    public String updated_at;

    public static class Photo {
        public String url;
    }

    public static class Category {
        public int id;
        public String name;
    }

    public static class Company {
        public int id;
        public String title;
    }

    public static class Tag {
        public int id;
        public String name;
    }
}
