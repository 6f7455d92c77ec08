package net.zenvalin.android.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathInputDialogTest {

    @Test
    public void typedNameIsPreviewedAndTheRightButtonCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] accepted = new String[1];
        final PathInputDialog dialog = new PathInputDialog(activity);
        dialog.setTitleText("New archive").setBasePath("/sdcard/Docs").setExtension("zip")
                .setLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accepted[0] = dialog.getPath();
                    }
                });
        dialog.show();

        ((EditText) dialog.findViewById(R.id.pathinputdlg_pathinput)).setText("report");
        assertEquals("/sdcard/Docs/report.zip",
                ((TextView) dialog.findViewById(R.id.pathinputdlg_contents)).getText().toString());

        dialog.findViewById(R.id.pathinputdlg_btn_left).performClick();
        assertEquals("report", accepted[0]);

        dialog.findViewById(R.id.pathinputdlg_btn_right).performClick();
        assertFalse(dialog.isShowing());
    }
}
