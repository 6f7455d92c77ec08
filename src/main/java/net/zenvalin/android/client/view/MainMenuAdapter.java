/*
 * Supplies the rows of the main menu list. buildItems fills parallel title, description, icon and
 * listener arrays. Up to two conditional entries come first: the server link when the application
 * is offline, and app lock when the device list should be shown. The four fixed entries follow.
 * getView binds each row position to those arrays, and each listener calls back into the activity
 * through this adapter's activity field.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

class MainMenuAdapter extends BaseAdapter
{
    final SFLUserDevListActivity activity;
    /**
     * The four fixed-entry arrays are parallel: index c of each describes the same menu row, so an
     * entry must be added to all four together.
     */
    int[] titleResIds = { R.string.mainmenu_title_explorer,
                          R.string.mainmenu_title_pc2pc,
                          R.string.mainmenu_title_retryonfail,
                          R.string.mainmenu_title_videoonpc };
    int[] descResIds = { R.string.mainmenu_desc_explorer,
                          R.string.mainmenu_desc_pc2pc,
                          R.string.mainmenu_desc_retryonfail,
                          R.string.mainmenu_desc_videoonpc };
    int[] iconResIds = { R.drawable.m_banner_img_explorer,
                          R.drawable.m_banner_img_pctopc,
                          R.drawable.m_banner_img_resend,
                          R.drawable.m_banner_img_movie };
    /**
     * These listeners are built during field initialization, before the constructor assigns
     * activity. They read activity only when clicked.
     */
    View.OnClickListener[] clickListeners = {
        new ExplorerClickListener(this),
        new PC2PCClickListener(this),
        new RetryOnFailClickListener(this),
        new VideoOnPCClickListener(this) };

    View.OnClickListener serverLinkListener = new PCServerDownLinkClickListener(this);
    View.OnClickListener appLockListener = new AppLockSettingClickListener(this);

    /**
     * The arrays hold ten slots. buildItems fills at most six of them: two conditional entries
     * plus four fixed ones.
     */
    String[] titles = new String[10];
    String[] descriptions = new String[10];
    int[] icons = new int[10];
    View.OnClickListener[] itemListeners = new View.OnClickListener[10];
    /**
     * itemCount is the number of filled slots. Positions at or above it render as blank rows.
     */
    int itemCount = 0;

    LayoutInflater inflater = null;
    float density = 0;

    public MainMenuAdapter(SFLUserDevListActivity act)
    {
        super();
        activity = act;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A failure while reading resources or building items is ignored. Because itemCount is
        // assigned only at the end of buildItems, it then stays 0 and the menu is empty.
        try
        {
            density = act.getResources().getDisplayMetrics().density;
            buildItems();
        }
        catch (Exception ex)
        {

        }
    }

    public void buildItems()
    {
        Resources res = activity.getResources();
        if (null == res)
        {
            return;
        }

        // For example, offline with the device list shown puts the server link at 0, app lock at 1
        // and the fixed entries at 2 to 5, so itemCount is 6. With neither condition, the fixed
        // entries take 0 to 3.
        int idx = 0;
        if (activity.getApp().isOffline())
        {
            titles[idx] = TextUtil.nonNullOrDefault(res.getString(R.string.mainmenu_title_pcdownlink), "", false);
            descriptions[idx] = TextUtil.nonNullOrDefault(res.getString(R.string.mainmenu_desc_pcdownlink), "", false);
            icons[idx] = R.drawable.m_banner_img_pc_server_link;
            itemListeners[idx] = serverLinkListener;
            idx++;
        }
        if (activity.getApp().shouldShowDeviceList())
        {
            titles[idx] = TextUtil.nonNullOrDefault(res.getString(R.string.mainmenu_title_applock), "", false);
            descriptions[idx] = TextUtil.nonNullOrDefault(res.getString(R.string.mainmenu_desc_applock), "", false);
            icons[idx] = R.drawable.m_banner_img_lock;
            itemListeners[idx] = appLockListener;
            idx++;
        }
        int c = 0;
        for (; c < titleResIds.length; ++c)
        {
            titles[idx] = TextUtil.nonNullOrDefault(res.getString(titleResIds[c]), "", false);
            descriptions[idx] = TextUtil.nonNullOrDefault(res.getString(descResIds[c]), "", false);
            icons[idx] = iconResIds[c];
            itemListeners[idx] = clickListeners[c];
            idx++;
        }
        // buildItems can be called again after the conditions change. Slots beyond the new count
        // keep their old values but are not shown.
        itemCount = idx;
    }

    @Override
    public int getCount()
    {
        return itemCount;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row view is reused when one is supplied. Otherwise a new cell is inflated
        // without attaching it to the parent.
        if (null == convertView)
        {
            convertView = inflater.inflate(R.layout.sflmainmenulistcell, parent, false);
        }

        if (position >= 0 && itemCount > position)
        {
            ImageView icn = (ImageView) convertView.findViewById(R.id.sflmainmenulistcell_thumbnail);
            icn.setImageResource(icons[position]);

            TextView txt = (TextView) convertView.findViewById(R.id.sflmainmenulistcell_title);
            txt.setText(titles[position]);

            txt = (TextView) convertView.findViewById(R.id.sflmainmenulistcell_desc);
            txt.setText(descriptions[position]);

            convertView.findViewById(R.id.sflmainmenulistcell_mainfrm).
                setOnClickListener(itemListeners[position]);
        }
        else
        {
            // Out-of-range positions blank both texts. The icon and click listener of a recycled
            // view are left as they were.
            ImageView icn = (ImageView) convertView.findViewById(R.id.sflmainmenulistcell_thumbnail);
            TextView txt = (TextView) convertView.findViewById(R.id.sflmainmenulistcell_title);
            txt.setText("");
            txt = (TextView) convertView.findViewById(R.id.sflmainmenulistcell_desc);
            txt.setText("");
        }

        return convertView;
    }

}
