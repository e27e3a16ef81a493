package com.welriren.imagenesconfrasestiernas.libs;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Turns the app's small HTML snippets (bold names, links) into styled text for text views.
 */
public class HtmlUtils {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Legacy mode matches the one-argument form, so text looks the same on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * HTML ignores plain line breaks, so they become <br> to survive fromHtml.
     */
    public static String prepareHtml(String text) {
        // The rest of the text is not escaped: "<" or "&" in it are read as markup by fromHtml.
        return text.replace("\n", "<br>");
    }

    /**
     * fromHtml can leave trailing line breaks (after a closing paragraph); they are cut so the
     * text takes only the lines it shows.
     */
    public static CharSequence toDisplayText(Spanned spanned) {
        int end = spanned.length();
        // For example, "Hi\n\n" (length 4) stops at 2 and gives "Hi". All-whitespace text gives an
        // empty sequence, and spans are kept.
        while (end > 0 && Character.isWhitespace(spanned.charAt(end - 1))) {
            end--;
        }
        return spanned.subSequence(0, end);
    }
}
