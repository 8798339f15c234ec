/*
 * Stand-in for the object-storage (OSS) SDK that FileUpload drives (no registry serves it): a small
 * working client with only the members the code calls; it does a signed OSS V1 PUT.
 */
package com.hw.hanvonpentech;

/**
 * 异步请求完成回调: exactly one of the two methods is called, on a background thread.
 */
public interface CompletedCallback<Request, Result> {

    void onSuccess(Request request, Result result);

    /**
     * @param clientException  本地异常 (file, network), or null
     * @param serviceException 服务异常 (the server's error answer), or null
     */
    void onFailure(Request request, ClientException clientException, ServiceException serviceException);
}
