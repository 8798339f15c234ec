/*
 * Stand-in for the object-storage (OSS) SDK that FileUpload drives (no registry serves it): a small
 * working client with only the members the code calls; it does a signed OSS V1 PUT.
 */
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
