package net.zenvalin.android.client.view;

import android.view.View;

/**
 * @class	SearchStopClickListener
 * @brief	검색 결과 화면의 클릭 리스너
 */
class SearchStopClickListener implements View.OnClickListener {
	final SFLBaseFileSearchResultActivity activity;

	/**
	 * 생성자
	 */
	SearchStopClickListener(SFLBaseFileSearchResultActivity activity) {
		this.activity = activity;
	}

	/**
	 * @brief 클릭 → stopRequest
	 * @param view 클릭된 뷰
	 */
	@Override
	public void onClick(View view) {
		// Cancels the activity's running request whichever view was clicked; view is unused.
		activity.cancelPendingRequest();
	}
}
