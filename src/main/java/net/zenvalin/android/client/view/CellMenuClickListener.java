package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.response.DirectoryEntryResponse;

/**
 * @class	CellMenuClickListener
 * @brief	셀 메뉴 버튼 클릭 리스너
 */
class CellMenuClickListener implements View.OnClickListener {
	final FileListAdapter adapter;

	/**
	 * 생성자
	 * @param adapter FileListAdapter
	 */
	CellMenuClickListener(FileListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * @brief 메뉴 버튼 클릭 → 태그의 항목으로 메뉴 처리
	 * @param view 클릭된 뷰 (getTag() → DirectoryEntryResponse)
	 */
	@Override
	public void onClick(View view) {
		// A missing tag or a tag of another type does nothing; the cast failure is swallowed. The
		// adapter clears the tag whenever it hides the button.
		if (null != view) {
			try {
				DirectoryEntryResponse item = (DirectoryEntryResponse) view.getTag();
				if (null != item) {
					adapter.fileListActivity.bindAdapter(item);
				}
			} catch (Exception ex) {
			}
		}
	}
}
