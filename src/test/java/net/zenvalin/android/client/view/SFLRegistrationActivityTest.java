package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up refuses an ID shorter than three characters before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class SFLRegistrationActivityTest {

    @Test
    public void shortIdShowsMinimumLengthAlert() {
        SFLRegistrationActivity activity =
                Robolectric.buildActivity(SFLRegistrationActivity.class).setup().get();

        activity.nameEdit.setText("Kim");
        activity.emailEdit.setText("kim@mail.example");
        activity.idEdit.setText("ab");
        activity.pwEdit.setText("secret1");
        activity.pwConfirmEdit.setText("secret1");
        activity.registerButton.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.invalidid_minchar_msg),
                shadowOf(dialog).getMessage().toString());
    }
}
