/*
 * Shows a dimmed, translucent dialog for choosing a MediaQuality, with four radio buttons (low,
 * medium, high, original) and two buttons. Callers configure it through chained setters. onCreate
 * reads the text, visibility and quality fields once to fill the layout, so those setters only
 * take effect before the dialog is first created. After creation, getQuality reads the radios
 * back. The two button listeners call the caller's callbacks with which values 1 and 2 and then
 * dismiss.
 */
package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

public class MediaQualitySelectDialog extends Dialog
{
    String title = "";
    String contents= "";

    String leftText = null;
    String rightText = null;

    String lowText = null;
    String mediumText = null;
    String highText = null;
    boolean hideLeftButton = false;
    boolean hideRightButton = false;
    boolean hideLow = false;
    boolean hideMedium = false;
    boolean hideHigh = false;

    /**
     * Initial selection applied in onCreate. A null value checks no radio, which getQuality then
     * reports as MEDIUM.
     */
    MediaQuality quality = MediaQuality.MEDIUM;

    TextView titleView = null;
    TextView contentsView = null;

    RadioButton lowRadio = null;
    RadioButton mediumRadio = null;
    RadioButton highRadio = null;
    RadioButton originalRadio = null;

    Button leftButton = null;
    Button rightButton  = null;

    DialogInterface.OnClickListener leftListener = null;
    DialogInterface.OnClickListener rightListener  = null;
    CompoundButton.OnCheckedChangeListener originalCheckedListener = null;
    /**
     * Fallback for the original radio whenever no caller listener is set. It pops a help alert on
     * each check.
     */
    CompoundButton.OnCheckedChangeListener originalListener = new OriginalHelpListener(this);

    public MediaQuality getQuality()
    {
        // Checks the radios in the order low, high, original and falls back to MEDIUM, so MEDIUM
        // also covers the case where nothing is checked. Only usable after onCreate, since the
        // radio fields are null until then.
        return isLowChecked() ? MediaQuality.LOW :
                isHighChecked() ? MediaQuality.HIGH :
                        isOriginalChecked() ? MediaQuality.ORIGINAL :
                                MediaQuality.MEDIUM;
    }

    public MediaQualitySelectDialog setRightListener(DialogInterface.OnClickListener rightListener2)
    {
        this.rightListener = rightListener2;
        return this;
    }


    /**
     * Stores the listener and, if the view already exists, installs it at once. Passing null
     * reinstates the help listener, so this works before or after onCreate.
     */
    public MediaQualitySelectDialog setOriginalCheckedListener(CompoundButton.OnCheckedChangeListener originalCheckedListener2)
    {
        originalCheckedListener = originalCheckedListener2;
        if (this.originalRadio != null)
        {
            this.originalRadio.setOnCheckedChangeListener(originalCheckedListener2 != null ? originalCheckedListener2 : originalListener);
        }
        return this;
    }

    public MediaQualitySelectDialog setLowText(String lowText)
    {
        this.lowText = lowText;
        return this;
    }

    /**
     * Read only in onCreate; a later call does not change the checked radio.
     */
    public MediaQualitySelectDialog setQuality(MediaQuality quality)
    {
        this.quality = quality;
        return this;
    }

    public MediaQualitySelectDialog setHideLow(boolean hideLow)
    {
        this.hideLow = hideLow;
        return this;
    }

    public MediaQualitySelectDialog setMediumText(String mediumText)
    {
        this.mediumText = mediumText;
        return this;
    }

    public MediaQualitySelectDialog setHideMedium(boolean hideMedium)
    {
        this.hideMedium = hideMedium;
        return this;
    }

    public boolean isLowChecked()
    {
        return this.lowRadio.isChecked();
    }

    public MediaQualitySelectDialog setHighText(String highText)
    {
        this.highText = highText;
        return this;
    }

    public MediaQualitySelectDialog setHideHigh(boolean hideHigh)
    {
        this.hideHigh = hideHigh;
        return this;
    }

    public boolean isHighChecked()
    {
        return this.highRadio.isChecked();
    }

    public MediaQualitySelectDialog setDialogTitle(String title2)
    {
        this.title = TextUtil.nonNullOrDefault(title2, "", false);
        return this;
    }

    public boolean isOriginalChecked()
    {
        return this.originalRadio.isChecked();
    }

    public MediaQualitySelectDialog setContents(String contents2)
    {
        this.contents = TextUtil.nonNullOrDefault(contents2, "", false);
        return this;
    }

    //-- dialog construction workflow

