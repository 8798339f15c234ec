package com.hw.hanvonpentech;

/**
 * Hands the client the temporary credentials it signs each request with.
 */
public class StsCredentialProvider {
    private final StsToken token;

    public StsCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        this.token = new StsToken(accessKeyId, accessKeySecret, securityToken);
    }

    public StsToken getToken() {
        return token;
    }
}
