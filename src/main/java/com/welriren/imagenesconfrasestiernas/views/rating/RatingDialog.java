package com.welriren.imagenesconfrasestiernas.views.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;

/**
 * Rating dialog class which shows rating dialog to user and
 * opens play store for rating and send feedback mails for bad reviews.
 */
public class RatingDialog implements DialogInterface.OnClickListener {
	/**
	 * The constant TAG used for log messages
	 */
	private static final String TAG = RatingDialog.class.getSimpleName();
	private final Context context;
	/**
	 * All state lives in the preferences file named after the package. "disabled" stops the prompt
	 * for good, and "numOfAccess" counts recorded accesses.
	 */
	SharedPreferences prefs;
	private View contentView;
	private RatingBar ratingBar;
	private TextView messageView;
	private RatingListener ratingListener;
	private RatingActionListener actionListener;
	private AlertDialog dialog;

	// session parameters
	private String positiveText = "Ok"; // null used to disable the button
	private String negativeText = "Not Now"; // null used to disable the button
	private String neutralText = "Never"; // null used to disable the button

	private boolean inAppOnly = false; // determines if the rating is handled
										// as soon as the stars change

	private String title = null; // title used for the dialog
	private String message = null;
	/**
	 * Ratings at or above this go to the store. Lower ones go to the rating listener, or to a
	 * feedback mail when none is set.
	 */
	private int threshold = 4;
	private int progressColor = Color.WHITE;
    private String supportEmail;

	public RatingDialog(Context context, String supportEmail) {
		this.context = context;
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.supportEmail = supportEmail;
	}

	/**
	 * Builds the dialog with parameters, also inflates the rating view
	 */
	private void buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent because the AlertDialog provides the container.
		contentView = inflater.inflate(R.layout.dialog_five_stars, null);

		final String titleText = title == null ? "Rate this app" : title;
		final String messageText = message == null ? "How much do you love our app?"
				: message;
		messageView = (TextView) contentView.findViewById(R.id.text_content);
		messageView.setText(messageText);

