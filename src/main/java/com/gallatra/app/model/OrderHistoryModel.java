/*
 * Plain holder for one past order and its products, filled through constructors rather than
 * annotations. Totals are doubles. The order's grand_total is stored as given and is not summed
 * from the product totals. All fields stay public and mutable.
 */
package com.gallatra.app.model;

import java.util.List;

public class OrderHistoryModel {
    public String order_id;
    public String created_at;
    public double grand_total;
    public String shop;
    public List<Product> products;

    public OrderHistoryModel(String order_id, String created_at, double grand_total, String shop, List<Product> products) {
        this.order_id = order_id;
        this.created_at = created_at;
        this.grand_total = grand_total;
        this.shop = shop;
        this.products = products;
    }

    public static class Product {
        public String name;
        public int quantity;
        public double total;
        public String slug;

        public Product(String name, int quantity, double total, String slug) {
            this.name = name;
            this.quantity = quantity;
            this.total = total;
            this.slug = slug;
        }
    }
}
