/*
 * Expandable list that draws the header of the group owning the topmost visible row over the list,
 * as a sticky header. After every measure and layout, updateHeader maps the first visible flat
 * position to its group. It asks the PinnedHeaderAdapter to bind the header view for that group,
 * then measures and lays the view out. On the group's last visible row it shifts the header up by
 * the overlap and fades it. dispatchDraw then paints the header over the children, clipped to the
 * list padding. Child clicks go through an internal listener, and the application's own listener
 * is kept in userChildClickListener.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Sticky/Pinned expandable list view.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {
	/**
	 * Opacity passed to bindHeader when the header is not being pushed; the pushed-up case scales
	 * it down from this value.
	 */
	private static final int MAX_ALPHA = 255;

	/**
	 * Pinned header state: don't show the header.
	 */
	private static final int PINNED_HEADER_GONE = 0;

	/**
	 * Pinned header state: show the header at the top of the list.
	 */
	private static final int PINNED_HEADER_VISIBLE = 1;

	/**
	 * Pinned header state: show the header. If the header extends beyond the
	 * bottom of the first shown element, push it up and clip.
	 */
	private static final int PINNED_HEADER_PUSHED_UP = 2;

	/**
	 * Managed header view.
	 */
	View headerView;

	/**
	 * Header view is visible. Equivalent to (headerView != null &&
	 * headerViewVisible).
	 */
	private boolean headerVisible;

	/**
	 * Set only by setAdapter, which casts, so the adapter must implement PinnedHeaderAdapter or
	 * setAdapter throws ClassCastException.
	 */
	private PinnedHeaderAdapter adapter;
	/**
	 * Flat position for which the header was last bound; -1 until the first bind.
	 */
	int headerPosition = -1;
	private int headerWidth;
	/**
	 * Measured header height from the last updateHeader layout.
	 */
	int headerHeight;

	public PinnedHeaderExpandableListView(final Context context) {
		super(context);
	}

	public PinnedHeaderExpandableListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderExpandableListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Draws the pinned header clipped to the padding of the list.
	 */
	private void drawHeader(final View headerView, final Canvas canvas) {

		// Width inside the horizontal padding; the clip covers it and the full height between top
		// and bottom padding.
		final int w = getWidth() - getPaddingLeft() - getPaddingRight();

		// save and restore keep the clip from affecting anything drawn after the header.
		canvas.save();

		canvas.clipRect(getPaddingLeft(), getPaddingTop(), w + getPaddingLeft(), getHeight() - getPaddingBottom());

		headerView.draw(canvas);

		canvas.restore();
	}

	/**
	 * Updates the pinned header for the given first visible flat list
	 * position.
	 * 
	 * @param position
	 *            flat list position of the first visible item
	 */
	public void updateHeader(final int position) {

		/* Let's work in group space */
		int groupPosition = -1;
		groupPosition = getPackedPositionGroup(getExpandableListPosition(position));

		// A position that maps to no group returns here, leaving the previous header state and
		// visibility in place.
		if (groupPosition < 0) {
			return;
		}

		getFlatListPosition(getPackedPositionForGroup(groupPosition));

		// Without a header view there is nothing to bind or draw.
		if (headerView == null) {
			return;
		}

		// The last row of a group pushes the header of that group up.
		final int nextGroupFlatPosition = getFlatListPosition(getPackedPositionForGroup(groupPosition + 1));
		final int sectionPosition;
		if (adapter.getGroupCount() == 0 || position < 0) {
			sectionPosition = PINNED_HEADER_GONE;
		} else if (nextGroupFlatPosition != -1 && position == nextGroupFlatPosition - 1) {
			sectionPosition = PINNED_HEADER_PUSHED_UP;
		} else {
			sectionPosition = PINNED_HEADER_VISIBLE;
		}

		switch (sectionPosition) {
			case PINNED_HEADER_GONE:
				headerVisible = false;
				break;

			case PINNED_HEADER_VISIBLE:
				adapter.bindHeader(headerView, groupPosition, MAX_ALPHA);
				headerPosition = position;

				ViewGroup.LayoutParams lp = headerView.getLayoutParams();
				if (lp == null) {
					lp = this.generateDefaultLayoutParams();
					headerView.setLayoutParams(lp);
				}

				// The layout height is split as if it were a measure spec; an UNSPECIFIED mode
				// becomes EXACTLY, and the size is capped below at the list's inner height.
				final int heightMode = View.MeasureSpec.getMode(lp.height);
				final int heightSize = View.MeasureSpec.getSize(lp.height);
				final int hheight = heightMode == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.EXACTLY : heightMode;
				final int maxHeight = getHeight() - getListPaddingTop() - getListPaddingBottom();

				// The width is fixed exactly at the list width minus its list padding.
				headerView.measure(View.MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft()
						- getListPaddingRight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
						(heightSize > maxHeight) ? maxHeight : heightSize, hheight));

				headerWidth = headerView.getMeasuredWidth();
				headerHeight = headerView.getMeasuredHeight();
				// Laid out at the top of the list's own coordinates; dispatchDraw draws it there
				// instead of adding it as a child.
				headerView.layout(0, 0, headerWidth, headerHeight);

				headerVisible = true;
				break;

			case PINNED_HEADER_PUSHED_UP: {
				final View firstView = getChildAt(0);
				// With no child rows yet there is no overlap to measure, so the header is bound
				// and placed at the top at full opacity.
				if (firstView == null) {
					adapter.bindHeader(headerView, groupPosition, MAX_ALPHA);
					headerPosition = position;

					ViewGroup.LayoutParams lpTest = headerView.getLayoutParams();
					if (lpTest == null) {
						lpTest = this.generateDefaultLayoutParams();
						headerView.setLayoutParams(lpTest);
					}

					final int modeTest = View.MeasureSpec.getMode(lpTest.height);
					final int sizeTest = View.MeasureSpec.getSize(lpTest.height);
					final int htest = modeTest == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.EXACTLY : modeTest;
					final int maxHeightTest = getHeight() - getListPaddingTop() - getListPaddingBottom();

					headerView.measure(
							View.MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft() - getListPaddingRight(),
									View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec((sizeTest > maxHeightTest) ? maxHeightTest : sizeTest,
									htest));

					headerWidth = headerView.getMeasuredWidth();
					headerHeight = headerView.getMeasuredHeight();
					headerView.layout(0, 0, headerWidth, headerHeight);

					headerVisible = true;
					break;
				}
				// Example: header height 60 and first row bottom 20 give y = -40 and alpha = 255 *
				// 20 / 60 = 85. A bottom at or below 60 leaves the header unshifted and opaque.
				final int bottom = firstView.getBottom();
				firstView.getHeight();
				// Uses the header's height from its previous layout, which sets how far it shifts
				// and fades.
				final int height = headerView.getHeight();
				final int y;
				int alpha;
				if (bottom < height) {
					y = (bottom - height);
					alpha = MAX_ALPHA * (height + y) / height;
				} else {
					y = 0;
					alpha = MAX_ALPHA;
				}
				adapter.bindHeader(headerView, groupPosition, alpha);
				headerPosition = position;

				ViewGroup.LayoutParams lpTest = headerView.getLayoutParams();
				if (lpTest == null) {
					lpTest = this.generateDefaultLayoutParams();
					headerView.setLayoutParams(lpTest);
				}

				final int modeTest = View.MeasureSpec.getMode(lpTest.height);
				final int sizeTest = View.MeasureSpec.getSize(lpTest.height);
				final int htest = modeTest == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.EXACTLY : modeTest;
				final int maxHeightTest = getHeight() - getListPaddingTop() - getListPaddingBottom();

				headerView.measure(
						MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft() - getListPaddingRight(),
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((sizeTest > maxHeightTest) ? maxHeightTest : sizeTest, htest));

				headerWidth = headerView.getMeasuredWidth();
				headerHeight = headerView.getMeasuredHeight();
				// Shifted by y, so the top of the header lies above the list and is cut off by the
				// clip in drawHeader.
				headerView.layout(0, y, headerWidth, headerHeight + y);

				headerVisible = true;
				break;
			}
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// The header is drawn after the children so that it paints over the first rows.
		super.dispatchDraw(canvas);

		if (headerVisible && headerView != null) {
			drawHeader(headerView, canvas);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);

		// Refreshing the header on every layout and measure keeps it matched to the first visible
		// row.
		if (headerView != null) {
			updateHeader(getFirstVisiblePosition());
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (headerView != null) {
			updateHeader(getFirstVisiblePosition());
		}
	}

	@Override
	public void setAdapter(final ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = (PinnedHeaderAdapter) adapter;
	}

	PinnedGroupClickListener scrollListener = new PinnedGroupClickListener(this);

	/**
	 * Listener registered with the list in place of the one passed to
	 * setOnChildClickListener.
	 */
	private OnChildClickListener childClickListener = new PinnedChildClickListener(this);

	/**
	 * Listener passed to setOnChildClickListener by the application.
	 */
	OnChildClickListener userChildClickListener = null;

	@Override
	public void setOnChildClickListener(final android.widget.ExpandableListView.OnChildClickListener clkL) {
		// The internal listener is always the one registered, even for a null argument; the
		// application's listener is only stored, null included.
		super.setOnChildClickListener(childClickListener);
		this.userChildClickListener = clkL;
	}

	/**
	 * Sets the pinned header view.
	 */
	public void setPinnedHeaderView(final View view) {
		headerView = view;

		// Disable vertical fading when the pinned header is present
		if (headerView != null) {
			// A fading edge would fade the rows under the pinned header, so it is turned off.
			setFadingEdgeLength(0);
		}

		// The relayout runs onMeasure and onLayout, which bind and place the new header.
		requestLayout();
	}
}
