/*
 * Parse model for wallpaper categories whose names for each language sit in fields named like
 * "locale_<code>". getLocalizedName picks the field for a language by scanning the object's keys;
 * getPage returns visible categories in their set order, 20 at a time, and fetchById loads one
 * category by id. Results go unchanged to the caller's callback.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Set;

@ParseClassName("WallpaperCategory")
public class WallpaperCategory extends ParseObject{


    /**
     * Picks a key that contains "locale" and, once "locale_" is removed, equals the language code
     * ignoring case; for example "locale_ES" matches code "es". Returns null when no key matches.
     */
    public String getLocalizedName(Language language) {
        Set<String> keys = keySet();
        String[] array = keys.toArray(new String[keys.size()]);
        for (String s: array) {

            if ( s.contains("locale") && s.replace("locale_", "").equalsIgnoreCase(language.getCode())) {
                return getString(s);
            }
        }
        return null;
    }

    /**
     * Pages are 0-based with 20 categories each, sorted by the "order" field ascending; rows
     * without a hidden field are kept.
     */
    public static void getPage(int page, final FindCallback<WallpaperCategory> callback) {
        ParseQuery<WallpaperCategory> wallpaperCategoryQuery = ParseQuery.getQuery(WallpaperCategory.class);
        wallpaperCategoryQuery.whereNotEqualTo("hidden", true);
        wallpaperCategoryQuery.setSkip(page*20);
        wallpaperCategoryQuery.setLimit(20);
        wallpaperCategoryQuery.orderByAscending("order");
        wallpaperCategoryQuery.findInBackground(new FindCallback<WallpaperCategory>() {
            @Override
            public void done(List<WallpaperCategory> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    public static void fetchById(String id, final GetCallback<WallpaperCategory> callback) {
        ParseQuery<WallpaperCategory> wallpaperCategoryQuery = ParseQuery.getQuery(WallpaperCategory.class);
        wallpaperCategoryQuery.getInBackground(id, new GetCallback<WallpaperCategory>() {
            @Override
            public void done(WallpaperCategory object, ParseException e) {
                callback.done(object, e);
            }
        });

    }

}
