/*
 * Stand-in for the store backend, for tests: an HTTP server on 127.0.0.1 that keeps
 * each device's payment info from POST /paymentinfo and answers it to
 * GET /paymentinfo?deviceId=...
 */
package com.braterel.android.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBackendStandIn {

    private final HttpServer mServer;
    private final Map<String, JSONObject> mRecords = new ConcurrentHashMap<>();

    public StoreBackendStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/paymentinfo", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public JSONObject record(String deviceId) {
        return mRecords.get(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            answer = store(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            JSONObject record = query == null || !query.startsWith("deviceId=") ? null
                    : mRecords.get(URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8));
            answer = record == null ? "{\"statusCode\":404}" : record.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String store(String body) {
        try {
            JSONObject payment = new JSONObject(body);
            mRecords.put(payment.getString("deviceId"), new JSONObject()
                    .put("paymentType", payment.getInt("paymentType"))
                    .put("purchaseTime", payment.getLong("purchaseTime"))
                    .put("purchaseApp", payment.optString("purchaseApp")));
            return "{\"statusCode\":201}";
        } catch (JSONException e) {
            return "{\"statusCode\":400}";
        }
    }
}
