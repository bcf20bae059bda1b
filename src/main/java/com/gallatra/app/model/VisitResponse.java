/*
 * Holder for a list of visits. Each visit has in and out pairs of time, coordinates, counter
 * image, self image and location, plus a title and a duration. Every value except id is a string,
 * and the one SerializedName repeats the field's own name.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VisitResponse {
    public boolean status;
    public String message;
    public List<VisitData> data;

    public static class VisitData {
        public int id;

        public String title;
        public String location;

        public String visited_counter_image;
        public String visited_out_counter_image;

        public String visited_time;
        public String visited_out_time;

        public String visited_duration;

        public String latitude;
        public String longitude;

        public String visited_out_latitude;
        public String visited_out_longitude;

        public String visited_out_location;

        public String visit_self_image;
        public String visited_out_self_image;

        @SerializedName("user")
        public String user;
    }
}
