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
 * A dialog box with a title, a message, a single text input and two buttons
 */
public class CommonInputDialog extends Dialog {

  /**
   * Values set here reach the views only in onCreate, so setters called after creation do not
   * change a shown dialog.
   */
  String inputHint = "";
  String title = "";
  String message = "";

  String leftText = null;
  String rightText = null;

  boolean hideLeftButton = false;
  boolean hideRightButton = false;
  boolean hideInput = false;
  boolean unusedFlag = false;

  String inputText = "";

  /**
   * Null until onCreate, so getInput throws a NullPointerException if called before the dialog is
   * shown.
   */
  TextView titleView = null;
  TextView messageView = null;
  EditText inputView = null;
  Button leftButton = null;
  Button rightButton = null;

  View.OnClickListener leftListener = null;
  View.OnClickListener rightListener = null;

  /**
   * Used when no right listener is set, so the right button dismisses the dialog by default.
   */
  View.OnClickListener defaultListener = new CommonInputDismissListener(this);

  /**
   * Create the input dialog
   * @param context The host activity
   *
   */
  public CommonInputDialog(Context context)  {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  /**
   * Get the text in the input field
   * @return The value of the text field
   */
  public String getInput() {
    // Still returns the field's text when the input is hidden.
    return this.inputView.getText().toString();
  }

  /**
   * If set, this will be called when the left button is pressed
   * @param l A listener that has be registered with notification
   * @return This object
   */
  public CommonInputDialog setLeftListener(View.OnClickListener l) {
    // A null listener leaves the left button without a click handler.
    this.leftListener = l;
    return this;
  }
  
  /**
   * Set the text to hint at in the input field
   * @param hint The text to display
   * @return This object
   */
  public CommonInputDialog setInputHint(String hint) {
    this.inputHint = TextUtil.nonNullOrDefault( hint, "", false );
    return this;
  }

  /**
   * Set if the input field is visible or not
   * @param hide True if the field is hidden
   * @return This object
   */
  public CommonInputDialog setInputHidden(boolean hide) {
    // Hiding uses View.GONE, so the field takes no layout space, yet its hint and text are still
    // applied.
    this.hideInput = hide;
    return this;
  }

  /**
   * Set the listener to call when the right button is pressed
   * @param listener The retained listener
   * @return This object
   */
  public CommonInputDialog setRightListener(View.OnClickListener listener) {
    // Null restores the default dismiss behavior.
    this.rightListener = listener;
    return this;
  }

  /**
   * Set the text in the input field
   * @param str The text to display
   * @return This object
   */
  public CommonInputDialog setInputText(String str) {
    // Null strings become the empty default passed to TextUtil.nonNullOrDefault, as in the other
    // text setters.
    this.inputText = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }

  /**
   * Set the title of the dialog
   * @param str The text to display
   * @return This object
   */
  public CommonInputDialog setTitle(String str) {
    this.title = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }

  /**
   * Set the message of the dialog
   * @param str The text to display
   * @return This object
   */
  public CommonInputDialog setMessage(String str) {
    this.message = TextUtil.nonNullOrDefault( str, "", false );
    return this;
   }

  /**
   * Set the text for the button
   * @param s The text to display
   * @return This object
   */
  public CommonInputDialog setLeftText(String s) {
    // Unlike the other text setters, null is kept here and means the layout's own label stays.
    this.leftText = s;
    return this;
  }

  /**
   * Set the text for the button
   * @param s The text to display
   * @return This object
   */
  public CommonInputDialog setRightText(String s) {
    this.rightText = s;
    return this;
  }

  /**
   * NewApi is suppressed since getSize, introduced in API 13, is reached only past the SDK_INT
   * check.
   */
  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A new LayoutParams replaces all window attributes with just the dim flag and a 0.8 dim
    // amount.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    lp.dimAmount = 0.8f;
    this.getWindow().setAttributes(lp);

    this.setContentView(R.layout.commoninputdlg);

    final LinearLayout ml = (LinearLayout)this.findViewById(R.id.commoninputdlg_mainlayout);

    WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Configuration conf = this.getContext().getResources().getConfiguration();

    // Width is 7/8 of the height in landscape or of the width in portrait, multiplied before the
    // integer divide: 800 * 7 / 8 = 700 pixels.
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
    this.titleView = (TextView)this.findViewById(R.id.commoninputdlg_title);
    this.titleView.setText(this.title);

    this.messageView = (TextView)this.findViewById(R.id.commoninputdlg_contents);
    this.messageView.setText(this.message);

    this.inputView = (EditText)this.findViewById(R.id.commoninputdlg_input);

    this.leftButton = (Button)this.findViewById(R.id.commoninputdlg_btn_left);
    this.rightButton = (Button)this.findViewById(R.id.commoninputdlg_btn_right);

    this.inputView.setHint(this.inputHint);
    this.inputView.setText(this.inputText);

    if(this.hideInput) {
      this.inputView.setVisibility(View.GONE);
    }

    if(this.hideLeftButton) {
      this.leftButton.setVisibility(View.GONE);
    }
    if(this.hideRightButton) {
      this.rightButton.setVisibility(View.GONE);
    }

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
      this.rightButton.setOnClickListener(this.defaultListener);
    }
  }
}
