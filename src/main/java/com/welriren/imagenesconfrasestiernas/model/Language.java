/*
 * Models the Language class. findAll loads every record in the background. chooseForLocale picks
 * one record from such a list for the device language, falling back to the record flagged as
 * default.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.welriren.imagenesconfrasestiernas.libs.LocaleUtils;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("Language")
public class Language extends ParseObject {
    public interface LanguageCallback {
        void done(List<Language> data, ParseException error);
    }

    public static void findAll(final LanguageCallback callback){
        ParseQuery query = ParseQuery.getQuery(Language.class);
        query.findInBackground(new FindCallback<Language>() {
            @Override
            public void done(List<Language> languages, ParseException e) {
                callback.done(languages, e);
            }
        });
    }

    public Language(){
        super();
    }

    public String getCode(){
        return getString("code");
    }

    public String getName(){
        return getString("name");
    }

    public boolean isDefault() {
        return getBoolean("isDefault");
    }

    /**
     * Makes two passes: first an exact match against LocaleUtils.getLanguageCode, then the first
     * record with isDefault set. With codes en and es, en flagged default and a device code of fr,
     * the first pass finds nothing and en is returned; an empty list, or one with no match and no
     * default, gives null.
     */
    public static Language chooseForLocale(List<Language> languages){
        String defaultLang = LocaleUtils.getLanguageCode();

        for(Language language : languages){
            if (language.getCode().equals(defaultLang)){
                return language;
            }
        }

        for(Language language : languages){
            if (language.isDefault()){
                return language;
            }
        }

        return null;
    }

    /**
     * Compares object ids, and a null argument yields false.
     */
    public boolean isSameAs(Language other){
        if (other!=null){
            return other.getObjectId().equals(getObjectId());
        }else{
            return false;
        }
    }
}
