/*
 * Drives the app's update flow under Robolectric against the fake backend. A version record, from
 * the server at launch or built by hand with Gson, lands in MouseApplication.updateInfo.
 * UpdateChecker turns that record into an alert prompt, and the prompt's positive button starts a
 * download. The download ends either in an install intent or in an error message on the progress
 * dialog. Because the tests share static state, setUp rebuilds the host and grants storage access
 * before each one. The last test runs a DownloadThread by hand to check that a block resumes from
 * its position.
 */
package com.obnovan.mouse.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.LoginResult;
import com.obnovan.mouse.bean.VersionBean;
import com.obnovan.mouse.page.MainActivity;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.permission.UpdateChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * AppHost.fresh comes first so no state from an earlier test survives. The mounted storage
     * state and the write and read grants let the download write its file without meeting a
     * permission check.
     */
    @Before
    public void setUp() {
        AppHost.fresh();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Signs in and starts MainActivity with a successful login result (result 1, id 10001) in the
     * mLoginResult extra. It then waits for the launch's version check to fill updateInfo, and
     * settles once more so the prompt that check leads to is on screen before returning.
     */
    private static MainActivity startMain() throws Exception {
        AppHost.signIn("13800000001", "123456");
        LoginResult login = new LoginResult();
        login.setResult(1);
        login.setId(10001L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mLoginResult", login);
        // Cleared before launch; a record left by an earlier test would otherwise end the wait
        // below at once, before this launch's check has answered.
        MouseApplication.updateInfo = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.settleUntil(() -> MouseApplication.updateInfo != null, 5000);
        AppHost.settle();
        return main;
    }

    /**
     * Gives back the latest dialog only when it has the alert message view, so it is the update
     * prompt. A progress dialog, or no dialog at all, yields null, which the no-prompt test relies
     * on.
     */
    private static Dialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.findViewById(R.id.dialog_g_alert_tv_message) != null ? dialog : null;
    }

    @Test
    public void anUpdateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // With these arguments the update is optional, so the negative button stays visible;
        // compare setUpdate(2, 2, ...) in the forced test, where it is gone.
        BackendServer.setUpdate(1, 2, "修复了房间的问题");
        final MainActivity main = startMain();
        Dialog dialog = prompt();
        assertEquals("修复了房间的问题", ((TextView) dialog.findViewById(R.id.dialog_g_alert_tv_message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_g_alert_btn_negative).getVisibility());
        dialog.findViewById(R.id.dialog_g_alert_btn_positive).performClick();

        // A one-element array lets the lambda hand out the intent it found. getNextStartedActivity
        // consumes the intent, so it must be kept on the very call that returns it.
        final Intent[] install = new Intent[1];
        AppHost.settleUntil(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null, 30000);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file must be saved as mouse.apk in StorageUtil's download directory and match byte
        // for byte what the server serves under "mouse".
        File apk = new File(StorageUtil.getDownloadDir(), "mouse.apk");
        assertArrayEquals(BackendServer.download("mouse"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aDownloadThatTheServerRefusesSaysSo() throws Exception {
        BackendServer.setUpdate(1, 2, "修复了房间的问题");
        // A null download makes the server refuse the file. The progress dialog then stays open
        // and shows the error text instead of closing.
        BackendServer.setDownload("mouse", null);
        startMain();
        prompt().findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        final Dialog[] progress = new Dialog[1];
        AppHost.settleUntil(() -> {
            progress[0] = ShadowDialog.getLatestDialog();
            // Until the progress dialog replaces the prompt, the latest dialog has no
            // dialog_update_tv_message view. message is then null and the wait keeps polling.
            TextView message = progress[0].findViewById(R.id.dialog_update_tv_message);
            return message != null && "地址无效或服务器无响应".equals(message.getText().toString());
        }, 30000);
        assertTrue(progress[0].isShowing());
    }

    @Test
    public void aForcedUpdateHasNoCancelAndBackDoesNotPass() throws Exception {
        BackendServer.setUpdate(2, 2, "必须更新");
        startMain();
        assertTrue(MouseApplication.updateInfo.force_update);
        Dialog dialog = prompt();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_g_alert_btn_negative).getVisibility());
        // Both the down and the up event of the back key are sent, so any back handling that acts
        // on either one is covered.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noPromptWhenTheAppIsCurrent() throws Exception {
        // No setUpdate here, so the server reports as current the installed version code, and
        // prompt() must find no alert.
        startMain();
        assertEquals(CommonUtils.getVersionCode(RuntimeEnvironment.getApplication()), MouseApplication.updateInfo.getUpdate().getCur());
        assertFalse(MouseApplication.updateInfo.force_update);
        assertNull(prompt());
    }

    @Test
    public void theAutomaticPromptShowsOnceADayButAManualCheckAlways() {
        // The record (min 1, cur 2) is built by hand, so the server plays no part. A plain
        // Activity is enough to host the dialog.
        MouseApplication.updateInfo = CommonUtils.getGson().fromJson(
                "{\"update\":{\"min\":1,\"cur\":2,\"desc\":\"新\",\"url\":\"https://app.appserver.example/download/mouse.apk\"}}",
                VersionBean.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateChecker.showUpdateDialog(activity, false);
        Dialog first = prompt();
        first.dismiss();
        // The second automatic call adds no dialog: the latest is still the first one, now
        // dismissed. The manual call with true always builds a new one.
        UpdateChecker.showUpdateDialog(activity, false);
        assertTrue(prompt() == first);
        UpdateChecker.showUpdateDialog(activity, true);
        assertTrue(prompt() != first && prompt().isShowing());
    }

    /**
     * Sets updateInfo to an offer whose url ends in file + ".apk" and returns a fresh plain
     * activity. A caller that drops the result uses it only to swap the offer.
     */
    private static Activity offer(String file) {
        MouseApplication.updateInfo = CommonUtils.getGson().fromJson("{\"update\":{\"min\":1,\"cur\":2,\"desc\":\"新\","
                + "\"url\":\"https://app.appserver.example/download/" + file + ".apk\"}}", VersionBean.class);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aFailedDownloadLeftQueuedDoesNotHoldUpTheNextOne() throws Exception {
        // The server has nothing under "gone", so the first download fails. Cancelling its
        // progress dialog leaves that job behind, and the second download must still reach the
        // installer.
        Activity activity = offer("gone");
        UpdateChecker.showUpdateDialog(activity, true);
        prompt().findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.settleUntil(() -> "地址无效或服务器无响应".equals(
                ((TextView) progress.findViewById(R.id.dialog_update_tv_message)).getText().toString()), 30000);
        progress.cancel();
        AppHost.settle();
        // Registers mouse2 with the same bytes as mouse, so the second offer has a file to fetch.
        BackendServer.setDownload("mouse2", BackendServer.download("mouse"));
        offer("mouse2");
        UpdateChecker.showUpdateDialog(activity, true);
        prompt().findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        // The dialogs were shown on this activity, so the install intent is read from its shadow.
        AppHost.settleUntil(() -> shadowOf(activity).getNextStartedActivity() != null, 30000);
        assertTrue(new File(StorageUtil.getDownloadDir(), "mouse2.apk").exists());
    }

    @Test
    public void cancelStopsTheDownloadOfTheLatestCheck() {
        // The same url is offered twice. The first prompt is refused; the second is accepted and
        // its progress button is pressed. After settling, no job in DownloadJobManager may still
        // hold that url.
        Activity activity = offer("mouse3");
        UpdateChecker.showUpdateDialog(activity, true);
        prompt().findViewById(R.id.dialog_g_alert_btn_negative).performClick();
        UpdateChecker.showUpdateDialog(activity, true);
        prompt().findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_btn).performClick();
        AppHost.settle();
        for (DownloadTask job : DownloadJobManager.getInstance().getJobs()) {
            assertFalse(job.getUrl().endsWith("mouse3.apk"));
        }
    }

    @Test
    public void aBlockResumesFromItsRecordedPositionWithARange() throws Exception {
        BackendServer.start();
        byte[] data = BackendServer.download("mouse");
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), "1",
                "https://app.appserver.example/download/mouse.apk", dir, null, 1, 0, true);
        DownloadThread thread = new DownloadThread(task, new URL("https://app.appserver.example/download/mouse.apk"),
                dir, "part.apk", data.length, 1000, 1);
        // run() is called on the test thread, so the whole transfer is over when it returns; there
        // is no thread to wait for.
        thread.run();
        assertTrue(thread.isFinished());
        assertEquals(data.length, thread.getPosition());
        byte[] got = new byte[data.length];
        RandomAccessFile file = new RandomAccessFile(new File(dir, "part.apk"), "r");
        file.readFully(got);
        file.close();
        // The thread was given 1000, so it writes only from byte 1000 to the end. The first 1000
        // bytes of the new file stay zero, and the rest must equal the server's data from that
        // point on.
        assertArrayEquals(new byte[1000], Arrays.copyOfRange(got, 0, 1000));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), Arrays.copyOfRange(got, 1000, data.length));
    }
}
