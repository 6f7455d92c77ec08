/*
 * Menu callback that opens a rename dialog for the selected item once checkExternalPermission on
 * the current query path returns false. The full path is given to selectAction.configure, and the
 * same selectAction handles the dialog's left button, so the two share the item being renamed.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.PathInputDialog;

// ###############################################################
// HANDLER: Menu command callback
// ###############################################################
class RenameItemAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;

	RenameItemAction(final SFLLocalFSFileListActivity activity){
		super();

		this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		final Resources res = activity.getResources();

		final FileQuery q = activity.getCurrentQuery();
		// Without a query the menu is closed and true is returned, so the item counts as handled.
		if(null == q){
			// TODO: notify on UI on the failure reason
			activity.dismissItemMenu();
			return true;
		}
		
		// check external permission
		if(!activity.checkExternalPermission(
				q.getPath(),
				(res == null) ? null : res.getString(R.string.noti_external_perm_rename)) ){
			activity.dismissItemMenu();
			
			// show rename dialog for the selected item
			final PathInputDialog dialog = new PathInputDialog(activity);
			activity.selectAction.configure(TextUtil.joinPath(q.getPath(), activity.selectedItem.getName()), dialog);
			dialog.setTitleText(res.getString(R.string.rename)).
			    setBasePath(activity.selectedItem.getName()).
			    setInitialPath(activity.selectedItem.getName()).
			    setLeftClickListener(activity.selectAction).
			    show();
			
			return true;
		}
		else{
			// When the check returns true, the menu is left open and no dialog is shown.
			return true;
		}
	}
}
