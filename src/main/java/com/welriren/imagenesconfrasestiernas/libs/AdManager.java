/*
 * Requests interstitials and banners from MoPub or Facebook Audience Network and falls back along
 * fixed chains when a network fails. A failed MoPub interstitial goes to Facebook, and a failed
 * Facebook interstitial goes to AppBrain. A failed MoPub banner goes to the house-ad banner; a
 * failed Facebook banner goes to house ads or AppBrain, depending on the remote config; a failed
 * house banner goes to AppBrain. The chosen network sits in a static field set from the remote
 * config, so all instances share it. Flags block a second interstitial request while one is
 * pending. A timed AppBrain interstitial waits a minute after the open time saved in default
 * shared preferences.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.appbrain.AdOptions;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.appbrain.InterstitialListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.renriza.customads.AdConfig;
import com.renriza.customads.CustomAdError;
import com.renriza.customads.ads.banner.AdEventCallback;
import com.renriza.customads.ads.listeners.AdsListener;
import com.renriza.customads.model.AdItem;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

public class AdManager {
	
	private BaseActivity activity;
	/**
	 * Cleared when an interstitial request starts and set again when an ad is presented; only
	 * showInterstitialIfDue reads it.
	 */
	private boolean canShowAd = true;
	private SharedPreferences preferences;
	/**
	 * Starts true and only resetSession clears it, so completeRegularOpen can show an interstitial
	 * at most once per instance.
	 */
	private boolean sessionFresh = true;
	private InterstitialAd facebookInterstitial;
	private static boolean appBrainLoaded = false;
	/**
	 * Static, so it spans instances; showInterstitialIfDue skips while it is true and then resets
	 * it on every call.
	 */
	private static boolean adShown = false;
	private static boolean appBrainInitialized = false;
	/**
	 * Static count of regular opens, raised by prepareRegularOpen and zeroed by resetSession.
	 */
	private static int openCount = 0;
	private AdView facebookBanner;
	/**
	 * Set from the start of an interstitial request until that request's dismissal, or a MoPub
	 * failure, clears it; the MoPub, Facebook and AppBrain request methods and
	 * showInterstitialIfDue return early while it is set.
	 */
	private boolean adRequestPending = false;
	private MoPubInterstitial mopubInterstitial;
	private MoPubView mopubBanner;
	/**
	 * Static: null until a config callback or the first constructor sets it; showInterstitial and
	 * showBanner branch on it.
	 */
	private static AdNetwork currentNetwork;

	
	private enum AdNetwork {
		MOPUB,
		FACEBOOK
	}

	// Picks the preferred ad network from the first entry of the remote ads order
	public static void fetchAdNetwork() {
		// The fetch is asynchronous, so currentNetwork changes only when the callback runs; ads
		// requested before that use the previous or default value.
		Application.fetchConfig(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				onConfigFetched((AndroidApp)object, e);
			}
			public void onConfigFetched(AndroidApp app, ParseException e){
				if (e == null) {
					// A missing or empty order leaves currentNetwork unchanged; any first entry
					// other than exactly "mopub" selects Facebook, e.g. "MoPub" does.
					if (app.getAdsOrder() != null && app.getAdsOrder().size() > 0) {
						Application.logDebug(app.getAdsOrder().get(0));
						if (app.getAdsOrder().get(0).equals("mopub")) {
							currentNetwork = AdNetwork.MOPUB;
						} else {
							currentNetwork = AdNetwork.FACEBOOK;
						}
					}
				} else {
					// A failed fetch selects Facebook.
					currentNetwork = AdNetwork.FACEBOOK;
				}
			}
		});
	}
	
	public static void initAppBrain() {
		if (!appBrainInitialized) {
			AppBrain.init(Application.getContext());
			appBrainInitialized = true;
		}
	}
	
	/**
	 * Initialises AppBrain once per process and the house-ad library with the server URL from
	 * resources. It then sets the shared network to Facebook only when no fetch has set it yet.
	 */
	public AdManager(BaseActivity activity) {
		this.activity = activity;
		initAppBrain();
		AdConfig.init(activity, activity.getString(R.string.house_ads_server_url));
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		if (currentNetwork == null) {
			currentNetwork = AdNetwork.FACEBOOK;
		}
	}

	/**
	 * Requests one house ad when the remote config enables native house ads and passes the first
	 * item to the callback. A config error, a disabled flag or a library error reports onAdFailed
	 * instead; a null callback is skipped.
	 */
	public void loadCustomInterstitial(final CustomAdCallback callback) {
		Application.fetchConfig(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				onConfigFetched((AndroidApp)object, e);
			}
			public void onConfigFetched(AndroidApp app, ParseException e){
				if (e == null && app.isAppHouseAdNativeEnable()) {
					AdConfig.loadAds(1, new AdsListener() {
						@Override
						public void onAdsLoaded(List<AdItem> list) {
							// An empty list makes get(0) throw, and the catch turns that into
							// onAdFailed.
							try {
								AdItem ad = list.get(0);
								if (callback!=null)
									callback.onAdLoaded(ad);
							} catch (Exception ex) {
								if (callback!=null)
									callback.onAdFailed();
							}
						}

						@Override
						public void onError(CustomAdError error) {
							Application.logDebug(error.getMessage());
							if (callback!=null)
								callback.onAdFailed();
						}
					});
				} else {
					if (callback!=null)
						callback.onAdFailed();
				}
			}
		});
	}
	
	/**
	 * Shows an AppBrain interstitial at once; the request stays pending until the ad is dismissed,
	 * and canShowAd stays false until the ad is presented.
	 */
	public void showAppBrainInterstitial() {
		if (adRequestPending)
			return;
		canShowAd = false;
		appBrainLoaded = false;
		adRequestPending = true;
		initAppBrain();
		AdOptions appBrainAd = new AdOptions();
		appBrainAd.setListener(new InterstitialListener() {
			
			@Override
			public void onClick() {
				
			}
			
			@Override
			public void onDismissed(boolean arg0) {
				appBrainLoaded = true;
				adRequestPending = false;
			}
			
			@Override
			public void onAdLoaded() {

			}
			
			@Override
			public void onAdFailedToLoad(InterstitialError arg0) {
				
			}
			
			@Override
			public void onPresented() {
				canShowAd = true;
				adShown = true;
			}
		});
		AppBrain.getAds().showInterstitial(activity, appBrainAd);
	}
	
	private void releaseResources() {
	}
	
	
	public void showPlainAppBrainInterstitial() {
		AppBrain.getAds().showInterstitial(activity);
	}
	
	/**
	 * Starts a fresh load on the current network; the load listeners show the ad as soon as it
	 * arrives, so there is no separate show step.
	 */
	public void showInterstitial() {
		if (currentNetwork==AdNetwork.MOPUB) {
			loadMopubInterstitial();
		} else {
			loadFacebookInterstitial();
		}
	}

	/**
	 * Loads a banner from the current network into the layout, replacing whatever the layout held.
	 */
	public void showBanner(LinearLayout layout) {
		if (currentNetwork==AdNetwork.MOPUB) {
			loadMopubBanner(layout);
		} else {
			loadFacebookBanner(layout);
		}
	}
	

	
	public void loadMopubInterstitial() {
		if (adRequestPending)
			return;
		canShowAd = false;
		adRequestPending=true;
		mopubInterstitial = new MoPubInterstitial(activity,"YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID");
		mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

			@Override
			public void onInterstitialLoaded(MoPubInterstitial arg0) {
				// A load callback without a ready ad shows the house-ad interstitial instead.
				if (arg0.isReady()) {
					mopubInterstitial.show();
				} else {
					AdConfig.showInterstitial(activity, true, null);
				}
			}

			@Override
			public void onInterstitialFailed(MoPubInterstitial arg0,
					MoPubErrorCode arg1) {
				// The flag must be cleared first, or loadFacebookInterstitial would return early
				// and the fallback would never start.
				adRequestPending=false;
				loadFacebookInterstitial();
			}

			@Override
			public void onInterstitialShown(MoPubInterstitial arg0) {
				adShown = true;
				canShowAd = true;	
			}

			@Override
			public void onInterstitialClicked(MoPubInterstitial arg0) {
				
			}

			@Override
			public void onInterstitialDismissed(MoPubInterstitial arg0) {
				adRequestPending=false;
				
			}
			
		});
		mopubInterstitial.load();
	}
	
	public void loadFacebookInterstitial() {
		if (adRequestPending)
			return;
		canShowAd = false;
		adRequestPending = true;
		facebookInterstitial = new InterstitialAd(activity,"YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
		facebookInterstitial.setAdListener(new InterstitialAdListener() {
			
			@Override
			public void onError(Ad arg0, AdError arg1) {
				// Falls back to an AppBrain interstitial
				AdOptions appBrainAd = new AdOptions();
				appBrainAd.setListener(new InterstitialListener() {
					
					@Override
					public void onClick() {
						
					}
					
					@Override
					public void onDismissed(boolean arg0) {
						// adRequestPending stays set through the fallback and is cleared only when
						// the AppBrain ad is dismissed.
						adRequestPending = false;
					}
					
					@Override
					public void onAdLoaded() {

					}
					
					@Override
					public void onAdFailedToLoad(InterstitialError arg0) {
						
					}
					
					@Override
					public void onPresented() {
						adShown = true;
						canShowAd = true;
					}
				});
				AppBrain.getAds().showInterstitial(activity, appBrainAd);
				
			}
			
			@Override
			public void onAdLoaded(Ad arg0) {
				facebookInterstitial.show();	
			}
			
			@Override
			public void onAdClicked(Ad arg0) {
			}

			@Override
			public void onInterstitialDismissed(Ad arg0) {
				adRequestPending = false;
			}

			@Override
			public void onInterstitialDisplayed(Ad arg0) {
				adShown = true;
				canShowAd = true;
			}
		});
		facebookInterstitial.loadAd();
	}
	
	/**
	 * The MoPub view is added only once a banner loads, so a failed load leaves the layout empty
	 * until the house banner fills it.
	 */
	public void loadMopubBanner(final LinearLayout layout) {
		layout.removeAllViews();
		mopubBanner = new MoPubView(activity);
		mopubBanner.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
		mopubBanner.setBannerAdListener(new MoPubView.BannerAdListener() {
			
			@Override
			public void onBannerLoaded(MoPubView arg0) {
				layout.addView(arg0);
			}
			
			@Override
			public void onBannerFailed(MoPubView arg0, MoPubErrorCode arg1) {
				loadCustomBanner(layout);
			}
			
			@Override
			public void onBannerExpanded(MoPubView arg0) {
				
			}
			
			@Override
			public void onBannerCollapsed(MoPubView arg0) {
				
			}
			
			@Override
			public void onBannerClicked(MoPubView arg0) {
				
			}
		});
		mopubBanner.loadAd();
	}
	
	/**
	 * Unlike the MoPub path, the view is added before loading. On error it is destroyed and the
	 * remote config picks the fallback: the house banner if enabled, otherwise AppBrain.
	 */
	public void loadFacebookBanner(final LinearLayout layout) {
		layout.removeAllViews();
		facebookBanner = new AdView(activity,"YOUR_FACEBOOK_BANNER_PLACEMENT_ID",AdSize.BANNER_HEIGHT_50);
		facebookBanner.setAdListener(new AdListener() {
			
			@Override
			public void onError(Ad arg0,AdError error) {
				// Both fallbacks start with removeAllViews, which takes this destroyed view out of
				// the layout.
				if (facebookBanner!=null)
					facebookBanner.destroy();
				Application.fetchConfig(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject object, ParseException e) {
						onConfigFetched((AndroidApp)object, e);
					}
					public void onConfigFetched(AndroidApp app, ParseException e){
						if (e == null && app.isAppHouseAdBannerEnable()) {
							loadCustomBanner(layout);
						} else {
							loadAppBrainBanner(layout);
						}
					}
				});

			}
			
			@Override
			public void onAdLoaded(Ad arg0) {
			}
			
			@Override
			public void onAdClicked(Ad arg0) {
				
			}
		});
		layout.addView(facebookBanner);
		facebookBanner.loadAd();
	}
	
	/**
	 * Skips MoPub and Facebook and picks the house banner or AppBrain by config; a failed config
	 * fetch picks AppBrain.
	 */
	public void loadBanner(final LinearLayout layout) {
		Application.fetchConfig(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				onConfigFetched((AndroidApp)object, e);
			}
			public void onConfigFetched(AndroidApp app, ParseException e){
				if (e == null && app.isAppHouseAdBannerEnable()) {
					loadCustomBanner(layout);
				} else {
					loadAppBrainBanner(layout);
				}
			}
		});

	}
	/**
	 * House banner; on failure it falls back to AppBrain, the last step of each banner chain.
	 */
	public void loadCustomBanner(final LinearLayout layout) {
		layout.removeAllViews();
		AdConfig.showBanner(activity, layout, new AdEventCallback() {
			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdFailed(CustomAdError error) {
				loadAppBrainBanner(layout);
			}

			@Override
			public void onAdClosed() {

			}
		});
	}
	
	private void loadAppBrainBanner(LinearLayout layout) {
		layout.removeAllViews();
		AppBrainBanner banner = new AppBrainBanner(activity);
		// The banner is in the layout before the request so it occupies its place while loading.
		layout.addView(banner);
		banner.requestAd();
	}
	
	


	public void onStart() {

		
	}
	
	
	public void onPause() {
		releaseResources();
	}

	

	/**
	 * Stores the current time in milliseconds under last_open_time, the baseline for
	 * showInterstitialIfDue; commit writes synchronously.
	 */
	public void saveLastOpenTime() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("last_open_time", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Releases each ad view and interstitial this instance has created.
	 */
	public void destroyAds() {
		if (facebookInterstitial!=null)
			facebookInterstitial.destroy();
		if (facebookBanner!=null)
			facebookBanner.destroy();
		if (mopubBanner!=null)
			mopubBanner.destroy();
		if (mopubInterstitial!=null)
			mopubInterstitial.destroy();
		
	}
	
	/**
	 * Zeroes the shared open count and marks this instance's session as used, which stops
	 * completeRegularOpen from firing again here.
	 */
	public void resetSession() {
		sessionFresh = false;
		openCount = 0;

	}
	
	/**
	 * canShowAd is a condition only in showInterstitialIfDue, so these toggles do not stop
	 * showInterstitial or the AppBrain methods.
	 */
	public void disableInterstitials() {
		canShowAd = false;
	}
	
	public void enableInterstitials() {
		canShowAd = true;
	}
	
	// Shows an AppBrain interstitial once at least 60 seconds passed since the saved open time
	public void showInterstitialIfDue() {
		
		long now = System.currentTimeMillis();
		// With no saved time the default is now, giving a gap of 0, so nothing shows until
		// saveLastOpenTime has run.
		long lastOpenTime = preferences.getLong("last_open_time", now);
		
		// Milliseconds to whole seconds, truncated: 59,999 ms becomes 59 and fails the 60-second
		// test.
		int timeDif = (int)((now-lastOpenTime)/1000);

		// All four must hold: interstitials enabled, no request pending, a gap of 60 seconds or
		// more, and no ad presented since the previous call.
		if (canShowAd && !adRequestPending && timeDif>=60 && !adShown) {
			adRequestPending = true;
			final AdOptions appBrainAd = new AdOptions();
			appBrainAd.setListener(new InterstitialListener() {
				
				@Override
				public void onClick() {
					
				}
				
				@Override
				public void onDismissed(boolean arg0) {
					adRequestPending = false;
				}
				
				@Override
				public void onAdLoaded() {
	
				}
				
				@Override
				public void onAdFailedToLoad(InterstitialError arg0) {
					
				}
				
				@Override
				public void onPresented() {
					adShown = true;
				}
			});
			// Showing is posted to the UI thread, so this method may be called from a background
			// thread.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AppBrain.getAds().showInterstitial(activity, appBrainAd);
					
				}
			});

			
		}
		
		// Reset on every call, whether or not an ad was requested, so an ad presented after this
		// point blocks only the next call.
		adShown = false;
		
	}
	
	/**
	 * Called once by the main screen: picks the ad network from the remote ads order.
	 */
	public void initialize() {
		fetchAdNetwork();
	}

	/**
	 * Loads a banner into the screen's LinearLayout with id banner.
	 */
	public void setUpAds() {
		activity.setupBanner();
	}

	/**
	 * Fetches the ad network again before the screen's ads load.
	 */
	public void loadAds() {
		fetchAdNetwork();
	}

	/**
	 * Like loadAds, this and prepareAds only fetch the ad network again and load nothing.
	 */
	public void preloadAds() {
		fetchAdNetwork();
	}

	public void prepareAds() {
		fetchAdNetwork();
	}

	public void showAd() {
		showInterstitial();
	}

	// A loaded page of posts shows the AppBrain interstitial if it is due
	public void onPageLoaded() {
		showInterstitialIfDue();
	}

	// The exit ad is an AppBrain interstitial shown over the exit dialog
	public void onExitRequested() {
		showAppBrainInterstitial();
	}

	/**
	 * Same AppBrain path as onExitRequested; loadExitAds also shows an ad rather than preloading
	 * one.
	 */
	public void showExitAd() {
		showAppBrainInterstitial();
	}

	public void loadExitAds() {
		showAppBrainInterstitial();
	}

	// Screens without ads, like login, show no interstitial
	public void hideAds() {
		disableInterstitials();
	}

	public void hideToolbar() {
		// getSupportActionBar is null when the activity has no action bar, hence the check.
		if (activity.getSupportActionBar() != null)
			activity.getSupportActionBar().hide();
	}

	// An open from a notification goes straight to its content and restarts the open count
	public void handleNotificationOpen() {
		resetSession();
	}

	/**
	 * Raises the static counter that completeRegularOpen reads, so it must run before that method.
	 */
	public void prepareRegularOpen() {
		openCount++;
	}

	// Every second regular open shows an interstitial, and the count starts again
	public void completeRegularOpen() {
		// Example: two prepareRegularOpen calls bring openCount to 2; this shows an interstitial
		// and resetSession zeroes the count, and since sessionFresh is now false this instance
		// does not show again.
		if (sessionFresh && openCount >= 2) {
			resetSession();
			showInterstitial();
		}
	}

	/**
	 * Receives the outcome of loadCustomInterstitial: the first house ad, or a failure with no
	 * detail.
	 */
	public interface CustomAdCallback {
		void onAdLoaded(AdItem item);
		void onAdFailed();
	}

}
