package com.talvinex.google.util;

/**
 * The outcome of a billing operation: a response code (the store's, or one of IabHelper's own
 * negative codes) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isFailure() { return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK; }
}
