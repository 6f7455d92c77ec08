/*
 * List adapter with one row per PeanutType, in enum order. A price table, filled by
 * DetailsUpdater, decides whether each row's buy button is enabled. A row view keeps its
 * BuyButtonListener as the view tag, so a recycled row reuses that listener and gets the row's
 * product again on each bind.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Hashtable;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.PeanutType;

class ProductListAdapter extends BaseAdapter {
	final SFLProductListActivity activity;

	LayoutInflater inflater = null;
	Resources resources = null;
	/**
	 * Raw table keyed by PeanutType with price strings as values. It is cleared and refilled by
	 * DetailsUpdater and read in getView.
	 */
	Hashtable prices = new Hashtable();

	public ProductListAdapter(SFLProductListActivity act) {
		activity = act;
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = act.getResources();
	}

	public void clearPrices() {
		prices.clear();
	}

	public void setPrice(PeanutType type, String value) {
		// A null type or price is dropped, leaving that row's button disabled.
		if (type != null && value != null) {
			prices.put(type, value);
		}
	}

	@Override
	public int getCount() {
		// The row count does not depend on which prices are known.
		return PeanutType.values().length;
	}

	@Override
	public Object getItem(int position) {
		PeanutType[] pta = PeanutType.values();

		return pta[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BuyButtonListener wv = null;

		PeanutType[] pta = PeanutType.values();
		PeanutType pt = pta[position];
		String temp = null;

		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.sflproductlistcell, parent, false);
		} else {
			// A recycled row carries its listener as the tag.
			wv = (BuyButtonListener) convertView.getTag();
		}

		// A freshly inflated row gets a new listener stored as its tag.
		if (wv == null) {
			wv = new BuyButtonListener(activity);
			convertView.setTag(wv);
		}

		TextView ll = (TextView) convertView
				.findViewById(R.id.sflproductlistcell_desc);
		Button button = (Button) convertView
				.findViewById(R.id.sflproductlistcell_buybtn);

		ll.setText(Html.fromHtml("<font color=\"#252525\">"
				+ resources.getString(pt.getResId()) + "</font>"));
		temp = (String) prices.get(pt);
		// With no price, the button is disabled and shown in a translucent grey, the leading aa
		// being the alpha.
		if (temp == null) {
			button.setEnabled(false);
			button.setTextColor(Color.parseColor("#aa454545"));
		} else {
			// With a price such as "0.99", the row reads as the description followed by " (0.99)"
			// in lighter grey.
			ll.append(Html.fromHtml("<font color=\"#888888\">&nbsp;(" + temp
					+ ")</font>"));
			button.setEnabled(true);
			button.setTextColor(Color.parseColor("#ffffffff"));
			button.setOnClickListener(wv);
		}

		// Set on every bind, so a recycled listener buys this row's product and starts with busy
		// cleared.
		wv.setProduct(pt);

		return convertView;
	}
}
