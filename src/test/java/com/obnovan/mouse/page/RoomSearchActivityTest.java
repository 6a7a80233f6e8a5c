/*
 * Tests room search against the hall that WorldHost opens. For each query it counts the adapter's
 * items and checks the toasts for empty queries and queries with no result.
 */
package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.obnovan.host.AppHost;
import com.obnovan.mouse.R;
import com.obnovan.mouse.fragment.WorldHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomSearchActivityTest {

    private RoomSearchActivity search;

    @Before
    public void setUp() throws Exception {
        // Resetting before opening means each test searches the same freshly opened hall.
        WorldHost.reset();
        // The World tab holds the hall whose answers the search screen shows.
        WorldHost.open("13800000001", "123456");
        search = Robolectric.buildActivity(RoomSearchActivity.class).setup().get();
    }

    /**
     * Types the key, taps search and settles, then runs WorldHost.find with the key before
     * counting. The count comes from the adapter, so rows not yet laid out still count.
     */
    private int search(String key) {
        ((EditText) search.findViewById(R.id.act_room_search_et_search)).setText(key);
        search.findViewById(R.id.act_room_search_iv_search).performClick();
        AppHost.settle();
        WorldHost.find(search, key);
        return ((RecyclerView) search.findViewById(R.id.act_room_search_recycler)).getAdapter().getItemCount();
    }

    @Test
    public void digitsSearchTheIdTextTheNameAndATapEntersTheRoom() {
        // Digits match the ID, giving one room; text matches names, and 家族 gives six. Tapping 快乐家族
        // must start a screen with roomId 80017.
        assertEquals(1, search("80013"));
        assertNotNull(WorldHost.find(search, "橘猫家族"));

        // Every room with 家族 in its name.
        assertEquals(6, search("家族"));
        WorldHost.clickRow(WorldHost.find(search, "快乐家族"));
        assertEquals(80017, WorldHost.nextStarted().getIntExtra("roomId", 0));
    }

    @Test
    public void anEmptyQueryAndNoResultEachSayWhy() {
        // A lone space counts as empty and toasts why; a valid ID in between proves the search
        // still works.
        assertEquals(0, search(" "));
        assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(1, search("80012"));
        assertEquals(0, search("99999"));
        assertEquals("搜索无结果", ShadowToast.getTextOfLatestToast());
        assertEquals(0, search("没有这个家族"));
        assertEquals("搜索无结果", ShadowToast.getTextOfLatestToast());
        // digits beyond an ID's range
        assertEquals(0, search("12345678901"));
        assertEquals("搜索无结果", ShadowToast.getTextOfLatestToast());
    }
}
