/*
 * Parse model for one app's remote settings, found by package name and linked to an App and a
 * Language. The linked row also carries flags for house ads, rating prompts and feed options, each
 * read straight from its field. fetchByPackage loads the row with both pointers included, and
 * getFeedPage then uses those two pointers to page through WallPost rows whose post belongs to the
 * same app and language. Each query runs in the background, and its result and error are passed
 * unchanged to the caller's callback.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("AndroidApp")
public class AndroidApp extends ParseObject{

    /**
     * The callback gets the object and error exactly as the query reports them, so a package with
     * no row arrives as a null object together with an error.
     */
    public static void fetchByPackage(String packageName, final GetCallback<AndroidApp> callback) {
        ParseQuery<AndroidApp> androidAppQuery = ParseQuery.getQuery(AndroidApp.class);
        // Including both pointers returns them already fetched, so getApp and getLanguage can be
        // used at once and getFeedPage can filter on them.
        androidAppQuery.include("app");
        androidAppQuery.include("language");
        androidAppQuery.whereEqualTo("package", packageName);
        androidAppQuery.getFirstInBackground(new GetCallback<AndroidApp>() {
            @Override
            public void done(AndroidApp androidApp, ParseException e) {
                callback.done(androidApp, e);
            }
        });
    }

    public App getApp() {
        return (App) getParseObject("app");
    }
    public Language getLanguage() {
        return (Language) getParseObject("language");
    }

    public String getAppUrl() { return getString("appUrl"); }

    public int getAppSharesMin() { return getInt("appSharesMin"); }

    public boolean isAppHouseAdsEnable() { return getBoolean("appHouseAdsEnable"); }
    public boolean isAppHouseAdInterstitialEnable() { return getBoolean("appHouseAdInterstitialEnable"); }
    public boolean isAppHouseAdBannerEnable() { return getBoolean("appHouseAdBannerEnable"); }
    public boolean isAppHouseAdNativeEnable() { return getBoolean("appHouseAdNativeEnable"); }
    public boolean isAppHouseAdAppOfTheDayEnable() { return getBoolean("appHouseAdAppOfTheDayEnable"); }
    public boolean isAppHouseAdAppOfTheDayDaily() { return getBoolean("appHouseAdAppOfTheDayDaily"); }
    public boolean isAppHouseAdInterstitialListEnable() { return getBoolean("appHouseAdInterstitialListEnable"); }
    public boolean isAppHouseAdNativePostListEnable() { return getBoolean("appHouseAdNativePostListEnable"); }

    public boolean isAppNewsFeedBannerEnable(){
      return getBoolean("appNewsFeedBannerEnable");
    }

    public boolean isNewsFeedFabEnable() {return getBoolean("newsFeedFabEnable");}

    public List<String> getAdsOrder() { return getList("adsOrder"); }

    public List<String> getRateShowIn() { return getList("rateShowIn"); }

    public int getRateNumberOfAccess() {
        return getInt("rateNumberOfAccess");
    }

    /**
     * Pages are 0-based, with 20 rows each: page 2 skips 40 rows and returns rows 41 to 60.
     */
    public void getFeedPage(int page, final FindCallback<WallPost> callback) {
        ParseQuery<Post> postQuery = ParseQuery.getQuery(Post.class);
        postQuery.whereEqualTo("app", getApp());
        postQuery.whereEqualTo("language",getLanguage());

        ParseQuery<WallPost> wallFeedQuery = ParseQuery.getQuery(WallPost.class);
        // whereNotEqualTo(true) also keeps rows that have no "hidden" field at all, so only rows
        // marked hidden are left out.
        wallFeedQuery.whereNotEqualTo("hidden", true);
        // The inner post query limits wall posts to those whose "post" pointer matches this app
        // and language.
        wallFeedQuery.whereMatchesQuery("post", postQuery);
        wallFeedQuery.setSkip(page*20);
        wallFeedQuery.setLimit(20);
        // Including the post, its user and its photo returns them fetched with each wall post, so
        // no extra fetch is needed to show them.
        wallFeedQuery.include("post");
        wallFeedQuery.include("post.user");
        wallFeedQuery.include("post.photo");

        wallFeedQuery.findInBackground(new FindCallback<WallPost>() {
            @Override
            public void done(List<WallPost> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    /**
     * Returns true only when the rateShowIn list exists and has an entry equal to rateType; a
     * missing list gives false.
     */
    public boolean shouldShowRateIn(String rateType) {
        if (getRateShowIn() != null) {
            for (String s: getRateShowIn()) {
                if (s.equals(rateType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getDiscoveryTutorialType() {
        // When the field is absent the value "showcase" is used, so callers never get null.
        return getString("discoveryTutorialType") == null ? "showcase" : getString("discoveryTutorialType");
    }

}
