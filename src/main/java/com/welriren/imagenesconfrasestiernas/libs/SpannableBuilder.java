/*
 * Makes the three-argument append route through appendSpan, which adds the text and spans exactly
 * the new range: length 5 plus "abc" gives a span from 5 to 8.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.text.SpannableStringBuilder;

public class SpannableBuilder extends SpannableStringBuilder {

    @Override
    public SpannableStringBuilder append(CharSequence text, Object what, int flags) {

        return  appendSpan(text, what, flags);
    }

    public SpannableBuilder appendSpan(CharSequence text, Object what, int flags) {

        int before = length();
        // The one-argument append is not overridden, so this does not recurse.
        append(text);
        int after = length();
        setSpan(what, before, after, flags);

        return this;
    }
}
