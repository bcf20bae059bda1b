// Stands in for the app-security service (https://app-security.example/api/v1/): the update,
// lock and notice checks the app makes. Answers come from /app-security.json. The lock check is a
// licence check and stays in force: every lock answer says the app is locked. Tests may offer
// another update version with setUpdateVersion (null goes back to the data's).
package com.gallatra.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class AppSecurityStub implements HttpHandler {

    private static volatile String updateVersion;

    public static void setUpdateVersion(String version) {
        updateVersion = version;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String pkg = path.substring(path.lastIndexOf('/') + 1);
        JsonObject data = JsonParser.parseString(StubServer.data("app-security.json")).getAsJsonObject();
        JsonObject out = new JsonObject();
        if (path.contains("/app-lock/")) {
            // Always locked, whatever the package or data say.
            out.addProperty("status", true);
            out.addProperty("lock_status", "lock");
            out.add("data", data.get("lock"));
        } else {
            boolean update = path.contains("/app-update/");
            JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(pkg);
            JsonElement entry = app == null ? null : app.get(update ? "update" : "notice");
            if (entry != null && update && updateVersion != null) entry.getAsJsonObject().addProperty("version", updateVersion);
            out.addProperty("status", entry != null);
            out.add("data", entry);
        }
        StubServer.sendJson(ex, 200, out);
    }
}
