// Stands in for the Google Directions API (https://maps.googleapis.com/maps/api/directions/json).
// Answers one route: the straight segment from origin to destination as an encoded polyline,
// with its great-circle (haversine) length as the leg distance.
package com.gallatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsStub implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        JsonObject out = new JsonObject();
        JsonArray routes = new JsonArray();
        if (from == null || to == null) {
            out.addProperty("error_message", "Invalid request. Missing or invalid 'origin' or 'destination' parameter.");
            out.add("routes", routes);
            out.addProperty("status", "INVALID_REQUEST");
            WeatherStub.send(ex, 200, "application/json", out.toString());
            return;
        }
        long metres = Math.round(haversine(from[0], from[1], to[0], to[1]));
        JsonObject distance = new JsonObject();
        distance.addProperty("text", metres < 1000 ? metres + " m"
                : String.format(Locale.US, "%.1f km", metres / 1000.0));
        distance.addProperty("value", metres);
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("start_location", point(from));
        leg.add("end_location", point(to));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject polyline = new JsonObject();
        StringBuilder points = new StringBuilder();
        encode(points, Math.round(from[0] * 1e5));
        encode(points, Math.round(from[1] * 1e5));
        encode(points, Math.round(to[0] * 1e5) - Math.round(from[0] * 1e5));
        encode(points, Math.round(to[1] * 1e5) - Math.round(from[1] * 1e5));
        polyline.addProperty("points", points.toString());
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        routes.add(route);
        out.add("routes", routes);
        out.addProperty("status", "OK");
        WeatherStub.send(ex, 200, "application/json", out.toString());
    }

    private static double[] latLng(String s) {
        try {
            String[] p = s.split(",");
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    /** One value of the Google encoded-polyline format (a delta, in 1e-5 degrees). */
    private static void encode(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** Great-circle distance in metres on a sphere of the Earth's mean radius. */
    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
