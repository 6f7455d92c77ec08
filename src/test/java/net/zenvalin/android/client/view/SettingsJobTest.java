package net.zenvalin.android.client.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import start.RunningApp;

/**
 * The screens the home screen opens for the logged-in user: settings (app lock, language, cleanup,
 * buy data), account settings, the lock screen's passcode, the guide and the urgent message.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends RunningApp {

    private SFLUserDevListActivity home;

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "alice@mail.example");
    }

    @After
    public void clearLock() throws Exception {
        AppPrefs.getInstance().setLockKey("");
    }

    private void logIn() throws Exception {
        home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1000);
    }

    /** Picks a row of the home screen's drawer and returns the screen it opens. */
    private Activity drawer(int title) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.sfluserdevlist_slidemenulist);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (texts(drawer.getAdapter().getView(i, null, drawer)).equals(home.getString(title) + "|")) {
                drawer.performItemClick(null, i, i);
                host.run(300);
                return host.open(Shadows.shadowOf(home).getNextStartedActivity());
            }
        throw new AssertionError("no drawer row " + home.getString(title));
    }

    private SFLSettingActivity settings() throws Exception {
        logIn();
        return (SFLSettingActivity) drawer(R.string.setting);
    }

    private static void keys(Activity lock, String digits) {
        int[] ids = {R.id.sfllock_btn0, R.id.sfllock_btn1, R.id.sfllock_btn2, R.id.sfllock_btn3, R.id.sfllock_btn4,
                R.id.sfllock_btn5, R.id.sfllock_btn6, R.id.sfllock_btn7, R.id.sfllock_btn8, R.id.sfllock_btn9};
        for (char c : digits.toCharArray())
            lock.findViewById(ids[c - '0']).performClick();
    }

    /** The view showing this label (the layout gives some buttons no id). */
    private static android.view.View labelled(android.view.View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = labelled(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void appLockIsSetWithTheKeyEnteredTwice() throws Exception {
        SFLSettingActivity settings = settings();
        settings.findViewById(R.id.sflsetting_applockoncheck).performClick();
        Activity lock = host.open(host.nextScreen(settings, 1000));
        keys(lock, "1234");
        assertEquals(lock.getString(R.string.zenvalin_lock_inputconfirmpasswd), text(lock, R.id.sfllock_msgtext));
        keys(lock, "1243");
        assertEquals(lock.getString(R.string.zenvalin_lock_invalid_inputnewpasswd), text(lock, R.id.sfllock_msgtext));
        assertFalse(AppPrefs.getInstance().hasLockKey());
        keys(lock, "1234");
        keys(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals("1234", AppPrefs.getInstance().getLockKey());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        assertTrue(((CheckedTextView) settings.findViewById(R.id.sflsetting_applockoncheck)).isChecked());
        assertEquals(Button.VISIBLE, settings.findViewById(R.id.sflsetting_modapplockkeybtn).getVisibility());
    }

    @Test
    public void lockScreenAsksThePasscodeAfterAPause() throws Exception {
        logIn();
        AppPrefs.getInstance().setLockKey("2580");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        Thread.sleep(2500);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Intent next = host.nextScreen(home, 500);
        assertEquals(SFLLockActivity.class.getName(), next.getComponent().getClassName());
        Activity lock = host.open(next);
        keys(lock, "1111");
        assertEquals(lock.getString(R.string.zenvalin_lock_invalid_inputpasswd), text(lock, R.id.sfllock_msgtext));
        assertFalse(lock.isFinishing());
        keys(lock, "2580");
        assertTrue(lock.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertNull(host.nextScreen(home, 300));
    }

    @Test
    public void languageIsChangedFromItsDialog() throws Exception {
        SFLSettingActivity settings = settings();
        assertEquals(settings.getString(R.string.modlanguage_msg_f, AppPrefs.getInstance().getLanguageOptions()[0].label),
                text(settings, R.id.sflsetting_modlanguagebtn));
        settings.findViewById(R.id.sflsetting_modlanguagebtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        assertEquals("English", ((TextView) choices.getAdapter().getView(1, null, choices)).getText().toString());
        Shadows.shadowOf(dialog).clickOnItem(1);
        host.run(500);
        assertEquals(java.util.Locale.US, AppPrefs.getInstance().getLocale());
        assertEquals(1, AppPrefs.getInstance().getLocaleIndex());
    }

    @Test
    public void cleanupRemovesTheTemporaryData() throws Exception {
        // storage mounted: the temp folders are this test's own (unmounted, every class shares ./unmounted)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SFLSettingActivity settings = settings();
        host.run(1000); // the screen's first count is shown before the junk comes
        File tmp = AppPrefs.getInstance().getTmpDir(settings);
        File junk = new File(tmp, "junk.bin");
        Files.write(junk.toPath(), new byte[4096]);
        settings.findViewById(R.id.sflsetting_remove_tmp_data).performClick();
        assertEquals(settings.getString(R.string.removetmpdata_confirm_msg), AccountJobTest.alert(host, settings, 500));
        AccountJobTest.press(DialogInterface.BUTTON_POSITIVE);
        host.run(2000);
        assertFalse(junk.exists());
        assertEquals("0", text(settings, R.id.sflsetting_tmp_data));
    }

    @Test
    public void settingsReachTheAccountActions() throws Exception {
        SFLSettingActivity settings = settings();
        settings.findViewById(R.id.sflsetting_moduserinfobtn).performClick();
        host.run(1500);
        assertEquals("alice@mail.example", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.userinfoeditdlg_emailaddrinput)).getText().toString());
        settings.findViewById(R.id.sflsetting_modpasswdbtn).performClick();
        assertEquals(settings.getString(R.string.modpassword), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passwdinputdlg_title)).getText().toString());
        settings.findViewById(R.id.sflsetting_logoutbtn).performClick();
        assertEquals(settings.getString(R.string.logout_confirm_msg), AccountJobTest.alert(host, settings, 500));
        AccountJobTest.press(DialogInterface.BUTTON_NEGATIVE);
        settings.findViewById(R.id.sflsetting_deluserbtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwdinputdlg_passwdinput)).setText("secret1");
        dialog.findViewById(R.id.passwdinputdlg_btn_left).performClick();
        assertEquals(settings.getString(R.string.delusersuccess_msg), AccountJobTest.alert(host, settings, 5000));
        assertNull(servers.accounts.user("alice"));
    }

    @Test
    public void buyDataGetsTheUnpaidAnswer() throws Exception {
        SFLSettingActivity settings = settings();
        settings.findViewById(R.id.sflsetting_relayserver_buy_data).performClick();
        SFLProductListActivity products = (SFLProductListActivity) host.open(host.nextScreen(settings, 1000));
        host.run(1000);
        assertNotNull(products.billingService);
        ListView list = (ListView) products.findViewById(R.id.sflproductlist_list);
        assertTrue(list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.sflproductlistcell_buybtn).performClick();
        host.run(1000);
        // billing answers unpaid: no purchase flow starts
        assertNull(Shadows.shadowOf(products).getLastIntentSenderRequest());
    }

    private Activity account() throws Exception {
        logIn();
        home.findViewById(R.id.userdevlist_profilesetting).performClick();
        Activity account = host.open(host.nextScreen(home, 1000));
        host.run(1500);
        return account;
    }

    @Test
    public void accountSettingsEditInfoAndChangeThePassword() throws Exception {
        Activity account = account();
        assertEquals("alice", text(account, R.id.sfluseraccountsetting_userid));
        account.findViewById(R.id.sfluseraccountsetting_moduserinfobtn).performClick();
        host.run(1500);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("alice@mail.example", ((EditText) info.findViewById(R.id.userinfoeditdlg_emailaddrinput)).getText().toString());
        ((EditText) info.findViewById(R.id.userinfoeditdlg_nameinput)).setText("Alice Kim");
        ((EditText) info.findViewById(R.id.userinfoeditdlg_emailaddrinput)).setText("kim@mail.example");
        info.findViewById(R.id.userinfoeditdlg_btn_left).performClick();
        host.run(2000);
        assertEquals("Alice Kim", servers.accounts.user("alice").name);
        assertEquals("kim@mail.example", servers.accounts.user("alice").group);
        assertEquals("Alice Kim", text(account, R.id.sfluseraccountsetting_username));
        account.findViewById(R.id.sfluseraccountsetting_modpasswdbtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwdinputdlg_passwdinput)).setText("secret9");
        ((EditText) dialog.findViewById(R.id.passwdinputdlg_passwdconfirminput)).setText("secret8");
        dialog.findViewById(R.id.passwdinputdlg_btn_left).performClick();
        assertEquals(account.getString(R.string.password_fail_confirminput_mismatch_msg), AccountJobTest.alert(host, (SFLBaseActivity) account, 500));
        AccountJobTest.press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(R.id.passwdinputdlg_passwdconfirminput)).setText("secret9");
        dialog.findViewById(R.id.passwdinputdlg_btn_left).performClick();
        assertEquals(account.getString(R.string.modpasswdsuccess_msg), AccountJobTest.alert(host, (SFLBaseActivity) account, 5000));
        assertEquals("secret9", servers.accounts.user("alice").password);
    }

    @Test
    public void deleteUserAsksThePassword() throws Exception {
        Activity account = account();
        account.findViewById(R.id.sfluseraccountsetting_deluserbtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwdinputdlg_passwdinput)).setText("secret2");
        dialog.findViewById(R.id.passwdinputdlg_btn_left).performClick();
        assertEquals(account.getString(R.string.invalidpw_msg), AccountJobTest.alert(host, (SFLBaseActivity) account, 500));
        AccountJobTest.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(servers.accounts.user("alice"));
        // the app checks the typed password against the saved one, then logs in with the saved
        // one before it sends deluser: a password changed on another device is refused at the server
        servers.accounts.user("alice").password = "secret3";
        ((EditText) dialog.findViewById(R.id.passwdinputdlg_passwdinput)).setText("secret1");
        dialog.findViewById(R.id.passwdinputdlg_btn_left).performClick();
        assertEquals(account.getString(R.string.invalidpw_msg), AccountJobTest.alert(host, (SFLBaseActivity) account, 5000));
        AccountJobTest.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(servers.accounts.user("alice"));
        servers.accounts.user("alice").password = "secret1";
        dialog.findViewById(R.id.passwdinputdlg_btn_left).performClick();
        assertEquals(account.getString(R.string.delusersuccess_msg), AccountJobTest.alert(host, (SFLBaseActivity) account, 5000));
        assertNull(servers.accounts.user("alice"));
    }

    @Test
    public void profilePhotoFromTheCameraIsUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity account = account();
        account.findViewById(R.id.sfluseraccountsetting_userpic).performClick();
        HomeJobTest.pick((MenuDialog) ShadowDialog.getLatestDialog(), account.getString(R.string.userpic_from_camera));
        ShadowActivity screen = Shadows.shadowOf(account);
        Intent capture = screen.getNextStartedActivityForResult().intent;
        byte[] photo = "a photo from the camera".getBytes("UTF-8");
        Files.write(new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        screen.receiveResult(capture, Activity.RESULT_OK, null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); // the crop
        host.run(3000);
        assertArrayEquals(photo, servers.accounts.user("alice").picture);
        assertArrayEquals(photo, Files.readAllBytes(((SFLBaseActivity) account).getApp().getCacheFile().toPath()));
    }

    @Test
    public void photoOutlivesTheScreensRecreation() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity account = account();
        account.findViewById(R.id.sfluseraccountsetting_userpic).performClick();
        HomeJobTest.pick((MenuDialog) ShadowDialog.getLatestDialog(), account.getString(R.string.userpic_from_camera));
        Intent capture = Shadows.shadowOf(account).getNextStartedActivityForResult().intent;
        byte[] photo = "a photo taken while the screen turned".getBytes("UTF-8");
        Files.write(new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        // the screen turns while the camera has the picture: it is destroyed, and made anew from its saved state
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(account);
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(account, state);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(account);
        SFLUserAccountSettingActivity again = Robolectric.buildActivity(SFLUserAccountSettingActivity.class).setup(state).get();
        again.onActivityResult(0, Activity.RESULT_OK, null);
        ShadowActivity screen = Shadows.shadowOf(again);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); // the crop
        host.run(3000);
        assertArrayEquals(photo, servers.accounts.user("alice").picture);
    }

    @Test
    public void guidePagesThroughAndCloses() throws Exception {
        logIn();
        Activity guide = drawer(R.string.tutorial);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.sflguidance_pager);
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(6, false);
        host.run(200);
        ImageView dot = (ImageView) guide.findViewById(R.id.sflguidance_position6);
        assertEquals(R.drawable.guide_navi_dot_pressed, Shadows.shadowOf(dot.getDrawable()).getCreatedFromResId());
        guide.findViewById(R.id.sflguidance_close).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void urgentMessageShowsUntilDeclined() throws Exception {
        servers.accountServer.urgentMsgId = "notice-7";
        servers.accountServer.urgentMsgUrl = "http://127.0.0.1:1/notice.html";
        logIn();
        Intent next = host.nextScreen(home, 1000);
        assertEquals(SFLUrgentMsgActivity.class.getName(), next.getComponent().getClassName());
        Activity urgent = host.open(next);
        WebView page = (WebView) urgent.findViewById(R.id.sflurgentmsg_msgwebview);
        assertEquals("http://127.0.0.1:1/notice.html", Shadows.shadowOf(page).getLastLoadedUrl());
        ((CheckBox) urgent.findViewById(R.id.sflurgentmsg_nomorecheck)).setChecked(true);
        labelled(urgent.getWindow().getDecorView(), urgent.getString(R.string.close)).performClick();
        assertTrue(urgent.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(urgent);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertNull(host.nextScreen(home, 500));
    }
}
