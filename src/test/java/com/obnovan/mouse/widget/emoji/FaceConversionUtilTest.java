/*
 * Runs getExpressionString on text that mixes a known code, an unknown one, and a known code
 * inside extra brackets. It checks that the string is unchanged while ImageSpans cover only the
 * known codes, and that null input gives an empty result. A plain Application is configured so the
 * app's own application class is not started.
 */
package com.obnovan.mouse.widget.emoji;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceConversionUtilTest {

    @Test
    public void knownCodesBecomeImagesUnknownStayText() {
        // [微笑] at 1-5, [不存在] unknown, [[色]] holds [色] at 12-15
        String text = "a[微笑]b[不存在][[色]]";
        SpannableString s = FaceConversionUtil.getInstace()
                .getExpressionString(RuntimeEnvironment.getApplication(), text);
        // Images are laid over the codes as spans, so the characters themselves stay the same.
        assertEquals(text, s.toString());
        // A TreeSet sorts the ranges, so the check does not depend on the order getSpans returns.
        Set<String> ranges = new TreeSet<>();
        for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
            ranges.add(s.getSpanStart(span) + "-" + s.getSpanEnd(span));
        }
        assertEquals("[1-5, 12-15]", ranges.toString());

        SpannableString none = FaceConversionUtil.getInstace()
                .getExpressionString(RuntimeEnvironment.getApplication(), null);
        // Null input gives an empty SpannableString instead of an exception.
        assertEquals(0, none.length());
    }
}
