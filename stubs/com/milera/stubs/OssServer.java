/*
 * Builds and starts the server at once. handle reads the whole body, then checks in turn the
 * method, the Authorization form, the key id, the security token and the signature, and answers
 * the first failure with an XML error. Accepted bytes and their Content-Type go into concurrent
 * maps, which bytes and contentType read.
 */
package com.milera.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the object storage (OSS) server, which can't be had here. It listens on
 * 127.0.0.1 (port 0 = any free port), accepts PUT /{key} signed with the one set of temporary
 * credentials it is given (OSS V1 signature over method, Content-MD5, Content-Type, Date, the
 * x-oss-* headers and /{key}; the x-oss-security-token must match), stores the bytes and content
 * type, and answers 200 with an ETag (MD5 of the bytes) or 4xx with an XML Error body
 * (Code, Message, RequestId, HostId).
 */
public class OssServer {
    private final HttpServer server;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();

    public OssServer(int port, String accessKeyId, String accessKeySecret, String securityToken) throws IOException {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to pass as endPoint. */
    public String endPoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public byte[] bytes(String key) {
        return objects.get(key);
    }

    public String contentType(String key) {
        return contentTypes.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
        Headers headers = exchange.getRequestHeaders();
        String key = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        // Only PUT is served here, while OSS also serves GET, HEAD and DELETE on objects; those
        // requests get 405 in this stub.
        if (!"PUT".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId);
            return;
        }
        String authorization = headers.getFirst("Authorization");
        int colon = authorization == null ? -1 : authorization.lastIndexOf(':');
        if (colon < 0 || !authorization.startsWith("OSS ")) {
            error(exchange, 403, "AccessDenied", "Authorization header is invalid.", requestId);
            return;
        }
        if (!accessKeyId.equals(authorization.substring(4, colon))) {
            error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", requestId);
            return;
        }
        if (!securityToken.equals(headers.getFirst("x-oss-security-token"))) {
            error(exchange, 403, "InvalidSecurityToken", "The security token you provided is invalid.", requestId);
            return;
        }
        // Date and Content-MD5 are only signed, never checked, unlike OSS, which rejects a skewed
        // Date (RequestTimeTooSkewed) and a body that does not match Content-MD5 (InvalidDigest);
        // the signed resource is /{key}, where OSS signs /{bucket}/{key}.
        if (!sign(stringToSign(exchange.getRequestMethod(), headers, key)).equals(authorization.substring(colon + 1))) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.", requestId);
            return;
        }
        objects.put(key, body);
        contentTypes.put(key, String.valueOf(headers.getFirst("Content-Type")));
        exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static String stringToSign(String method, Headers headers, String key) {
        StringBuilder text = new StringBuilder(method).append('\n')
                .append(value(headers, "Content-MD5")).append('\n')
                .append(value(headers, "Content-Type")).append('\n')
                .append(value(headers, "Date")).append('\n');
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, String.join(",", header.getValue()).trim());
            }
        }
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        return text.append('/').append(key).toString();
    }

    private static String value(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value.trim();
    }

    private String sign(String stringToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n"
                + "  <Code>" + code + "</Code>\n"
                + "  <Message>" + message + "</Message>\n"
                + "  <RequestId>" + requestId + "</RequestId>\n"
                + "  <HostId>" + exchange.getRequestHeaders().getFirst("Host") + "</HostId>\n"
                + "</Error>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }
}
