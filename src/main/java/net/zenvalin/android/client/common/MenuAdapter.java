/*
 * Feeds MenuDialog's item list to its ListView. It reads dialog.items directly on every call, so
 * items added later appear after the next refresh. Each row shows an optional icon and a label.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

class MenuAdapter extends BaseAdapter
{
	final MenuDialog dialog;
	LayoutInflater inflater = null;

	MenuAdapter(MenuDialog dialog)
	{
		super();
		this.dialog = dialog;
		inflater = (LayoutInflater) dialog.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return dialog.items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return dialog.items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids come from each item's own id rather than its position.
		MenuDialogItem item = dialog.items.get(position);
		return item.getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (null == view) {
			view = inflater.inflate(R.layout.sflmenucell, parent, false);
		}

		MenuDialogItem item = dialog.items.get(position);
		ImageView icon = (ImageView) view.findViewById(R.id.sflmenucell_icon);

		// An icon of 0 means none; GONE removes the icon's space so the text shifts left.
		if (0 != item.getIcon()) {
			icon.setBackgroundResource(item.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else
			icon.setVisibility(View.GONE);

		TextView text = (TextView) view.findViewById(R.id.sflmenucell_text);

		// A non-zero label resource wins over the string label.
		if (0 != item.getLabelRes())
			text.setText(item.getLabelRes());
		else
			text.setText(item.getLabel());

		return view;
	}
}
