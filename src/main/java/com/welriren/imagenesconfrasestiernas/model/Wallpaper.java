package com.welriren.imagenesconfrasestiernas.model;

import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * Wallpaper row with its photo, owner credits and view, download and like counters.
 */
@ParseClassName("Wallpaper")
public class Wallpaper extends ParseObject {

    /**
     * Popularity windows, by the age of the wallpapers they rank.
     */
    public enum SortOrder {
        DAILY(1), WEEKLY(7), MONTHLY(30), ALL_TIME(0);

        private final int days;

        SortOrder(int days) {
            this.days = days;
        }
    }

    public static void fetchWallpaper(String id, GetCallback<ParseObject> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Wallpaper");
        query.include("photo");
        query.getInBackground(id, callback);
    }

    /**
     * Most downloaded wallpapers created within the window, 20 per page.
     */
    public static void findTopByDownloads(SortOrder order, int page, FindCallback<Wallpaper> callback) {
        ParseQuery<Wallpaper> query = pageQuery(page);
        if (order.days > 0) {
            query.whereGreaterThanOrEqualTo("createdAt", new Date(System.currentTimeMillis() - order.days * 86400000L));
        }
        query.orderByDescending("downloadsCount");
        query.findInBackground(callback);
    }

    public static void findMostLiked(int page, FindCallback<Wallpaper> callback) {
        ParseQuery<Wallpaper> query = pageQuery(page);
        query.orderByDescending("likesCount");
        query.findInBackground(callback);
    }

    public static void findNewest(int page, FindCallback<Wallpaper> callback) {
        ParseQuery<Wallpaper> query = pageQuery(page);
        query.orderByDescending("createdAt");
        query.findInBackground(callback);
    }

    public static void findByCategory(WallpaperCategory category, int page, FindCallback<Wallpaper> callback) {
        ParseQuery<Wallpaper> query = pageQuery(page);
        query.whereEqualTo("category", category);
        query.orderByDescending("createdAt");
        query.findInBackground(callback);
    }

    private static ParseQuery<Wallpaper> pageQuery(int page) {
        ParseQuery<Wallpaper> query = ParseQuery.getQuery(Wallpaper.class);
        query.whereNotEqualTo("hidden", true);
        query.include("photo");
        query.setSkip(page * 20);
        query.setLimit(20);
        return query;
    }

    public void trackView(FunctionCallback<String> callback) {
        CloudFunctions.reportWallpaperView(getObjectId(), callback);
    }

    public void trackDownload(FunctionCallback<String> callback) {
        CloudFunctions.reportWallpaperDownload(getObjectId(), callback);
    }

    public Photo getPhoto() {
        return (Photo) getParseObject("photo");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getOwnerName() {
        return getString("ownerName");
    }

    public String getOwnerProfile() {
        return getString("ownerProfile");
    }

    public int getViewsCount() {
        return getInt("viewsCount");
    }

    public int getDownloadsCount() {
        return getInt("downloadsCount");
    }

    public int getLikesCount() {
        return getInt("likesCount");
    }
}
