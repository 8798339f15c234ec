/*
 * Performs blocking GET, download and form POST requests through one shared OkHttp client. A
 * network error, a URL that cannot be parsed and a non-2xx status all give null.
 * try-with-resources closes each response before the method returns, so callers get only the body
 * text or bytes.
 */
package com.hw.hanvonpentech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP calls for the firmware update; each answers null when the request fails.
 */
public class HttpUtils {

    private static final OkHttpClient client = new OkHttpClient();

    public static String getString(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The whole body is held in memory. callback is used only when the server sends a content
     * length.
     */
    public static byte[] downloadBytes(String url, DownloadCallback callback) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            // contentLength is -1 when the response gives no length, and then no progress is
            // reported.
            long total = response.body().contentLength();
            InputStream in = response.body().byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (total > 0) {
                    // Gives the percentage read so far: 2048 of 8192 bytes gives 25. The multiply
                    // happens before the long division, so small fractions do not truncate to 0.
                    callback.onProgress((int) (out.size() * 100 / total));
                }
            }
            return out.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String postForm(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is sent as an empty field, so the key still appears in the form.
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        try (Response response = client.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
