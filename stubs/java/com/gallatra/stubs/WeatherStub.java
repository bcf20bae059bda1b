// Stands in for the Visual Crossing weather timeline API
// (https://weather.visualcrossing.com/VisualCrossingWebServices/rest/services/timeline/).
// Answers the days list of the place in /weather.json nearest to the asked location "lat,lng".
package com.gallatra.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class WeatherStub implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] ll = StubServer.query(ex).get("location").split(",");
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        JsonObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (JsonElement e : JsonParser.parseString(StubServer.data("weather.json")).getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            double d = DirectionsStub.haversine(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        JsonObject out = new JsonObject();
        out.add("days", best.get("days"));
        StubServer.sendJson(ex, 200, out);
    }
}
