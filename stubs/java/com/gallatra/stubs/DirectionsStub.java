// Stands in for the Google Directions API (https://maps.googleapis.com/maps/api/directions/json).
// Answers one route: the straight segment from origin to destination as an encoded polyline,
// with its great-circle (haversine) length as the leg distance.
package com.gallatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class DirectionsStub implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        long metres = Math.round(haversine(from[0], from[1], to[0], to[1]));
        JsonObject distance = new JsonObject();
        distance.addProperty("text", metres < 1000 ? metres + " m"
                : String.format(Locale.US, "%.1f km", metres / 1000.0));
        distance.addProperty("value", metres);
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        StringBuilder points = new StringBuilder();
        encode(points, Math.round(from[0] * 1e5));
        encode(points, Math.round(from[1] * 1e5));
        encode(points, Math.round(to[0] * 1e5) - Math.round(from[0] * 1e5));
        encode(points, Math.round(to[1] * 1e5) - Math.round(from[1] * 1e5));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", points.toString());
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject out = new JsonObject();
        out.add("routes", routes);
        StubServer.sendJson(ex, 200, out);
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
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
