/*
 * Holds one upload: a key, a file name, and a payload given as a content type, a byte array or a
 * Uri. It also holds optional headers, params, a request listener and progress hooks. Each
 * constructor pair assigns only its own payload field and leaves the other two null. The shorter
 * constructor of each pair delegates with a null listener.
 */
package com.hw.hanvonpentech;

import android.net.Uri;

import java.util.Map;

public class UploadRequest extends BaseBean {

    private String key;
    private String fileName;
    private Map<String, String> headers;
    private Map<String, String> params;
    private String contentType;
    private Uri uri;
    private byte[] bytes;

    private RequestListener listener;
    private ProgressCallback<UploadRequest> callback;
    private ProgressListener progressListener;

    public UploadRequest(String key, String fileName, String contentType) {
        this(key, fileName, contentType, null);
    }

    /**
     * No byte array or Uri is stored here; both stay null until setData or setUri.
     */
    public UploadRequest(String key, String fileName, String contentType, RequestListener listener) {
        this.setKey(key);
        this.setFileName(fileName);
        this.setContentType(contentType);
        this.setListener(listener);
    }

    public UploadRequest(String key, String fileName, byte[] bytes) {
        this(key, fileName, bytes, null);
    }

    /**
     * Stores the array reference without copying, so later changes by the caller show in getData.
     */
    public UploadRequest(String key, String fileName, byte[] bytes, RequestListener listener) {
        this.setKey(key);
        this.setFileName(fileName);
        this.setData(bytes);
        this.setListener(listener);
    }

    public UploadRequest(String key, String fileName, Uri uri) {
        this(key, fileName, uri, null);
    }

    public UploadRequest(String key, String fileName, Uri uri, RequestListener listener) {
        this.setKey(key);
        this.setFileName(fileName);
        this.setUri(uri);
        this.setListener(listener);
    }

    public String getKey() {
        return key;
    }

    /**
     * Headers and params stay null until their setters run, since no constructor assigns them.
     */
    public Map<String, String> getHeaders() {

        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public RequestListener getListener() {
        return listener;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * callback and progressListener are assigned only through their setters.
     */
    public ProgressCallback<UploadRequest> getCallback() {
        return callback;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() {
        return bytes;
    }

    public String getContentType() {
        return contentType;
    }

    public Uri getUri() {
        return uri;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCallback(ProgressCallback<UploadRequest> callback) {
        this.callback = callback;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setData(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
