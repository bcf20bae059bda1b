/*
 * Gson fills the order counts: success flags the answer, and data holds the counts for today, this
 * month and in total. this_month maps to thisMonth, and all fields are public and read directly.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the order counts.
 */
public class OrderCountsResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("today")
        public int today;

        @SerializedName("this_month")
        public int thisMonth;

        @SerializedName("total")
        public int total;
    }
}
