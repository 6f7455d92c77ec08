package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

/**
 * @class	SearchDismissCancelListener
 * @brief	검색 대화상자 취소 리스너
 */
class SearchDismissCancelListener implements DialogInterface.OnCancelListener {
	final SFLBaseFileSearchResultActivity activity;

	/**
	 * 생성자
	 */
	SearchDismissCancelListener(SFLBaseFileSearchResultActivity activity) {
		this.activity = activity;
	}

	/**
	 * @brief 대화상자 취소 → 진행 중인 요청이 있으면 취소 중 표시
	 * @param dialog 대화상자
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		Resources resources = activity.getResources();
		((SFLBaseFileSearchResultActivity) activity).loading = true;
		// loading is set and the dialog dismissed first. The cancelling dialog reappears only
		// while fetchOn holds and once per operation, because canceled blocks repeats.
		activity.dismissRequestDialog();
		if ((activity.hasActiveOperation() || ((null != activity.fileListLauncher) && activity.fileListLauncher.hasPendingRequest()))
			&& ((SFLBaseFileSearchResultActivity) activity).fetchOn && !activity.canceled) {
			activity.canceled = true;
			// The dialog is shown first and the message set afterwards, the reverse of
			// SearchCancelListener.
			activity.showRequestDialog(-1L);
			activity.setRequestMessage(resources.getString(R.string.canceling));
		}
	}
}
