/*
 * Reacts only to the box becoming checked; unchecking shows nothing.
 */
package net.zenvalin.android.client.common;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import net.zenvalin.android.clnt.R;

/**
 * Shows a warning when the mobile permission gets checked.
 */
class MobileWarningListener implements CompoundButton.OnCheckedChangeListener {
	final ShareEditDialog owner;

	MobileWarningListener(ShareEditDialog owner) {
		this.owner = owner;
	}

	AlertDialog.Builder builder = null;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// The builder is made on the first check and reused, so each later check shows a new
			// dialog from the same settings; OK has no listener and just closes it.
			if (builder == null) {
				builder = new AlertDialog.Builder(owner.getContext())
						.setTitle(R.string.notify)
						.setMessage(R.string.perm_mobile_warning_msg)
				.setPositiveButton(R.string.ok, null);
			}
			if (builder != null) builder.show();
		}
	}
}
