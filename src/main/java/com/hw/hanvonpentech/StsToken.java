package com.hw.hanvonpentech;

/**
 * Temporary credentials: access key id, access key secret and security token.
 */
public class StsToken {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public StsToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
