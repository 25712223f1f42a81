package com.huawei.imsdk;

/**
 * result callback
 * 
 */
public interface HwMResultCallback<T> {

    /**
     * onSuccess
     * 
     * @param msgId  msgId
     * @param result  result
     */
    void onSuccess(String msgId, T result);

    /**
     * onFailure
     * 
     * @param msgId  msgId
     * @param errorCode  errorCode
     * @param errorDesc  errorDesc
     */
    void onFailure(String msgId, int errorCode, String errorDesc);

}
