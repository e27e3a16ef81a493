/*
 * Fetches house ads as JSON from one server and shows them in app screens. init builds the single
 * AdConfig that keeps the server URL and package name. loadAds and requestAds only build a query
 * path; request runs it, turns the response's ads array into AdItem objects and hands them, or one
 * CustomAdError, to the listener on the main thread. The four show methods each load one ad and
 * show the first, through buildDialog and bindAd, which fill the views, start the image downloads
 * and wire the click.
 */
package com.renriza.customads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.customads.ads.banner.AdEventCallback;
import com.renriza.customads.ads.dialogs.listeners.AdDialogListener;
import com.renriza.customads.ads.listeners.AdsListener;
import com.renriza.customads.loaders.BitmapDownloader;
import com.renriza.customads.model.AdItem;
import com.renriza.customads.requests.HttpRequest;
import com.welriren.imagenesconfrasestiernas.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * House ads: loads the ads list from the house-ads server and shows its ads as a banner, an
 * interstitial, a dialog before an action, or the app of the day.
 */
public class AdConfig {
    /**
     * Preferences key holding the day the app of the day was last shown, as a yyyy-MM-dd string
     * compared for equality in showAppOfTheDay.
     */
    private static final String APP_OF_THE_DAY_KEY = "custom_ads_app_of_the_day";

    /**
     * Null until init runs; request reads the server URL through it, so a load before init throws
     * a NullPointerException.
     */
    private static AdConfig instance;

    /**
     * Paths are appended with no separator added, so a serverUrl of "base/" gives
     * "base/ads?count=1", while "base" gives "baseads?count=1".
     */
    private String serverUrl;
    private String packageName;
    /**
     * getDefaultHeaders returns this map itself, so an entry a caller puts in stays for later
     * requests.
     */
    private HashMap<String, String> defaultHeaders = new HashMap<>();

    /**
     * The context is read only for its package name and is not stored.
     */
    private AdConfig(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
        this.packageName = context.getPackageName();
        defaultHeaders.put("X-App-Package", packageName);
    }

    /**
     * Must run before any other call; later calls keep the first settings.
     */
    public static void init(Context context, String serverUrl) {
        // Only the first call creates the instance; a later call with another URL changes nothing.
        if (instance == null) {
            instance = new AdConfig(context.getApplicationContext(), serverUrl);
        }
    }

    public static AdConfig getInstance() {
        return instance;
    }

    /**
     * Sent with every request that has no body.
     */
    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Asks the server for up to count ads; the result comes on the main thread.
     */
    public static void loadAds(int count, AdsListener listener) {
        // Every show method in this class asks for count 1 and uses the first ad only.
        request("ads?count=" + count, listener);
    }

    /**
     * Asks the server for one page of its ads list, the first page being 1; the result comes on
     * the main thread.
     */
    public static void requestAds(int page, AdsListener listener) {
        request("ads?page=" + page, listener);
    }

    /**
     * The listener gets exactly one call: onAdsLoaded with the parsed list, or onError.
     * AdItem.fromJson throws when an ad lacks "id" or "url", so with three ads where the second
     * has no url, the two good ones are dropped and onError is called.
     */
    private static void request(String path, final AdsListener listener) {
        new HttpRequest(getInstance().getServerUrl() + path).setCallback(new HttpRequest.Callback() {
            @Override
            public void onResult(String response, Exception e) {
                final List<AdItem> ads = new ArrayList<>();
                CustomAdError error = null;
                // On a network failure the response is not parsed and the exception's message
                // becomes the error.
                if (e != null) {
                    error = new CustomAdError(e.getMessage());
                } else {
                    try {
                        JSONArray list = new JSONObject(response).getJSONArray("ads");
                        for (int i = 0; i < list.length(); i++) {
                            ads.add(AdItem.fromJson(list.getJSONObject(i)));
                        }
                    } catch (JSONException ex) {
                        error = new CustomAdError(ex.getMessage());
                    }
                }
                // error is reassigned above, so this final copy is what the Runnable can capture.
                final CustomAdError result = error;
                // Posting to the main looper lets the show methods inflate views and open dialogs
                // from the listener.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onAdsLoaded(ads);
                        } else {
                            listener.onError(result);
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Replaces the layout's views with one house ad; no ad, or no answer, is reported as failed.
     */
    public static void showBanner(final Activity activity, final ViewGroup layout, final AdEventCallback callback) {
        // callback is called here without a null check, unlike showInterstitial, so it must be
        // non-null.
        loadAds(1, new AdsListener() {
            @Override
            public void onAdsLoaded(List<AdItem> list) {
                // An empty list goes through this listener's own onError, so the caller sees the
                // same onAdFailed path as for a network error.
                if (list.isEmpty()) {
                    onError(new CustomAdError("No ads"));
                    return;
                }
                // Inflating against layout with attachToRoot false gives the view layout params
                // for that parent without adding it yet.
                View view = activity.getLayoutInflater().inflate(R.layout.custom_ads_banner, layout, false);
                bindAd(activity, view, list.get(0), new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdOpened();
                    }
                });
                // Old views are cleared only once a new ad is ready; on failure the layout keeps
                // what it showed before.
                layout.removeAllViews();
                layout.addView(view);
            }

            @Override
            public void onError(CustomAdError error) {
                callback.onAdFailed(error);
            }
        });
    }

    /**
     * Shows one house ad in a dialog; cancelable lets back close it as well as its button.
     */
    public static void showInterstitial(final Activity activity, final boolean cancelable, final AdEventCallback callback) {
        loadAds(1, new AdsListener() {
            @Override
            public void onAdsLoaded(List<AdItem> list) {
                if (list.isEmpty()) {
                    onError(new CustomAdError("No ads"));
                    return;
                }
                // A null message leaves the dialog with only the ad view and the close button.
                AlertDialog dialog = buildDialog(activity, list.get(0), null, activity.getString(R.string.custom_ads_close), new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onAdOpened();
                    }
                });
                dialog.setCancelable(cancelable);
                // Dismiss fires for the button and, when cancelable, for back, so onAdClosed comes
                // once however the dialog closes.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (callback != null) callback.onAdClosed();
                    }
                });
                dialog.show();
            }

