package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obnovan.mouse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    @Test
    public void theHintNamesTheUserAndSendReturnsTheText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("commentToUser", "大橘猫");
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        EditText input = (EditText) comment.findViewById(R.id.et_comment_room);
        assertEquals("回复: 大橘猫", input.getHint().toString());

        // Blank text sends nothing.
        input.setText("   ");
        comment.findViewById(R.id.comment_iv_send).performClick();
        assertFalse(comment.isFinishing());

        input.setText(" 说得好 ");
        comment.findViewById(R.id.comment_iv_send).performClick();
        assertTrue(comment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        assertEquals("说得好", shadowOf(comment).getResultIntent().getStringExtra("commentContent"));

        CommentActivity plain = Robolectric.buildActivity(CommentActivity.class).setup().get();
        assertEquals("我也说一句...", ((EditText) plain.findViewById(R.id.et_comment_room)).getHint().toString());
        plain.findViewById(R.id.faceRelativeLayout_comment).performClick();
        assertTrue(plain.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());
    }
}
