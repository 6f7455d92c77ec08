package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import net.zenvalin.android.clnt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.RunningApp;

/** Log in from the launcher's login screen against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends RunningApp {

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
    }

    private SFLLoginActivity loginScreen() throws Exception {
        Activity entry = Robolectric.buildActivity(ZenvaLinActivity.class).setup().get();
        Intent next = host.nextScreen(entry, 5000);
        assertNotNull("the launcher opens the login screen", next);
        return (SFLLoginActivity) host.open(next);
    }

    /** Clicks log in and waits for the screen it opens, or null after a few seconds. */
    private Intent logIn(SFLLoginActivity login, String id, String password) throws Exception {
        ((EditText) login.findViewById(R.id.sfllogin_idedit)).setText(id);
        ((EditText) login.findViewById(R.id.sfllogin_pwedit)).setText(password);
        login.findViewById(R.id.sfllogin_loginbtn).performClick();
        return host.nextScreen(login, 5000);
    }

    @Test
    public void rightPasswordOpensTheDeviceList() throws Exception {
        Intent next = logIn(loginScreen(), "alice", "secret1");
        assertNotNull(next);
        assertEquals(SFLUserDevListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertNull(logIn(loginScreen(), "alice", "wrong"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
    }

    @Test
    public void emptyIdGivesItsAlert() throws Exception {
        SFLLoginActivity login = loginScreen();
        assertNull(logIn(login, "", "secret1"));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
