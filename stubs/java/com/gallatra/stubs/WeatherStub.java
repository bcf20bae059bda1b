// Stands in for the Visual Crossing weather timeline API
// (https://weather.visualcrossing.com/VisualCrossingWebServices/rest/services/timeline/).
// Answers the days list of the place in /weather.json nearest to the asked "lat,lng".
package com.gallatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

public class WeatherStub implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String location = "";
        for (String p : query == null ? new String[0] : query.split("&")) {
            if (p.startsWith("location=")) location = URLDecoder.decode(p.substring(9), "UTF-8");
        }
        String[] ll = location.split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "Bad API Request:Invalid location parameter value.");
            return;
        }
        JsonArray places;
        try (Reader r = new InputStreamReader(
                WeatherStub.class.getResourceAsStream("/weather.json"), StandardCharsets.UTF_8)) {
            places = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("places");
        }
        JsonObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            double d = DirectionsStub.haversine(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        JsonArray days = new JsonArray();
        LocalDate date = LocalDate.now();
        for (JsonElement e : best.getAsJsonArray("days")) {
            JsonObject day = e.getAsJsonObject().deepCopy();
            day.addProperty("datetime", date.toString());
            date = date.plusDays(1);
            days.add(day);
        }
        JsonObject out = new JsonObject();
        out.addProperty("latitude", lat);
        out.addProperty("longitude", lng);
        out.addProperty("resolvedAddress", best.get("name").getAsString());
        out.addProperty("address", location);
        out.add("days", days);
        send(ex, 200, "application/json", out.toString());
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
