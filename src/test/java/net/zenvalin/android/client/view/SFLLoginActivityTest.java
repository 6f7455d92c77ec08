package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/**
 * The login form: an empty ID is refused before anything is sent; a known account logs in
 * against the account server stand-in (key, seed, login, client info, broker) and the device
 * list opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SFLLoginActivityTest {

    private StandIns standIns;

    @After
    public void tearDown() throws Exception {
        if (standIns != null) {
            standIns.stop();
        }
        System.clearProperty("zenvalin.acenter.host");
        System.clearProperty("zenvalin.acenter.port");
        // AppPrefs is one instance for the whole run: no cached account is left for later tests.
        AppPrefs.getInstance().setUserId("");
        AppPrefs.getInstance().setPassword("");
    }

    @Test
    public void loginWithEmptyIdShowsInvalidIdAlert() {
        SFLLoginActivity activity = Robolectric.buildActivity(SFLLoginActivity.class).setup().get();

        activity.idEdit.setText("");
        activity.pwEdit.setText("secret1");
        activity.loginButton.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.invalidid_msg), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void loginWithAccountOpensDeviceList() throws Exception {
        standIns = new StandIns().start(0, 0);
        standIns.accounts.addUser("kim", "secret1", "Kim", "Kim's devices");
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(standIns.accountPort));
        // The login hands the account to the app's own file server through its binder.
        Application app = RuntimeEnvironment.getApplication();
        IBinder fileServer = Robolectric.buildService(SFLFileSvrService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SFLFileSvrService.class), fileServer);

        SFLLoginActivity activity = Robolectric.buildActivity(SFLLoginActivity.class).setup().get();
        activity.idEdit.setText("kim");
        activity.pwEdit.setText("secret1");
        activity.loginButton.performClick();

        // The login runs on its own thread and posts its result; the device list opens 200 ms later.
        ShadowActivity shadow = shadowOf(activity);
        boolean opened = false;
        long end = System.currentTimeMillis() + 15000;
        while (!opened && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Intent next;
            while (!opened && (next = shadow.getNextStartedActivity()) != null) {
                opened = SFLUserDevListActivity.class.getName().equals(next.getComponent().getClassName());
            }
        }
        assertTrue(opened);
        assertEquals("kim", AppPrefs.getInstance().getUserId());
    }
}
