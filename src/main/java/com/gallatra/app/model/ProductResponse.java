/*
 * Wrapper that pairs a success flag and a message with a list of products.
 */
package com.gallatra.app.model;

import java.util.List;

public class ProductResponse {
    public boolean success;
    public String message;
    public List<ProductModel> data;
}
