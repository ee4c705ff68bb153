// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// an error handed to PlayerDelegate.onError.
package com.adobe.primetime.va;

public class ErrorInfo {

    private final String message;
    private final String details;

    public ErrorInfo(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
