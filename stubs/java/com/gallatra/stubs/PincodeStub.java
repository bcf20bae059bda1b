// Stands in for the India Post pincode API (https://api.postalpincode.in/pincode/{code}).
// Looks the code up among the post offices in /pincodes.json and answers in that API's shape.
package com.gallatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class PincodeStub implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String code = path.substring(path.lastIndexOf('/') + 1).trim();
        JsonArray offices;
        try (Reader r = new InputStreamReader(
                PincodeStub.class.getResourceAsStream("/pincodes.json"), StandardCharsets.UTF_8)) {
            offices = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("PostOffice");
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : offices) {
            if (code.equals(e.getAsJsonObject().get("Pincode").getAsString())) found.add(e);
        }
        JsonObject result = new JsonObject();
        if (found.size() > 0) {
            result.addProperty("Message", "Number of pincode(s) found:" + found.size());
            result.addProperty("Status", "Success");
            result.add("PostOffice", found);
        } else {
            result.addProperty("Message", "No records found");
            result.addProperty("Status", "Error");
            result.add("PostOffice", JsonNull.INSTANCE);
        }
        JsonArray out = new JsonArray();
        out.add(result);
        WeatherStub.send(ex, 200, "application/json", out.toString());
    }
}
