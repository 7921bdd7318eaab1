package com.bradero.ghsdk.vending;

/**
 * Thrown by the blocking IabHelper calls; carries the IabResult of the failure.
 */
public class IabException extends Exception {
    private final IabResult _result;

    public IabException(IabResult result) {
        super(result.getMessage());
        _result = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return _result;
    }
}
