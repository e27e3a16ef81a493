package com.renriza.customads;

/**
 * Why house ads could not be loaded or shown.
 */
public class AdError2 {
    private String message;

    public AdError2(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
