// Stands in for the India Post pincode API (https://api.postalpincode.in/pincode/{code}).
// Looks the code up in /pincodes.json (its post office) and answers in that API's shape.
package com.gallatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class PincodeStub implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject office = JsonParser.parseString(StubServer.data("pincodes.json")).getAsJsonObject()
                .getAsJsonObject(path.substring(path.lastIndexOf('/') + 1));
        JsonArray offices = new JsonArray();
        if (office != null) offices.add(office);
        JsonObject result = new JsonObject();
        result.addProperty("Status", office != null ? "Success" : "Error");
        result.add("PostOffice", offices);
        JsonArray out = new JsonArray();
        out.add(result);
        StubServer.sendJson(ex, 200, out);
    }
}
