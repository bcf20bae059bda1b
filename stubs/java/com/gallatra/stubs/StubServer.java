// Serves the stand-ins for the app's outside services on this machine (127.0.0.1 only): one JDK
// HTTP server with one context per outside host, so https://HOST/rest is answered at
// http://127.0.0.1:PORT/HOST/rest. Sets the system property gallatra.stub.url that points the
// app at it.
package com.gallatra.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServer {
    private static String url;

    private StubServer() {}

    /** Starts the server once (port 0, or the system property gallatra.stub.port) and returns its URL. */
    public static synchronized String start() {
        if (url != null) return url;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                    Integer.getInteger("gallatra.stub.port", 0)), 0);
            server.createContext("/backend.example/", new BackendStub());
            server.createContext("/app-security.example/", new AppSecurityStub());
            server.createContext("/weather.visualcrossing.com/", new WeatherStub());
            server.createContext("/api.postalpincode.in/", new PincodeStub());
            server.createContext("/maps.googleapis.com/", new DirectionsStub());
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it, so the
            // server never keeps a finished run alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("gallatra.stub.url", url);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }
}
