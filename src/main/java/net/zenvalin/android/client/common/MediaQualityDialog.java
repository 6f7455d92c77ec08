/*
 * Shows a dimmed, translucent dialog with a title, an optional message, three quality check boxes
 * and two buttons. Callers set it up through the chained setters and package-visible fields before
 * it is shown, and onCreate copies that state into the views of the sflmediaqualitymultiselectdlg
 * layout. The is...Checked methods read the boxes directly, so they work only after onCreate.
 * LeftButtonListener and RightButtonListener read leftListener and rightListener from this object,
 * call them with 1 or 2, and then dismiss the dialog.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

public class MediaQualityDialog extends Dialog
{
    /**
     * Each field from here through quality is read only in onCreate, so set them before the dialog
     * is first shown. A null button or box text keeps the label the layout already has.
     */
    String title = "";
    String contents = "";
    String leftText = null;
    String rightText = null;
    String lowText = null;
    String mediumText = null;
    String highText = null;
    boolean hideLeft = false;
    boolean hideRight = false;
    boolean hideLow = false;
    boolean hideMedium = false;
    boolean hideHigh = false;
    /**
     * Chooses the one box that starts checked. The default MEDIUM checks only the medium box, and
     * ORIGINAL leaves all three unchecked.
     */
    MediaQuality quality = MediaQuality.MEDIUM;

    TextView titleView = null;
    TextView contentsView = null;
    CheckBox lowBox = null;
    CheckBox mediumBox = null;
    CheckBox highBox = null;
    Button leftButton = null;
    Button rightButton = null;
    /**
     * The button listeners read these when a click happens, so they can be replaced even while the
     * dialog is showing.
     */
    DialogInterface.OnClickListener leftListener = null;
    DialogInterface.OnClickListener rightListener = null;

    public MediaQualityDialog (Context context)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public MediaQualityDialog setRightListener (DialogInterface.OnClickListener val)
    {
        this.rightListener = val;
        return this;
    }

    public MediaQualityDialog setTitle (String val)
    {
        this.title = TextUtil.nonNullOrDefault (val, "", false);
        return this;
    }

    public MediaQualityDialog setHideLow (boolean val)
    {
        this.hideLow = val;
        return this;
    }

    /**
     * Throws NullPointerException if called before onCreate, because lowBox is assigned there.
     */
    public boolean isLowChecked ()
    {
        return this.lowBox.isChecked();
    }

    public MediaQualityDialog setContents (String val)
    {
        this.contents = TextUtil.nonNullOrDefault (val, "", false);
        return this;
    }

    public MediaQualityDialog setHideMedium (boolean val)
    {
        this.hideMedium = val;
        return this;
    }

    public boolean isMediumChecked ()
    {
        return this.mediumBox.isChecked();
    }

    public MediaQualityDialog setHideHigh (boolean val)
    {
        this.hideHigh = val;
        return this;
    }

    public boolean isHighChecked ()
    {
        return this.highBox.isChecked();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fresh LayoutParams replaces the window's attributes; FLAG_DIM_BEHIND with 0.8 darkens
        // whatever is behind the dialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.sflmediaqualitymultiselectdlg);
        
        LinearLayout laymain = (LinearLayout) findViewById(R.id.mediaqualitymultiselectdlg_mainlayout);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Configuration currentConfiguration = getContext().getResources().getConfiguration();

        // Display.getSize is unavailable below API level 13, so getWidth and getHeight are used
        // there; the @SuppressLint annotation covers the newer call.
        if (Build.VERSION.SDK_INT < 13)
        {
        	// The width is 7/8 of the display's height in landscape and 7/8 of its width
        	// otherwise; for example, a 1920x1080 landscape display gives 1080*7/8 = 945 pixels.
        	if (Configuration.ORIENTATION_LANDSCAPE == currentConfiguration.orientation)
        	{
        		laymain.setLayoutParams(new LinearLayout.LayoutParams (display.getHeight() * 7 / 8, ViewGroup.LayoutParams.WRAP_CONTENT));
        	}
        	else
        	{
        		laymain.setLayoutParams(new LinearLayout.LayoutParams (display.getWidth() * 7 / 8, ViewGroup.LayoutParams.WRAP_CONTENT));
        	}
        }
        else
        {
            Point size = new Point ();
            display.getSize(size);
        	if (Configuration.ORIENTATION_LANDSCAPE == currentConfiguration.orientation)
        	{
        		laymain.setLayoutParams(new LinearLayout.LayoutParams (size.y * 7 / 8, ViewGroup.LayoutParams.WRAP_CONTENT));
        	}
        	else
        	{
        		laymain.setLayoutParams(new LinearLayout.LayoutParams (size.x * 7 / 8, ViewGroup.LayoutParams.WRAP_CONTENT));
        	}
        }

        titleView = (TextView) findViewById(R.id.mediaqualitymultiselectdlg_title);
        titleView.setText(title);
        contentsView = (TextView) findViewById(R.id.mediaqualitymultiselectdlg_contents);
        // Empty contents remove the message view from the layout rather than leaving a blank line.
        if (null == this.contents || this.contents.isEmpty())
        {
            contentsView.setVisibility(View.GONE);
        }
        else
        {
            contentsView.setText(this.contents);
        }

        lowBox = (CheckBox) findViewById(R.id.mediaqualitymultiselectdlg_quality_low);
        mediumBox = (CheckBox) findViewById(R.id.mediaqualitymultiselectdlg_quality_medium);
        highBox = (CheckBox) findViewById(R.id.mediaqualitymultiselectdlg_quality_high);
        leftButton = (Button) findViewById(R.id.mediaqualitymultiselectdlg_btn_left);
        rightButton = (Button) findViewById(R.id.mediaqualitymultiselectdlg_btn_right);

        // At most one box starts checked. Nothing here links the boxes, so the user may check
        // several.
        lowBox.setChecked(MediaQuality.LOW == this.quality);
        mediumBox.setChecked(MediaQuality.MEDIUM == this.quality);
        highBox.setChecked(MediaQuality.HIGH == this.quality);

        // Buttons are only ever hidden here, while each box gets an explicit visibility either
        // way.
        if (hideLeft)
        {
            leftButton.setVisibility(View.GONE);
        }
        if (hideRight)
        {
            rightButton.setVisibility(View.GONE);
        }
        lowBox.setVisibility((hideLow)?(View.GONE):(View.VISIBLE));
        mediumBox.setVisibility((hideMedium)?(View.GONE):(View.VISIBLE));
        highBox.setVisibility((hideHigh)?(View.GONE):(View.VISIBLE));

        if (null != leftText)
        {
            leftButton.setText(leftText);
        }
        if (null != rightText)
        {
            rightButton.setText(rightText);
        }
        if (null != this.lowText)
        {
            this.lowBox.setText(this.lowText);
        }
        if (null != this.mediumText)
        {
            this.mediumBox.setText(this.mediumText);
        }
        if (null != this.highText)
        {
            this.highBox.setText(this.highText);
        }
        // The callbacks run before dismiss, so they can still read the is...Checked methods.
        this.leftButton.setOnClickListener(new LeftButtonListener(this));
        this.rightButton.setOnClickListener(new RightButtonListener(this));
    }
}
