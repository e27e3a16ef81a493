package com.renriza.customads;

/**
 * Why house ads could not be loaded or shown.
 */
public class CustomAdError {
    /**
     * Null when the exception behind it had no message.
     */
    private String message;

    public CustomAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
