/*
 * Builds a menu by chaining clearItems, addItem, addMenuItem and setTitle, then shows it. onCreate
 * dims the window behind, inflates the layout, and connects the cancel button and the list; the
 * list reads this dialog's items through MenuAdapter. A tap on a row runs that item's callback.
 * The title is written to its view in onStart.
 */
package net.zenvalin.android.client.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.archive.TextUtil;

import java.util.ArrayList;

import net.zenvalin.android.clnt.R;

/**
 * Dialog listing MenuDialogItem entries. A tap invokes the item's callback, and the dialog stays open
 * unless the callback closes it.
 */
public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener
{
	// Data
	ArrayList<MenuDialogItem> items = new ArrayList<MenuDialogItem>();
	/**
	 * Never null, because setTitle replaces null with an empty string.
	 */
	String title = "";

	// Views
	Button cancelButton = null;
	View.OnClickListener cancelListener = new MenuCancelClickListener(this);

	public MenuDialog(Context context)
	{
		super(context, R.style.sfldialog_theme);
	}

	public MenuDialog clearItems()
	{
		items.clear();
		return this;
	}

	/**
	 * This takes id before icon, while the MenuDialogItem constructor takes icon first; the call
	 * maps them across.
	 */
	public MenuDialog addItem(int id, int icon, String label, Object tag, MenuItemCallback callback)
	{
		MenuDialogItem item = new MenuDialogItem(icon, id, label, tag, callback);
		items.add(item);
		return this;
	}

	public MenuDialog setTitle(String title)
	{
		this.title = TextUtil.nonNullOrDefault(title, "", false);
		return this;
	}

	public MenuDialog addMenuItem(MenuDialogItem item)
	{
		if (null != item)
			items.add(item);

		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fresh LayoutParams replaces the window attributes, dimming what lies behind at half
		// strength.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);

		setContentView(R.layout.sflmenudlg);

		cancelButton = (Button) findViewById(R.id.sflmenudlg_cancelbtn);
		cancelButton.setOnClickListener(cancelListener);
		ListView menulist = (ListView) findViewById(R.id.sflmenudlg_menulist);
		menulist.setAdapter(new MenuAdapter(this));
		menulist.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The callback's boolean result is ignored, and the dialog is not dismissed here.
		if (position >= 0 && position < items.size()) {
			MenuDialogItem item = items.get(position);

			if (null != item) {
				item.invoke();
			}
		}
	}

	/**
	 * A title set before each show is applied here; a change made while the dialog is showing
	 * appears only on the next start.
	 */
	@Override
	protected void onStart()
	{
		((TextView) findViewById(R.id.sflmenudlg_title)).setText(title);
	}
}
