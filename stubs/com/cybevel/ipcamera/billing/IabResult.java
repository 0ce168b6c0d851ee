/*
 * Stand-in for com.cybevel.ipcamera.billing.IabResult (the in-app billing helper's result, not in
 * the first commit): a response code (0 = OK) and a message.
 */
package com.cybevel.ipcamera.billing;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