    public MediaQualitySelectDialog(Context context)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fresh LayoutParams replaces the window's attributes outright, keeping only the dim
        // flag with 80% dimming behind the dialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = .8f;
        getWindow().setAttributes(lp);
        setContentView(R.layout.sflmediaqualityselectdlg);

        LinearLayout llayout = (LinearLayout)findViewById(R.id.mediaqualityselectdlg_mainlayout);

        Display screen = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Configuration c = this.getContext().getResources().getConfiguration();


        // Display.getSize exists only from API 13, so older devices use getWidth/getHeight. In
        // both branches the width is 7/8 of the dimension that is the shorter side for the current
        // orientation, using integer division. A 1080x1920 portrait screen gives 1080 * 7 / 8 =
        // 945 px, and the same screen in landscape (1920x1080) gives the same 945 px from its
        // height.
        if (Build.VERSION.SDK_INT < 13)
        {
            if (Configuration.ORIENTATION_LANDSCAPE == c.orientation)
            {
                llayout.setLayoutParams(new LinearLayout.LayoutParams(screen.getHeight() * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            else
            {
                llayout.setLayoutParams(new LinearLayout.LayoutParams(screen.getWidth() * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        else
        {

            Point primarySize = new Point();
            screen.getSize(primarySize);
            if (Configuration.ORIENTATION_LANDSCAPE == c.orientation)
            {
                llayout.setLayoutParams(new LinearLayout.LayoutParams(primarySize.y * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            else
            {
                llayout.setLayoutParams(new LinearLayout.LayoutParams(primarySize.x * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        titleView = (TextView)findViewById(R.id.mediaqualityselectdlg_title);
        titleView.setText(this.title);

        contentsView = (TextView)findViewById(R.id.mediaqualityselectdlg_contents);
        // An empty text hides the contents view entirely rather than leaving a blank gap. The
        // setter never stores null, but the check also covers that case.
        if (contents == null || (contents.isEmpty() == true))
        {
            contentsView.setVisibility(View.GONE);
        }
        else
        {
            contentsView.setText(this.contents);
        }

        lowRadio = (RadioButton) findViewById(R.id.mediaqualityselectdlg_quality_low);
        mediumRadio = (RadioButton) findViewById(R.id.mediaqualityselectdlg_quality_medium);
        highRadio = (RadioButton) findViewById(R.id.mediaqualityselectdlg_quality_high);
        originalRadio = (RadioButton) findViewById(R.id.mediaqualityselectdlg_quality_original);

        leftButton = (Button)findViewById(R.id.mediaqualityselectdlg_btn_left);
        rightButton = (Button)findViewById(R.id.mediaqualityselectdlg_btn_right);

        // Exactly the radio matching quality is checked, or none if quality is null.
        lowRadio.setChecked(MediaQuality.LOW == quality);
        mediumRadio.setChecked(MediaQuality.MEDIUM == quality);
        highRadio.setChecked(MediaQuality.HIGH == quality);
        originalRadio.setChecked(MediaQuality.ORIGINAL == quality);

        // The listener is attached only after the initial check state is set, so opening the
        // dialog with ORIGINAL preselected does not fire the help alert.
        if (originalCheckedListener != null)
        {
            originalRadio.setOnCheckedChangeListener(originalCheckedListener);
        }
        else
        {
            originalRadio.setOnCheckedChangeListener(originalListener);
        }

        if (hideLeftButton == true)
        {
            leftButton.setVisibility(View.GONE);
        }
        if (hideRightButton == true)
        {
            rightButton.setVisibility(View.GONE);
        }

        // Only these three radios can be hidden; the original radio always stays visible.
        lowRadio.setVisibility(hideLow ?  View.GONE : View.VISIBLE);
        mediumRadio.setVisibility(hideMedium ?  View.GONE : View.VISIBLE);
        highRadio.setVisibility(hideHigh ?  View.GONE : View.VISIBLE);

        // A null text leaves the label from the layout in place.
        if (null != leftText)
        {
            leftButton.setText(leftText);
        }

        if (null != rightText)
        {
            rightButton.setText(rightText);
        }

        if (null != lowText)
        {
            lowRadio.setText(lowText);
        }

        if (null != mediumText)
        {
            mediumRadio.setText(mediumText);
        }

        if (null != highText)
        {
            highRadio.setText(highText);
        }

        // Each click first calls the matching caller listener, if set, and then dismisses.
        leftButton.setOnClickListener(new QualitySelectLeftButtonListener(this));
        rightButton.setOnClickListener(new QualitySelectRightButtonListener(this));
    }
}