            @Override
            public void onError(CustomAdError error) {
                if (callback != null) callback.onAdFailed(error);
            }
        });
    }

    /**
     * Shows message above a house ad, with buttonText to go on; the caller goes on in onDismissed,
     * or in onError when there is no ad to show.
     */
    public static void showProceedDialog(final Activity activity, final String message, final String buttonText, final AdDialogListener listener) {
        loadAds(1, new AdsListener() {
            @Override
            public void onAdsLoaded(List<AdItem> list) {
                if (list.isEmpty()) {
                    onError(new CustomAdError("No ads"));
                    return;
                }
                // onLoaded comes before the dialog is built; then onShown, then onClicked and
                // onOpened on each tap, and onDismissed on close.
                listener.onLoaded();
                AlertDialog dialog = buildDialog(activity, list.get(0), message, buttonText, new Runnable() {
                    @Override
                    public void run() {
                        // By this point bindAd's listener has already tracked the click and
                        // started the page, so both events come after the page is opened.
                        listener.onClicked();
                        listener.onOpened();
                    }
                });
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        listener.onShown();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        listener.onDismissed();
                    }
                });
                dialog.show();
            }

            @Override
            public void onError(CustomAdError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Shows one house ad as the app of the day; when daily, at most once a calendar day.
     */
    public static void showAppOfTheDay(final Activity activity, boolean daily) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Locale.US keeps the digits in one script whatever the device language, so the stored and
        // the new strings compare the same way.
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // With daily false the check is skipped, but the day is still stored after a show, which
        // affects a later daily call.
        if (daily && today.equals(preferences.getString(APP_OF_THE_DAY_KEY, null))) {
            return;
        }
        loadAds(1, new AdsListener() {
            @Override
            public void onAdsLoaded(List<AdItem> list) {
                // Nothing is stored on an empty list or an error, so the next call on the same day
                // tries again.
                if (list.isEmpty()) {
                    return;
                }
                // Stored before the dialog shows, so an ad that was found counts for today even if
                // the screen closes at once.
                preferences.edit().putString(APP_OF_THE_DAY_KEY, today).apply();
                AlertDialog dialog = buildDialog(activity, list.get(0), null, activity.getString(R.string.custom_ads_close), null);
                dialog.setTitle(R.string.custom_ads_app_of_the_day);
                dialog.show();
            }

            @Override
            public void onError(CustomAdError error) {
            }
        });
    }

    /**
     * The dialog's button only closes it; a tap on the ad leaves it open.
     */
    private static AlertDialog buildDialog(Activity activity, AdItem ad, String message, String buttonText, Runnable onClick) {
        // A null parent is passed because the dialog, not a layout, will hold the view.
        View view = activity.getLayoutInflater().inflate(R.layout.custom_ads_dialog, null);
        bindAd(activity, view, ad, onClick);
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(buttonText, null)
                .create();
    }

    /**
     * Fills the ad view and records the impression. A tap tracks the click, which opens the app's
     * page, and then runs onClick.
     */
    private static void bindAd(final Activity activity, View view, final AdItem ad, final Runnable onClick) {
        ((TextView) view.findViewById(R.id.native_ad_title)).setText(ad.getTitle());
        ((TextView) view.findViewById(R.id.native_ad_body)).setText(ad.getBody());
        ((TextView) view.findViewById(R.id.native_ad_call_to_action)).setText(ad.getCallToAction());
        // Images arrive later on the main thread; until then, or if a download fails, the image
        // views keep what the layout gave them.
        loadImage(activity, ad.getIconUrl(), (ImageView) view.findViewById(R.id.native_ad_icon));
        // Only the dialog layout has a preview.
        ImageView preview = (ImageView) view.findViewById(R.id.native_ad_preview);
        if (preview != null) {
            loadImage(activity, ad.getImageUrl(), preview);
        }
        // The whole ad_unit container is the tap target, not just the call-to-action text.
        view.findViewById(R.id.ad_unit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.trackClick(activity);
                if (onClick != null) onClick.run();
            }
        });
        // An impression is posted each time an ad is bound, that is once per banner or dialog
        // built, whether or not it is shown.
        ad.recordImpression();
    }

    private static void loadImage(Context context, String url, final ImageView target) {
        new BitmapDownloader(context, url, new BitmapDownloader.Listener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Exception e) {
                // On a failed download the target is left untouched.
                if (e == null) target.setImageBitmap(bitmap);
            }
        });
    }
}
