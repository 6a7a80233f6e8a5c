/*
 * Pins the utils helpers under Robolectric: relative-time wording, byte and length limits on a
 * real EditText, the age precondition, typed SharedPreferences round trips and star signs from
 * birthday strings. The tests compare only return values or the text left in the EditText, so each
 * expected Chinese string is part of the rule being pinned.
 */
package com.obnovan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void relativeTimes() {
        // These are epoch seconds. formatRelativeTime takes seconds, while formatDate below gets
        // the same instant multiplied by 1000.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("刚刚", DateUtils.formatRelativeTime(now - 30));
        assertEquals("5分钟前", DateUtils.formatRelativeTime(now - 300));
        assertEquals("2小时前", DateUtils.formatRelativeTime(now - 7200));
        // 100000 s is about 27.8 hours back and reads as yesterday. 200000 s, about 55.6 hours,
        // falls back to the plain date.
        assertEquals("昨天", DateUtils.formatRelativeTime(now - 100000));
        assertEquals(DateUtils.formatDate((now - 200000) * 1000), DateUtils.formatRelativeTime(now - 200000));
    }

    @Test
    public void inputLimits() {
        // At three bytes per CJK character, as in UTF-8, a and b take one byte each and 中 takes
        // three, so 5 bytes stop before 文. The watcher below keeps 一二 (6 bytes) of 一二三.
        assertEquals("ab中", ByteLimitWatcher.truncateToBytes("ab中文", 5));
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new ByteLimitWatcher(edit, 6));
        edit.setText("一二三");
        assertEquals("一二", edit.getText().toString());

        EmojiFilter.setMaxLength(edit, 4);
        // The emoji is a surrogate pair of two chars, so a 4-char cut keeps a, the pair and b;
        // removing the pair leaves ab.
        edit.setText("a\uD83D\uDE00bcdef");
        // The length limit cuts first, then the emoji goes.
        assertEquals("ab", edit.getText().toString());
        SpannableString styled = new SpannableString("a\uD83D\uDE00b");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, styled.length(), 0);
        edit.setText(styled);
        assertEquals("ab", edit.getText().toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anAgeNeedsABirthDateBeforeToday() {
        // A birth date one day (86400000 ms) after now must throw.
        DateUtils.getAge(new Date(System.currentTimeMillis() + 86400000L));
    }

    @Test
    public void preferencesKeepTheirTypes() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.putPreference(app, "user_id", 10001L);
        SharedPrefsUtil.putPreference(app, "isFirstOpenApp", false);
        SharedPrefsUtil.putPreference(app, "avoidnumber_player_number", 42);
        SharedPrefsUtil.putPreference(app, "user_token", "tk");
        assertEquals(10001L, (long) (Long) SharedPrefsUtil.getPreference(app, "user_id", 0L));
        assertEquals(false, SharedPrefsUtil.getPreference(app, "isFirstOpenApp", true));
        assertEquals(42, SharedPrefsUtil.getPreference(app, "avoidnumber_player_number", -1));
        assertEquals("tk", SharedPrefsUtil.getPreference(app, "user_token", ""));
        SharedPrefsUtil.clearPreferences(app);
        assertEquals("", SharedPrefsUtil.getPreference(app, "user_token", ""));
    }

    @Test
    public void constellationOfBirthday() {
        assertEquals("白羊座", ConstellationUtils.getConstellation("1990-4-1"));
        assertEquals("金牛座", ConstellationUtils.getConstellation("1990-04-20"));
        assertEquals("摩羯座", ConstellationUtils.getConstellation("1990-12-25"));
        // The sign spans the year end, so 25 December and 19 January both map to it. 1990-4-1
        // shows that months and days need no leading zero.
        assertEquals("摩羯座", ConstellationUtils.getConstellation("1990-01-19"));
        // A string that is not a date gives an empty result, not an exception.
        assertTrue(ConstellationUtils.getConstellation("年--月--日").isEmpty());
    }
}
