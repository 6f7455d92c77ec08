package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shared alert of every screen reports its buttons to the screen's fetch hooks with the alert
 * mode it was shown with: OK as start + progress, cancel as start + error.
 */
@RunWith(RobolectricTestRunner.class)
public class SFLBaseActivityAlertTest {

    /** A screen that records its fetch hooks. */
    public static class RecordingActivity extends SFLBaseActivity {
        final List<String> calls = new ArrayList<String>();

        @Override
        public BackgroundTask createRequest() {
            return null;
        }

        @Override
        public boolean shouldAutoBind() {
            return false;
        }

        @Override
        protected boolean allowsLockScreen() {
            return false;
        }

        @Override
        public void onStepResult(int pos, int size, DownloadManager curFile) {
        }

        @Override
        public void onStepDone(int pos, int size, DownloadManager curFile) {
        }

        @Override
        public void onStepError(int pos, int size, DownloadManager curFile) {
        }

        @Override
        public void onMessageReceived(String title, String message) {
        }

        @Override
        protected void onFetchStart(int mode) {
            calls.add("start" + mode);
        }

        @Override
        protected void onFetchProgress(int mode) {
            calls.add("progress" + mode);
        }

        @Override
        protected void onFetchError(int mode) {
            calls.add("error" + mode);
        }
    }

    @Test
    public void alertButtonsReportTheirAlertMode() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();

        activity.showAlertFull("title", "message", 7, true, "OK", null, "Cancel");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(first);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The first alert is closed, so a second one with another mode can show.
        activity.showAlertFull("title", "again", 9, true, "OK", null, "Cancel");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(second);
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("[start7, progress7, start9, error9]", activity.calls.toString());
    }
}
