package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * An edit dialog box that collects the name and description of a device
 */
public class EditDeviceInfoDialog extends Dialog {

  /**
   * Each configured value below reaches the views only in onCreate, so setters called after the
   * dialog is first shown have no visible effect.
   */
  String nameHint = "";
  String descHint = "";
  String title = "";
  String message = "";

  String leftText = null;
  String rightText = null;

  boolean hideLeftButton = false;
  boolean hideRightButton = false;

  String nameText = "";
  String descText = "";

  /**
   * These stay null until onCreate runs, so getName and getDesc throw a NullPointerException if
   * called before the dialog is shown.
   */
  TextView titleView = null;
  TextView messageView = null;
  EditText nameInput = null;
  EditText descInput = null;
  Button leftButton = null;
  Button rightButton = null;

  View.OnClickListener leftListener = null;
  View.OnClickListener rightListener = null;

  /**
   * Bound to the right button whenever no right listener is set, so by default that button just
   * closes the dialog.
   */
  View.OnClickListener defaultRightListener = new EditDeviceInfoDismissListener(this);

  /**
   * Create the device edit dialog
   * @param context The host activity
   *
   */
  public EditDeviceInfoDialog(Context context)  {
    // Translucent theme without a title bar; the dimming is added in onCreate.
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  /**
   * Get the text in the name field
   * @return The value of the text field
   */
  public String getName() {
    return this.nameInput.getText().toString();
  }

  /**
   * If set, this will be called when the left button is pressed
   * @param l A listener that has be registered with notification
   * @return This object
   */
  public EditDeviceInfoDialog setLeftListener(View.OnClickListener l) {
    // Without a left listener, the left button gets no click handler and does nothing.
    this.leftListener = l;
    return this;
  }
  
  /**
   * Set the text to hint at the device name
   * @param hint The text to display 
   * @return This object
   */
  public EditDeviceInfoDialog setNameHint(String hint) {
    // A null hint goes through TextUtil.nonNullOrDefault with an empty-string default, as in the
    // other text setters.
    this.nameHint = TextUtil.nonNullOrDefault( hint, "", false );
    return this;
  }

  /**
   * Get the text in the desc field
   * @return The value of the text field
   */
  public String getDesc() {
    return this.descInput.getText().toString();
  }

  /**
   * Set the text to hint at the device description
   * @param hint The text to display
   * @return This object
   */
  public EditDeviceInfoDialog setDescHint(String hint) {
    this.descHint = TextUtil.nonNullOrDefault( hint, "", false );
    return this;
  }
  
  /**
   * Set the text in the first field
   * @param str The text to display
   * @return This object
   */
  public EditDeviceInfoDialog setNameText(String str) {
    this.nameText = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }
  
  /**
   * Set the text in the second field
   * @param str The text to display
   * @return This object
   */
  public EditDeviceInfoDialog setDescText(String str) {
    this.descText = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }

  /**
   * Set the title of the dialog
   * @param str The text to display
   * @return This object
   */
  public EditDeviceInfoDialog setTitle(String str) {
    this.title = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }

  /**
   * Set the message of the dialog
   * @param str The message to display
   * @return This object
   */
  public EditDeviceInfoDialog setMessage(String str) {
    this.message = TextUtil.nonNullOrDefault( str, "", false );
    return this;
   }

  /**
   * NewApi is suppressed because Display.getSize, added in API 13, is only called behind the
   * SDK_INT check below.
   */
  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fresh LayoutParams replaces the window's attributes, keeping only the dim flag and a
    // half-strength dim.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    lp.dimAmount = 0.5f;
    this.getWindow().setAttributes(lp);

    this.setContentView(R.layout.userdevinfoeditdlg);

    final LinearLayout ml = (LinearLayout)this.findViewById(R.id.userdevinfoeditdlg_mainlayout);

    WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Configuration conf = this.getContext().getResources().getConfiguration();

    // Width is 7/8 of the display height in landscape or of its width in portrait. Older releases
    // use the deprecated getters. Multiplying before the integer divide gives 1080 * 7 / 8 = 945
    // pixels.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
      if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
        ml.setLayoutParams(new LinearLayout.LayoutParams(display.getHeight()*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }else{
        ml.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }
    else{
      final Point ps = new Point();
      display.getSize( ps );
      if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
        ml.setLayoutParams(new LinearLayout.LayoutParams(ps.y*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }else{
        ml.setLayoutParams(new LinearLayout.LayoutParams(ps.x*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }

    // Setup all of the dialog resources
    this.titleView = (TextView)this.findViewById(R.id.userdevinfoeditdlg_title);
    this.titleView.setText(this.title);

    this.messageView = (TextView)this.findViewById(R.id.userdevinfoeditdlg_contents);
    this.messageView.setText(this.message);

    this.nameInput = (EditText)this.findViewById(R.id.userdevinfoeditdlg_nameinput);
    this.descInput = (EditText)this.findViewById(R.id.userdevinfoeditdlg_descinput);

    this.leftButton = (Button)this.findViewById(R.id.userdevinfoeditdlg_btn_left);
    this.rightButton = (Button)this.findViewById(R.id.userdevinfoeditdlg_btn_right);

    this.nameInput.setHint(this.nameHint);
    this.nameInput.setText(this.nameText);

    this.descInput.setHint(this.descHint);
    this.descInput.setText(this.descText);

    if(this.hideLeftButton) {
      this.leftButton.setVisibility(View.GONE);
    }
    if(this.hideRightButton) {
      this.rightButton.setVisibility(View.GONE);
    }

    // A null text keeps the label defined in the layout.
    if(this.leftText!=null) {
      this.leftButton.setText(this.leftText);
    }
    if(this.rightText!=null) {
      this.rightButton.setText(this.rightText);
    }

    if(this.leftListener!=null) {
      this.leftButton.setOnClickListener(this.leftListener);
    }

    if(this.rightListener!=null) {
      this.rightButton.setOnClickListener(this.rightListener);
    } else {
      this.rightButton.setOnClickListener(this.defaultRightListener);
    }
  }
}
