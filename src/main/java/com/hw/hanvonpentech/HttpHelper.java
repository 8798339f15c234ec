/*
 * Sends blocking GET requests and JSON POST requests through one shared OkHttp client, which waits
 * up to 10 s to connect and 30 s for each read. Each method returns the open Response, and the
 * caller must close it.
 */
package com.hw.hanvonpentech;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls for the recognizer; the caller reads and closes the response.
 */
public class HttpHelper {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static Response getResponse(String url) throws IOException {
        // execute blocks the calling thread. It throws IOException when the network fails, but an
        // HTTP error status still comes back as a Response.
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    public static Response postJsonBody(String url, String json) throws IOException {
        // json is sent as given, as UTF-8 text; nothing here checks that it is valid JSON.
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        return client.newCall(request).execute();
    }
}
