/*
 * Turns bracketed emoji codes in text into inline images. One shared instance reads the asset
 * table once into an insertion-ordered map from code to drawable id. getExpressionString loads the
 * table on demand, scans the text with FACE_PATTERN and covers each known code with an ImageSpan.
 * getFaceId and getFaceCodes answer lookups and give the panel its order. Loading and lookups lock
 * the same instance, so the map is never read while it is being filled.
 */
package com.obnovan.mouse.widget.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.obnovan.mouse.R;
import com.obnovan.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换: codes such as [微笑] in text become images. The table comes from the asset file
 * "emoji", one "drawable name,[code]" per line.
 */
public class FaceConversionUtil {

    private static final String TAG = "FaceConversionUtil";
    private static final String FACE_FILE = "emoji";
    /** A bracketed code with no bracket inside, so "[a[微笑]" still finds [微笑]. */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final FaceConversionUtil instance = new FaceConversionUtil();

    /** code → drawable id, in file order (the panel's order) */
    private final Map<String, Integer> faces = new LinkedHashMap<>();
    /**
     * Set only after the whole file was read without an IOException, so a failed read is tried
     * again on the next call. Entries read before the failure stay in the map.
     */
    private boolean loaded;

    private FaceConversionUtil() {
    }

    public static FaceConversionUtil getInstace() {
        return instance;
    }

    /** Loads the emoji table once; later calls return at once. */
    public synchronized void getFileText(Context context) {
        if (loaded) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(FACE_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on every comma, so blank lines and lines with a comma inside the code do
                // not give two parts and are skipped. A repeated code takes the later drawable but
                // keeps its first place in the LinkedHashMap.
                String[] parts = line.trim().split(",");
                if (parts.length != 2) {
                    continue;
                }
                // getIdentifier returns 0 when the app package has no drawable of that name; such
                // lines are logged and left out of the table.
                int id = context.getResources().getIdentifier(parts[0], "drawable", context.getPackageName());
                if (id != 0) {
                    faces.put(parts[1], id);
                } else {
                    Logger.e(TAG, "no drawable for " + line);
                }
            }
            loaded = true;
        } catch (IOException e) {
            Logger.e(TAG, "load " + FACE_FILE + " failed: " + e);
        }
    }

    /** Text with every known code shown as its image; unknown codes stay as text. */
    public SpannableString getExpressionString(Context context, String str) {
        // Loads the table on first use; every later call returns at once on the loaded flag.
        getFileText(context.getApplicationContext());
        SpannableString spannable = new SpannableString(str == null ? "" : str);
        // Every image is drawn as a square of emoji_span_size pixels, whatever the drawable's own
        // size.
        int size = context.getResources().getDimensionPixelSize(R.dimen.emoji_span_size);
        Matcher matcher = FACE_PATTERN.matcher(spannable);
        // Matches never overlap, so "[微笑][微笑]" gets two separate spans. A match that is not in the
        // table is skipped and stays plain text.
        while (matcher.find()) {
            Integer id = getFaceId(matcher.group());
            if (id == null) {
                continue;
            }
            Drawable drawable = context.getResources().getDrawable(id);
            drawable.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                    matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** Drawable id of a code such as [微笑], or null when unknown. */
    synchronized Integer getFaceId(String code) {
        return faces.get(code);
    }

    /** All codes in panel order. */
    synchronized List<String> getFaceCodes() {
        // Returns a new list, so callers can slice it without touching the map.
        return new ArrayList<>(faces.keySet());
    }
}
