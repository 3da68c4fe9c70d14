// Stand-in for the Audience Network SDK class AdError: no network, never shows a real ad.
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    /**
     * The code is dropped; the SDK's AdError keeps it for getErrorCode.
     */
    public AdError(int errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
