package com.welriren.imagenesconfrasestiernas.views.rating;

/**
 * Listener for handling low ratings
 */
public interface RatingListener {
	/**
	 * Will be called after a low rating
	 * @param rating
	 */
	void onRatingSelected(int rating);
}