		ratingBar = (RatingBar) contentView.findViewById(R.id.ratingBar);
		ratingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float ratingValue, boolean fromUser) {
						Log.d(TAG, "Rating changed : " + ratingValue);

						// With inAppOnly, the first star change settles everything: the dialog
						// closes, is disabled for good, and routes by rating.
						if (inAppOnly) {
							dialog.dismiss();
							disableForever();
							// Compares the raw float, but listeners get it truncated. With
							// threshold 5, a rating of 4.5 goes to feedback and reports 4.
							if (ratingValue >= threshold) {
								openStore();
							} else {
								if (ratingListener == null) {
									sendFeedbackEmail();
								} else {
									ratingListener
											.onRatingSelected((int) ratingBar
													.getRating());
								}
							}

							if (actionListener != null) {
								actionListener.onRated((int) ratingBar.getRating());
							}
						}
					}

				});

		// Color the progressBar
		if (progressColor != -1) {
			// Reached only for colours other than -1. Color.WHITE is -1 as an int, so the default
			// white leaves the stars untinted.
			Drawable stars = ratingBar.getProgressDrawable();
			DrawableCompat.setTint(stars, progressColor);
		}

		// In-app-only mode rates on the stars themselves, so no positive button is added.
		if (!inAppOnly) {
			builder.setPositiveButton(positiveText, this);
		}

		builder.setTitle(titleText).setView(contentView)
                .setNegativeButton(negativeText, this)
                .setNeutralButton(neutralText, this);
		dialog = builder.create();

		// Button colours are set on show, because the dialog's buttons exist only once it is
		// shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
				b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
				b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				b.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
			}
		});
	}

	/**
	 * Disables the dialog in future calls
	 */
	private void disableForever() {
		// Same file and key as the prefs field and isDisabledInPrefs.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("disabled", true);
		editor.apply();
	}

	/**
	 * Tries to open google play store
	 */
	private void openStore() {
		final String packageName = context.getPackageName();
		try {
			// Tries the Play Store app first and falls back to the web page when no activity
			// handles market links.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException exception) {
			context.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ packageName)));
		}
	}

	/**
	 * This method is using for sending feedback mails to the support email
	 * address given to the constructor.
	 */
	private void sendFeedbackEmail() {
		// Used only when no rating listener is set. The subject carries the package name, e.g.
		// "App Report (com.welriren.imagenesconfrasestiernas)".
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/email");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { supportEmail });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"App Report (" + context.getPackageName() + ")");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Shows the dialog if it has not been disabled before
	 */
	private void showIfNeeded() {
		// Once any path has set "disabled", the prompt stays suppressed for good.
		if (!prefs.getBoolean("disabled", false)) {
			buildDialog();
			dialog.show();

			if (actionListener != null) {
				actionListener.onShown();
			}
		}
	}

	/**
	 * Counts one more access and shows the dialog once the count reaches the given threshold.
	 */
	public void recordAccess(int thresholdCount) {
		// Every call counts an access, and showing does not reset the count. So each call at or
		// past the threshold prompts again until the prompt is disabled or put off with Later.
		// With a threshold of 10, the tenth call is the first to prompt.
		buildDialog();
		SharedPreferences.Editor editor = prefs.edit();
		int count = prefs.getInt("numOfAccess", 0);
		count += 1;
		editor.putInt("numOfAccess", count);
		editor.apply();
		if (count >= thresholdCount)
			showIfNeeded();
	}

	/**
	 * Determines if the dialogs were disabled in pref
	 *
	 * @return True in case false otherwise
	 */
	public static boolean isDisabledInPrefs() {
		// Static, so it reads through the application context instead of an instance.
		Context context = Application.getContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getBoolean("disabled", false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// A positive-button rating disables the prompt for good, whichever way it is routed.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (ratingBar.getRating() < threshold) {
				if (ratingListener == null) {
					sendFeedbackEmail();
				} else {
					ratingListener.onRatingSelected((int) ratingBar.getRating());
				}
			} else {
				if (!inAppOnly) {
					openStore();
				}
			}
			disableForever();

			if (actionListener != null) {
				actionListener.onRated((int) ratingBar.getRating());
			}
		}
		// No thanks disables the prompt for good.
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			disableForever();

			if (actionListener != null) {
				actionListener.onNoThanks();
			}
		}
		// Later clears the access count, so the prompt returns after another threshold's worth of
		// recorded accesses.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("numOfAccess", 0);
			editor.apply();

			if (actionListener != null) {
				actionListener.onLater();
			}
		}
		// Runs after every button, whatever was chosen.
		this.dialog.hide();
	}


	/**
	 * Sets the dialog title, default is <b>Rate this app</b>
	 *
	 * @param title
	 *            The title dialog title
	 * @return Rating dialog class instance
	 */
	public RatingDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Sets the dialog message , default is <b>How much do you love our app?</b>
	 *
	 * @param message
	 *            The text like question of your user
	 * @return Rating dialog class instance
	 */
	public RatingDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Sets color for the rating star
	 * @param color
	 * @return Rating dialog class instance
	 */
	public RatingDialog setProgressColor(int color) {
		this.progressColor = color;
		return this;
	}

	/**
	 * Sets String for the Ok(positive) button, <code>null</code> to hide button
	 *
	 * @param label
	 *            Label for the ok button text
	 * @return Rating dialog class instance
	 */
	public RatingDialog setPositiveText(String label) {
		this.positiveText = label;
		return this;
	}

	/**
	 * Sets String for cancel(negative) button, <code>null</code> to hide button
	 *
	 * @param label
	 *            Label for the cancel button text
	 * @return Rating dialog class instance
	 */
	public RatingDialog setNegativeText(String label) {
		this.negativeText = label;
		return this;
	}

	/**
	 * Sets String for never(neutral) button, <code>null</code> to hide button
	 *
	 * @param label
	 *            Label for the no thanks button
	 * @return Rating dialog class instance
	 */
	public RatingDialog setNeutralText(String label) {
		this.neutralText = label;
		return this;
	}

	/**
	 * Determines if ratings are handled as soon as the stars change. When <code>true</code>
	 * the positive button is not shown and the dialog closes on the first rating.
	 *
	 * @param inAppOnly
	 *            Set <code>true</code> for enabling in app only rating
	 * @return Rating dialog class instance
	 */
	public RatingDialog setInAppOnly(boolean inAppOnly) {
		this.inAppOnly = inAppOnly;
		return this;
	}

	/**
	 * Set the threshold, default is 4
	 *
	 * @param rating
	 *            from this number of stars on the user will be sent to play
	 * @return Rating dialog class instance
	 */
	public RatingDialog setThreshold(int rating) {
		this.threshold = rating;
		return this;
	}

	/**
	 * Attaches rating listener for this dialog, default behaviour overridden when this callback is set
	 *
	 * @param listener
	 *            <p>
	 *            Listener of the rating dialog
	 *            </p>
	 * @return Rating dialog class instance
	 */
	public RatingDialog setRatingListener(RatingListener listener) {
		this.ratingListener = listener;
		return this;
	}

	/**
	 * Attaches action listener for this dialog, you have callback for box actions (Ok, Not now, Never)
	 *
	 * @param listener
	 *            <p>
	 *            Listener of actions for the rating dialog
	 *            </p>
	 * @return Rating dialog class instance
	 */
	public RatingDialog setActionListener(RatingActionListener listener) {
		this.actionListener = listener;
		return this;
	}
}
