package com.bradero.ghsdk.vending;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message that names the code.
 */
public class IabResult {
    private static final String[] _storeResponses = {
            "OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item unavailable",
            "Developer Error", "Error", "Item Already Owned", "Item not owned"};

    private final int _response;
    private final String _message;

    public IabResult(int response, String message) {
        _response = response;
        String description = response >= 0 && response < _storeResponses.length ? _storeResponses[response] : "IabHelper error";
        _message = message + " (response: " + response + ":" + description + ")";
    }

    public int getResponse() {
        return _response;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isSuccess() {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
