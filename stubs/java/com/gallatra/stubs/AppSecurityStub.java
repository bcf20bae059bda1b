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
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class AppSecurityStub implements HttpHandler {

    private static volatile String updateVersion;

    public static void setUpdateVersion(String version) {
        updateVersion = version;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int api = path.indexOf("/api/v1/");
        String rest = api < 0 ? "" : path.substring(api + 8);
        int slash = rest.lastIndexOf('/');
        String endpoint = slash < 0 ? rest : rest.substring(0, slash);
        String pkg = slash < 0 ? "" : rest.substring(slash + 1);
        JsonObject data;
        try (Reader r = new InputStreamReader(
                AppSecurityStub.class.getResourceAsStream("/app-security.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        JsonObject out = new JsonObject();
        int code = 200;
        if (!"GET".equals(ex.getRequestMethod()) || pkg.isEmpty()) {
            code = 404;
            out.addProperty("status", false);
            out.addProperty("message", "Not found");
        } else if (endpoint.equals("app-lock/by-package")) {
            // Always locked, whatever the package or data say.
            JsonElement lock = data.get("lock");
            out.addProperty("status", true);
            out.addProperty("lock_status", "lock");
            out.add("data", lock != null && lock.isJsonObject() ? lock : new JsonObject());
        } else if (endpoint.equals("app-update/by-package") || endpoint.equals("app-notification/by-package")) {
            JsonObject apps = data.getAsJsonObject("apps");
            JsonObject app = apps == null ? null : apps.getAsJsonObject(pkg);
            JsonElement entry = app == null ? null : app.get(endpoint.startsWith("app-update") ? "update" : "notice");
            boolean found = entry != null && entry.isJsonObject();
            if (found && updateVersion != null && endpoint.startsWith("app-update")) {
                entry.getAsJsonObject().addProperty("version", updateVersion);
            }
            out.addProperty("status", found);
            out.addProperty("message", found ? "Success" : "No record found for " + pkg);
            out.add("data", found ? entry : null);
        } else {
            code = 404;
            out.addProperty("status", false);
            out.addProperty("message", "Not found");
        }
        WeatherStub.send(ex, code, "application/json", out.toString());
    }
}
