package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import start.AppHost;
import start.RunningApp;
import standin.Accounts;

/** Sign up, find id and request password from the login screen against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends RunningApp {

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "alice@mail.example");
    }

    /** The launcher's login screen, then the screen its button opens. */
    private Activity fromLogin(int button) throws Exception {
        Activity login = host.open(host.nextScreen(Robolectric.buildActivity(ZenvaLinActivity.class).setup().get(), 5000));
        login.findViewById(button).performClick();
        return host.open(host.nextScreen(login, 2000));
    }

    /**
     * The message of the screen's alert showing within ms milliseconds, or null. Android prepares a
     * managed dialog (onPrepareDialog) on every showDialog, Robolectric only on its first, so this
     * prepares the alert as Android would have before reading it.
     */
    static String alert(AppHost host, SFLBaseActivity screen, long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                screen.onPrepareDialog(org.robolectric.Shadows.shadowOf(screen).getLastShownDialogId(), d);
                return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            }
            host.run(100);
        }
        return null;
    }

    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void signUpChecksItsFieldsThenRegisters() throws Exception {
        Activity reg = fromLogin(R.id.sfllogin_registrationbtn);
        type(reg, R.id.sflregistration_nameedit, "Kim");
        type(reg, R.id.sflregistration_emailedit, "kim@mail.example");
        type(reg, R.id.sflregistration_idedit, "kim");
        type(reg, R.id.sflregistration_pwedit, "secret1");
        type(reg, R.id.sflregistration_pwconfirmedit, "secret2");
        reg.findViewById(R.id.sflregistration_registrationbtn).performClick();
        assertEquals(reg.getString(R.string.pwconfirm_fail_msg), alert(host, (SFLBaseActivity) reg, 1000));
        press(DialogInterface.BUTTON_POSITIVE);
        type(reg, R.id.sflregistration_pwconfirmedit, "secret1");
        ((CheckBox) reg.findViewById(R.id.sflregistration_sfilelinktermscheck)).setChecked(true);
        reg.findViewById(R.id.sflregistration_registrationbtn).performClick();
        assertEquals(reg.getString(R.string.registration_success_msg), alert(host, (SFLBaseActivity) reg, 5000));
        Accounts.User kim = servers.accounts.user("kim");
        assertNotNull(kim);
        assertEquals("secret1", kim.password);
        assertEquals("Kim", kim.name);
        assertEquals("kim@mail.example", kim.group);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent next = host.nextScreen(reg, 1000);
        assertEquals(SFLLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void findIdThenRequestPassword() throws Exception {
        Activity req = fromLogin(R.id.sfllogin_passfindbtn);
        type(req, R.id.sflrequestpw_idedit, "alice");
        req.findViewById(R.id.sflrequestpw_loginidbtn).performClick();
        assertNull(alert(host, (SFLBaseActivity) req, 3000));
        assertTrue(((TextView) req.findViewById(R.id.sflrequestpw_email)).getText().toString().contains("alice@mail.example"));
        type(req, R.id.sflrequestpw_emailedit, "bob@mail.example");
        // the user can tap the request button only while it is enabled
        assertTrue(req.findViewById(R.id.sflrequestpw_reqpwbtn).isEnabled());
        req.findViewById(R.id.sflrequestpw_reqpwbtn).performClick();
        assertEquals(req.getString(R.string.invalidemail_msg), alert(host, (SFLBaseActivity) req, 5000));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, servers.accounts.messagesFor("alice").size());
        type(req, R.id.sflrequestpw_emailedit, "alice@mail.example");
        assertTrue(req.findViewById(R.id.sflrequestpw_reqpwbtn).isEnabled());
        req.findViewById(R.id.sflrequestpw_reqpwbtn).performClick();
        assertEquals(req.getString(R.string.requestpw_success_msg), alert(host, (SFLBaseActivity) req, 5000));
        assertEquals(1, servers.accounts.messagesFor("alice").size());
    }
}
