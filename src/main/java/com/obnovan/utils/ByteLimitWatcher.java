/*
 * Keeps an EditText within a byte limit. After each change, onTextChanged measures the whole text,
 * and if it is over maxBytes it replaces the text with the longest prefix that truncateToBytes
 * allows. It then puts the cursor back, clamped to the new length. The other two watcher callbacks
 * do nothing.
 */
package com.obnovan.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class ByteLimitWatcher implements TextWatcher {

    private EditText editText;
    private int maxBytes;

    public ByteLimitWatcher(EditText editText, int maxBytes) {
        this.editText = editText;
        this.maxBytes = maxBytes;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Editable editable = editText.getText();
        int bytes = editable.toString().getBytes().length;
        if (bytes > maxBytes) {
            int selectionEnd = Selection.getSelectionEnd(editable);
            String str = truncateToBytes(editable.toString(), maxBytes);
            // setText runs this watcher again, and that nested call finds the text within the
            // limit, so it stops there.
            editText.setText(str);
            editable = editText.getText();
            int newLen = editable.length();
            // The old cursor position may lie past the end of the shorter text, and setSelection
            // needs a position inside it.
            if (selectionEnd > newLen) {
                selectionEnd = editable.length();
            }
            Selection.setSelection(editable, selectionEnd);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Keeps the longest prefix whose estimated UTF-8 size fits: 1 byte up to 127, 2 up to 2047, 3
     * otherwise, with each surrogate half counted as 3. For example, "ab中" with maxBytes 4 counts
     * 1, 2, then 5, so it stops at 中 and returns "ab". Null input, or input that already fits, is
     * returned as it is.
     */
    public static String truncateToBytes(String originalStr, int maxBytes) {
        try {
            if (originalStr == null || originalStr.getBytes("utf-8").length <= maxBytes) {
                return originalStr;
            }

            char[] chars = originalStr.toCharArray();
            char c;
            int currentBytes = 0;
            int currentIndex = 0;
            for (int pos = 0, length = chars.length; pos < length; pos++) {
                c = chars[pos];
                if (c >= 0 && c <= 127) {
                    currentBytes++;
                }
                else if (c >= 128 && c <= 2047) {
                    currentBytes += 2;
                }
                else {
                    currentBytes += 3;
                }

                if (currentBytes > maxBytes) {
                    break;
                }

                // The index moves only after a char fits, so on break it marks the end of the last
                // char kept.
                currentIndex = pos + 1;
            }
            return String.valueOf(chars, 0, currentIndex);
        }
        catch (UnsupportedEncodingException e) {

        }
        return originalStr;
    }
}
