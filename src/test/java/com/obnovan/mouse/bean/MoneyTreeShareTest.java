/*
 * Checks that MoneyTreeShare keeps one ActiveAndroid row per user id. exist matches on the user
 * alone, and a second update for user 7 reuses the first row's id and overwrites time and count.
 */
package com.obnovan.mouse.bean;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MoneyTreeShareTest {

    @Test
    public void updateSavesOneRowPerUserAndOverwritesIt() {
        MoneyTreeShare first = new MoneyTreeShare(7, 1000, 1);
        assertFalse(first.exist());
        first.update();
        assertTrue(new MoneyTreeShare(7, 0, 0).exist());
        assertFalse(new MoneyTreeShare(8, 0, 0).exist());

        MoneyTreeShare second = new MoneyTreeShare(7, 2000, 3).update();
        assertEquals(first.getId(), second.getId());
        // Querying the table directly confirms that no second row was added for user 7.
        List<MoneyTreeShare> rows = new Select().from(MoneyTreeShare.class).where("userId = ? ", 7L).execute();
        assertEquals(1, rows.size());
        assertEquals(2000, rows.get(0).time);
        assertEquals(3, rows.get(0).count);
    }
}
