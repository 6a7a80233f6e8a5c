/*
 * Builds input filters that drop chars flagged by isInvalidChar, which include surrogate halves
 * such as those that make up many emoji. setMaxLength installs that filter together with a length
 * limit and replaces any filters the EditText had before.
 */
package com.obnovan.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * 限制输入表情
 *
 */
public class EmojiFilter {

    public static void setMaxLength(EditText editText, int maxLength){
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength), createEmojiFilter()});
    }

    public static InputFilter createEmojiFilter(){
        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuffer buffer = new StringBuffer();
                char codePoint;
                for (int i = start; i < end; i++) {
                    codePoint = source.charAt(i);
                    if (!EmojiFilter.isInvalidChar(codePoint)){
                        buffer.append(codePoint);
                    }else{
                        // A flagged char also drops the char right after it; for a surrogate pair,
                        // that is the second half.
                        i++;
                    }
                }
                if (source instanceof Spanned && buffer.length() == end - start) {
                    // Spans are copied back so styled input keeps its styling after filtering;
                    // their ranges fit only when nothing was removed.
                    SpannableString sp = new SpannableString(buffer);
                    TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                    return sp;
                } else {
                    return buffer;
                }
            }
        };
    }

    /**
     * Allowed chars are 0, tab, line feed, carriage return, 0x20 to 0xD7FF and 0xE000 to 0xFFFD. A
     * char never exceeds 0xFFFF, so surrogate halves, 0xFFFE and 0xFFFF are flagged, and the last
     * clause always holds.
     */
    public static boolean isInvalidChar(char codePoint) {
        return (codePoint != 0x0
                && codePoint != 0x9
                && codePoint != 0xA
                && codePoint != 0xD
                && (codePoint < 0x20 || codePoint > 0xD7FF)
                && (codePoint < 0xE000 || codePoint > 0xFFFD)
                && (codePoint < 0x10000 || codePoint > 0x10FFFF));
    }
}
