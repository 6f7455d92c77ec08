package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.FileQuery;

/**
 * @class	ReloadClickListener
 * @brief	저장된 쿼리로 목록을 다시 요청하는 클릭 리스너
 */
class ReloadClickListener implements View.OnClickListener {
	final SFLBaseFileListActivity activity;
	private FileQuery listState = null;

	/**
	 * 생성자
	 * @param state 파일 쿼리 상태
	 */
	ReloadClickListener(SFLBaseFileListActivity activity, FileQuery state) {
		this.activity = activity;
		listState = state;
	}

	/**
	 * @brief 클릭 → fetchList 호출
	 * @param view 클릭된 뷰
	 */
	@Override
	public void onClick(View view) {
		// Replays the stored path, window, sort and filter unchanged. A listener built with a null
		// query does nothing.
		if (null != listState) {
			activity.fetchList(listState.getPath(), listState.getStartIndex(), listState.getLength(),
				listState.getSortOrder(), listState.isAscending(), listState.getFilter());
		}
	}
}
