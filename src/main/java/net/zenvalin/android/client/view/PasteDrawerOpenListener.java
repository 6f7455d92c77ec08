/*
 * Fills the paste drawer when it opens, using the FileOperation held by TaskHolder. A named
 * operation hides the first title and shows the selected-files heading. It then either lists its
 * items or, when it follows links, starts a DeviceListThread behind a request dialog. Otherwise,
 * an operation whose items are non-empty, or that follows links, gets titles chosen by
 * isFollowLinks and has its items listed. With no operation, the titles and adapter stay as they
 * were.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.List;

import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.TaskHolder;

import net.zenvalin.android.clnt.R;

class PasteDrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener
{
	final SFLBaseExplorerActivity activity;
	
	PasteDrawerOpenListener(final SFLBaseExplorerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onDrawerOpened() 
	{
		View view = activity.pasteDescDrawer.findViewById(R.id.sflfilelist_pastedescviewcontent);
		FileOperation ref = TaskHolder.getInstance().getTask();
		
		List items = null;
		if(ref != null && ref.getName() != null && !ref.getName().isEmpty())
		{
			Resources res = activity.getResources();
			
			TextView tv1 = (TextView)activity.pasteDescDrawer.
				findViewById(R.id.sflfilelist_pastefilelisttitle);
			TextView tv2 = (TextView)activity.pasteDescDrawer.
				findViewById(R.id.sflfilelist_pastefilelisttitle1);

			ref.getDescription();
			tv1.setVisibility(View.GONE);
			
			tv2.setText(res.getString(R.string.paste_selected_filelist));
			tv2.setVisibility(View.VISIBLE);

			
			if(!ref.isFollowLinks())
			{
				items = ref.getItems();
				activity.pasteFileAdapter.setList(items);
				activity.pasteFileAdapter.notifyDataSetChanged();
			}
			else
			{
				DeviceListThread lstThd = new DeviceListThread(this);
				activity.showRequestDialog(180000L);
				// setDaemon must be called before start, because Thread rejects it afterwards; a
				// daemon thread does not keep the JVM from exiting.
				lstThd.setDaemon(true);
				lstThd.start();
			}
		}
		else if(null != ref)
		{
			items = ref.getItems();
			// A null item list skips this block. An empty list is shown only when the operation
			// follows links.
			if(null != items &&
				(ref.isFollowLinks() || items.size() > 0))
			{
				Resources res = activity.getResources();
				
				TextView tv1 = (TextView)activity.pasteDescDrawer.
						findViewById(R.id.sflfilelist_pastefilelisttitle);
				TextView tv2 = (TextView)activity.pasteDescDrawer.
						findViewById(R.id.sflfilelist_pastefilelisttitle1);

				String desp = ref.getDescription();
				// An empty description hides and clears the first title instead of formatting it
				// with an empty argument.
				if(!desp.isEmpty())
				{
					tv1.setText(
						ref.isFollowLinks()?
							res.getString(R.string.paste_allfilelist_title_f, desp) :
							res.getString(R.string.paste_filelist_title_f, desp));
					tv1.setVisibility(View.VISIBLE);
				}
				else
				{
					tv1.setText("");
					tv1.setVisibility(View.GONE);
				}
				
				// For example, an operation that follows links with three items gets the
				// non-selected heading; with no items the second title is hidden.
				if(items.size() > 0)
				{
					tv2.setText(ref.isFollowLinks()?
							res.getString(R.string.paste_nonselected_filelist) : 
							res.getString(R.string.paste_selected_filelist));
					tv2.setVisibility(View.VISIBLE);
				}
				else
				{
					tv2.setText("");
					tv2.setVisibility(View.GONE);
				}
				
				activity.pasteFileAdapter.setList(items);
				activity.pasteFileAdapter.notifyDataSetChanged();
			}
		}

		if(null != items && items.size() > 0)
		{
			view.setBackgroundColor(Color.parseColor("#BF000000"));
		}
		else
			view.setBackgroundColor(Color.parseColor("#BF000000"));

	}

}
