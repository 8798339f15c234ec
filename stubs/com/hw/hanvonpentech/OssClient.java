/*
 * Stand-in for the object-storage (OSS) SDK that FileUpload drives (no registry serves it): a small
 * working client with only the members the code calls; it does a signed OSS V1 PUT.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 对象存储客户端: puts a file to {endpoint}/{key}, signed with the temporary credentials (OSS V1
 * signature and x-oss-security-token), reports progress through the request's callback and the
 * outcome through a CompletedCallback.
 */
public class OssClient {
    private static final int PROGRESS_STEP = 8 * 1024;

    private final String endpoint;
    private final StsCredentialProvider credentialProvider;
    private final OkHttpClient client;
    private final int maxErrorRetries;

    public OssClient(Context context, String endpoint, StsCredentialProvider credentialProvider, ClientConfig conf) {
        this.endpoint = endpoint;
        this.credentialProvider = credentialProvider;
        this.maxErrorRetries = conf.getMaxErrorRetries();
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(conf.getMaxConcurrentRequests());
        this.client = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(conf.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(conf.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(conf.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Uploads the file named by the request's file name under the request's key. A request that
     * can't be made (no such file, a bad endpoint) fails at once on the calling thread; the upload
     * itself runs on a background thread.
     */
    public void asyncPutObject(final UploadRequest request, final CompletedCallback<UploadRequest, PutResult> callback) {
        File file = new File(request.getFileName());
        HttpUrl base = HttpUrl.parse(endpoint);
        if (!file.isFile()) {
            callback.onFailure(request, new ClientException("File not found: " + file), null);
            return;
        }
        if (base == null) {
            callback.onFailure(request, new ClientException("Invalid endpoint: " + endpoint), null);
            return;
        }
        StsToken token = credentialProvider.getToken();
        String date = gmtDate();
        String contentType = request.getContentType();
        // The signed resource is /{key} with no bucket, whereas OSS V1 signs /{bucket}/{key};
        // OssServer builds the same text, so the two agree.
        String stringToSign = "PUT\n\n" + contentType + "\n" + date + "\n"
                + "x-oss-security-token:" + token.getSecurityToken() + "\n"
                + "/" + request.getKey();
        Request httpRequest = new Request.Builder()
                .url(base.newBuilder().addPathSegments(request.getKey()).build())
                .header("Content-Type", contentType)
                .header("Date", date)
                .header("x-oss-security-token", token.getSecurityToken())
                .header("Authorization", "OSS " + token.getAccessKeyId() + ":"
                        + sign(token.getAccessKeySecret(), stringToSign))
                .put(fileBody(file, request))
                .build();
        OssLog.logDebug("PUT " + httpRequest.url());
        send(httpRequest, request, callback, 0);
    }

    private void send(final Request httpRequest, final UploadRequest request,
                      final CompletedCallback<UploadRequest, PutResult> callback, final int retries) {
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retries < maxErrorRetries) {
                    OssLog.logDebug("retry " + (retries + 1) + " after " + e);
                    send(httpRequest, request, callback, retries + 1);
                } else {
                    callback.onFailure(request, new ClientException(e.toString(), e), null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String raw;
                try (ResponseBody body = response.body()) {
                    raw = body.string();
                } catch (IOException e) {
                    callback.onFailure(request, new ClientException(e.toString(), e), null);
                    return;
                }
                OssLog.logDebug(response.code() + " " + raw);
                if (response.isSuccessful()) {
                    // Only the ETag is kept, whereas the SDK's put result also gives the status
                    // code and request id.
                    callback.onSuccess(request, new PutResult(response.header("ETag")));
                } else {
                    callback.onFailure(request, null, parseError(response.code(), raw));
                }
            }
        });
    }

    /**
     * The file as the request body; the signed Content-Type header is sent as it is.
     */
    private static RequestBody fileBody(final File file, final UploadRequest request) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                ProgressCallback<UploadRequest> progress = request.getCallback();
                long total = contentLength();
                long sent = 0;
                long read;
                try (Source source = Okio.source(file)) {
                    while ((read = source.read(sink.buffer(), PROGRESS_STEP)) != -1) {
                        sink.flush();
                        sent += read;
                        if (progress != null) {
                            progress.onProgress(request, sent, total);
                        }
                    }
                }
            }
        };
    }

    /**
     * Reads the Code, Message, RequestId and HostId of the server's XML Error body.
     */
    private static ServiceException parseError(int statusCode, String raw) {
        String code = null;
        String message = null;
        String requestId = null;
        String hostId = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(raw));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("Code".equals(name)) {
                    code = parser.nextText();
                } else if ("Message".equals(name)) {
                    message = parser.nextText();
                } else if ("RequestId".equals(name)) {
                    requestId = parser.nextText();
                } else if ("HostId".equals(name)) {
                    hostId = parser.nextText();
                }
            }
        } catch (Exception e) {
            OssLog.logDebug("not an XML error: " + e);
        }
        return new ServiceException(statusCode, message, code, requestId, hostId, raw);
    }

    private static String gmtDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static String sign(String secret, String stringToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
