/*
 * Holds mutable network settings for the SDK client with built-in defaults; create() returns an
 * instance with those defaults, and each setter changes one value with no range checks, except the
 * CNAME exclude list.
 */
package com.hw.hanvonpentech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SDK的配置类，可以设置网络连接的参数
 */
public class ClientConfig {
    /**
     * This is separate from maxConcurrentRequests, which defaults to 5.
     */
    private static final int DEFAULT_MAX_ERROR_RETRIES = 2;


    private int maxConcurrentRequests = 5;
    private int connectionTimeout = 60000;
    private int socketTimeout = 60000;
    /**
     * 5 * 1024 * 1024 bytes, that is 5,242,880.
     */
    private long partSize = 5 * 1024 * 1024L; // 分片大小
    private int maxErrorRetries = DEFAULT_MAX_ERROR_RETRIES;
    /**
     * Kept as one list for the object's whole life; the setter replaces its contents instead of
     * the reference.
     */
    private List<String> cnameExcludeList = new ArrayList<String>();
    private boolean redirectEnabled = true;
    private boolean crcEnabled = false;
    private String proxyHost;
    /**
     * Stays 0, and the proxy host and user stay null, until the setters are called.
     */
    private int proxyPort;
    private String proxyUser;
    private String userAgent;

    public static ClientConfig create() {
        return new ClientConfig();
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public List<String> getCnameExcludeList() {
        // Callers get a read-only view, so changes must go through setCnameExcludeList; the view
        // still shows later changes made by that setter.
        return Collections.unmodifiableList(cnameExcludeList);
    }


    public String getProxyUser() {
        return proxyUser;
    }

    /**
     * 获取用户设置的UA。
     *
     * @return User-Agent数据。
     */
    public String getUserAgent() {
        return userAgent;
    }

    public int getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public int getMaxErrorRetries() {
        return maxErrorRetries;
    }

    public long getPartSize() {
        return partSize;
    }

    /**
     * 得到用户设置的代理服务器主机地址。
     *
     * @return 代理服务器主机地址。
     */
    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * 得到连接超时时间。
     *
     * @return 连接超时时间。
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * 是否启用CRC数据校验
     *
     * @return 如果开启了crc数据校验，那么返回true；否则返回false
     */
    public boolean isCrcEnabled() {
        return crcEnabled;
    }

    public boolean isRedirectEnabled() {
        return redirectEnabled;
    }

    public void setCrcEnabled(boolean crcEnabled) {
        this.crcEnabled = crcEnabled;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setCnameExcludeList(List<String> cnameExcludeList) {
        // A null or empty list is rejected with IllegalArgumentException, so the exclude list
        // cannot be emptied through this setter.
        if (cnameExcludeList == null || cnameExcludeList.size() == 0) {
            throw new IllegalArgumentException("cname exclude list should not be null.");
        }

        this.cnameExcludeList.clear();
        for (String exclude : cnameExcludeList) {
            if (exclude.contains("://"))
                exclude = exclude.substring(exclude.indexOf("://") + 3);
            this.cnameExcludeList.add(exclude);
        }
    }

    public void setRedirectEnabled(boolean redirectEnabled) {
        this.redirectEnabled = redirectEnabled;
    }

    /**
     * 设置UserAgent
     *
     * @param userAgent 要设置的UserAgent
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setMaxConcurrentRequests(int maxConcurrentRequests) {
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    public void setMaxErrorRetries(int maxErrorRetries) {
        this.maxErrorRetries = maxErrorRetries;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    /**
     * 设置代理服务器主机地址。
     *
     * @param proxyHost 代理服务器主机地址。
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * 设置连接超时时间。
     *
     * @param connectionTimeout 连接超时时间。
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }
}
