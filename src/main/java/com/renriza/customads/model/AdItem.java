package com.renriza.customads.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renriza.customads.AdConfig;
import com.renriza.customads.requests.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * One house ad from the ads list: its texts and images, and the page a click opens. Clicks and
 * impressions are posted to the house-ads server.
 */
public class AdItem {
    private String id;
    private String title;
    private String subtitle;
    private String body;
    private String iconUrl;
    private String imageUrl;
    private int imageWidth;
    private int imageHeight;
    private String callToAction;
    private String callToActionMessage;
    private String url;
    private String recommendedUrl;

    /**
     * id and url are required, and a missing one throws and fails the whole list. The others
     * default to "" or 0.
     */
    public static AdItem fromJson(JSONObject json) throws JSONException {
        AdItem ad = new AdItem();
        ad.id = json.getString("id");
        ad.title = json.optString("title");
        ad.subtitle = json.optString("subtitle");
        ad.body = json.optString("body");
        ad.iconUrl = json.optString("iconUrl");
        ad.imageUrl = json.optString("imageUrl");
        ad.imageWidth = json.optInt("imageWidth");
        ad.imageHeight = json.optInt("imageHeight");
        ad.callToAction = json.optString("callToAction");
        ad.callToActionMessage = json.optString("callToActionMessage");
        ad.url = json.getString("url");
        // With no recommendedUrl the recommended page is the ad's own page.
        ad.recommendedUrl = json.optString("recommendedUrl", ad.url);
        return ad;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * 0 when the server does not give the image size.
     */
    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getCallToActionMessage() {
        return callToActionMessage;
    }

    public void recordImpression() {
        postEvent("impressions");
    }

    /**
     * Records the click and opens the advertised app's page.
     */
    public void trackClick(Context context) {
        // The click is posted before the page opens, so it counts even if no app can handle url
        // and startActivity throws.
        postEvent("clicks");
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the page that says why the app is recommended; not counted as a click.
     */
    public void openRecommendedPage(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(recommendedUrl)));
    }

    /**
     * path is "impressions" or "clicks", appended to serverUrl. The body is {"adId": id,
     * "package": the app's package}, so AdConfig.init must have run.
     */
    private void postEvent(String path) {
        try {
            JSONObject event = new JSONObject();
            event.put("adId", id);
            event.put("package", AdConfig.getInstance().getPackageName());
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), event.toString());
            new HttpRequest(AdConfig.getInstance().getServerUrl() + path, body, true).execute();
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which are never put here.
        }
    }
}
