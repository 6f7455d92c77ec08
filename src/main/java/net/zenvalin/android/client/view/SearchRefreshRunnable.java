package net.zenvalin.android.client.view;

/**
 * @class	SearchRefreshRunnable
 * @brief	검색 갱신 Runnable
 */
class SearchRefreshRunnable implements Runnable {
	final SFLBaseFileSearchResultActivity activity;

	/**
	 * 생성자
	 */
	SearchRefreshRunnable(SFLBaseFileSearchResultActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Wraps reloadSearch() for places that need a Runnable.
		activity.reloadSearch();
	}
}
