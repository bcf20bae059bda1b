/*
 * Gson target for a weather reply: a resolved address and a list of days, each with a date string,
 * a temperature and a conditions text. Fields are read-only through getters. A missing temp reads
 * 0.0, which can't be told apart from a real zero.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WeatherResponse {
    @SerializedName("resolvedAddress")
    private String resolvedAddress;
    @SerializedName("days")
    private List<Day> days;

    public String getResolvedAddress() { return resolvedAddress; }
    public List<Day> getDays() { return days; }

    public static class Day {
        @SerializedName("datetime")
        private String datetime;
        @SerializedName("temp")
        private double temp;
        @SerializedName("conditions")
        private String conditions;

        public String getDatetime() { return datetime; }
        public double getTemp() { return temp; }
        public String getConditions() { return conditions; }
    }
}
