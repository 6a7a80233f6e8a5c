/*
 * Plays one full avoid-number round in a room through the UI and the community API, with a second
 * signed-in peer as the other player. The round goes: rob the presenter seat, set a number, the
 * peer plays, the showdown names a loser, a dare is picked and voted on, and the penalty is
 * confirmed. Every tap goes through click(), which settles the host after performClick, so server
 * replies are applied before the next assertion. The test then starts a round from the peer's side
 * and ends by finishing the game.
 */
package com.obnovan.mouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityAvoidNumber;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.page.RoomActivity;
import com.obnovan.mouse.page.RoomTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvoidNumberFragmentTest {

    /**
     * Set at the start of the test; find and click read it, so neither may run before that.
     */
    private RoomActivity room;

    private View find(int id) {
        return room.findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        AppHost.settle();
    }

    /**
     * Assumes a TextView; any other view throws ClassCastException.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void aRoundFromRobbingThePresenterSeatToThePenalty() throws Exception {
        RoomTestSupport.signIn();
        room = RoomTestSupport.enter(80012).get();
        RoomTestSupport.Peer peer = new RoomTestSupport.Peer("13800000004", 80012).playAvoidNumber();
        // The peer's avoid value, passed as the first argument of the peer-side play, like and
        // start calls below.
        long jie = peer.avoid;

        // only a speaker may rob the presenter seat
        click(R.id.act_room_tv_game);
        // Opening the game panel alone leaves the rob button disabled; it is enabled only after
        // the speak tap.
        assertFalse(find(R.id.frag_avoid_number_iv_rob_compere).isEnabled());
        click(R.id.act_room_tv_speak);
        assertTrue(find(R.id.frag_avoid_number_iv_rob_compere).isEnabled());
        click(R.id.frag_avoid_number_iv_rob_compere);
        assertEquals(View.VISIBLE, find(R.id.frag_avoid_number_compere_setting_rl_main).getVisibility());

        // an empty number is asked for, not played
        ((EditText) find(R.id.frag_avoid_number_compere_setting_et_number)).setText("");
        click(R.id.frag_avoid_number_compere_setting_iv_begin);
        assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
        ((EditText) find(R.id.frag_avoid_number_compere_setting_et_number)).setText("50");
        click(R.id.frag_avoid_number_compere_setting_iv_begin);
        // The peer's play with 40 answers the presenter's 50; the waiting panel then shows 50 and
        // a people count of 2.
        CommunityAvoidNumber.getInstance().play(jie, 40, 0);
        AppHost.settle();
        assertEquals("50", text(find(R.id.frag_avoid_number_compere_waiting_tv_number)));
        assertEquals("2", text(find(R.id.frag_avoid_number_compere_waiting_tv_people_number)));

        // showdown with the dares of /game/adventure/list: 阿杰 was closest and loses
        click(R.id.frag_avoid_number_compere_waiting_iv_over);
        // The result panel exists only after the server answers the over tap, so find returns null
        // until then.
        AppHost.settleUntil(() -> find(R.id.frag_avoid_number_result_tv_loser_name) != null, 10000);
        assertEquals("阿杰", text(find(R.id.frag_avoid_number_result_tv_loser_name)));
        assertEquals("40", text(find(R.id.frag_avoid_number_result_tv_loser_number)));
        click(R.id.frag_avoid_number_result_tv_confirm);
        RecyclerView dares = (RecyclerView) find(R.id.frag_avoid_number_dare_select_RecyclerView);
        // Four dares come from the server's list. The forced layout gives the RecyclerView child
        // views; without it getChildAt(0) is null.
        assertEquals(4, dares.getAdapter().getItemCount());
        RoomTestSupport.layout(room.getWindow().getDecorView());
        dares.getChildAt(0).performClick();
        AppHost.settle();
        assertFalse(text(find(R.id.frag_avoid_number_dare_punishing_tv_detail)).isEmpty());

        click(R.id.frag_avoid_number_dare_punishing_iv_flower);
        CommunityAvoidNumber.getInstance().like(jie, 0);
        AppHost.settle();
        // After the local flower tap and the peer's like call, the flower and bomb counters each
        // read 1.
        assertEquals("1", text(find(R.id.frag_avoid_number_dare_punishing_tv_flower)));
        assertEquals("1", text(find(R.id.frag_avoid_number_dare_punishing_tv_bomb)));

        // the penalty costs the loser the stake (300 coins), and a new round begins
        click(R.id.frag_avoid_number_dare_punishing_iv_notpass);
        // The confirm dialog's positive button applies the penalty. The rob row showing again
        // marks the round as reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        AppHost.settle();
        assertEquals(0, EngineWorld.account(10004).coin);
        assertEquals(View.VISIBLE, find(R.id.frag_avoid_number_rl_rob_compere).getVisibility());

        // 阿杰 presents the next round: an empty bet is asked for, not sent
        CommunityRoom.getInstance().speakApply(peer.room, 2);
        // The peer asks to speak and starts the round, so the local side now sees the bet panel
        // instead of the presenter panel.
        CommunityAvoidNumber.getInstance().start(jie);
        AppHost.settle();
        // Clears the toast left by the earlier empty-number check; the same text would otherwise
        // pass the next assertion on its own.
        ShadowToast.reset();
        ((EditText) find(R.id.frag_avoid_number_player_bet_et_number)).setText("");
        click(R.id.frag_avoid_number_player_bet_iv_bet);
        assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());

        click(R.id.frag_avoid_number_iv_finish);
        assertEquals(View.GONE, find(R.id.act_room_fl_game).getVisibility());
    }
}
