package net.zenvalin.android.client.view;

/**
 * @class	SearchStartRunnable
 * @brief	검색 시작 Runnable
 */
class SearchStartRunnable implements Runnable {
	final SFLBaseFileSearchResultActivity activity;

	/**
	 * 생성자
	 */
	SearchStartRunnable(SFLBaseFileSearchResultActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Wraps refreshList(true) for places that need a Runnable.
		activity.refreshList(true);
	}
}
