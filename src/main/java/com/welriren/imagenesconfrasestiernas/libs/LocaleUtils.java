/*
 * Returns the lowercase part before the first hyphen of the current Parse installation's
 * "localeIdentifier", so "es-MX" gives "es"; if anything throws, for example because the value is
 * missing, it returns "en".
 */
package com.welriren.imagenesconfrasestiernas.libs;

import com.parse.ParseInstallation;

public class LocaleUtils {

    public static String getLanguageCode() {
        String langCode = "en"; // "en" is default

        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            String localId = installation.getString("localeIdentifier");
            String[] parts = localId.split("-");

            langCode = parts[0] != null ? parts[0] : "en";
            langCode = langCode.toLowerCase();

        } catch (Exception e) {}

        return langCode;
    }

}
