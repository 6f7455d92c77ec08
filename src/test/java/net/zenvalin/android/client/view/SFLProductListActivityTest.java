package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A purchase whose developer payload is not the logged-in user is refused. */
@RunWith(RobolectricTestRunner.class)
public class SFLProductListActivityTest {

    @After
    public void tearDown() {
        // AppPrefs is one instance for the whole run: no account is left for later tests.
        AppPrefs.getInstance().setUserId("");
    }

    @Test
    public void purchaseForAnotherUserIsRefused() {
        AppPrefs.getInstance().setUserId("kim");
        SFLProductListActivity activity =
                Robolectric.buildActivity(SFLProductListActivity.class).setup().get();

        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"relay1\",\"developerPayload\":\"lee\",\"purchaseToken\":\"t\"}");
        data.putExtra("INAPP_DATA_SIGNATURE", "sig");
        activity.onActivityResult(5010, Activity.RESULT_OK, data);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.invalid_product_buy_flow),
                shadowOf(dialog).getMessage().toString());
    }
}
