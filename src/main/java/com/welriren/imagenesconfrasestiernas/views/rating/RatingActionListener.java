package com.welriren.imagenesconfrasestiernas.views.rating;

/**
 * Listener for handling any rating action
 */
public interface RatingActionListener {
    /**
     * Receives the star count truncated to int, so 4.5 stars gives 4.
     */
    void onRated(int rating);
    void onLater();
    void onNoThanks();
    void onShown();
}
