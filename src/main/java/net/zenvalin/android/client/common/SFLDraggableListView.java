package net.zenvalin.android.client.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be moved by dragging their drag icon (the child view with the id set
 * by setDragIconId). While a row is dragged it is drawn half transparent, the list scrolls when
 * the finger nears its top or bottom edge, and the drag listener hears of every row the finger
 * passes (onDrag(from, over)). On release the drop listener gets the move
 * (onUpdate(from, to)).
 */
public class SFLDraggableListView extends ListView {

    private DragListener dragListener = null;
    private UpdateListener dropListener = null;
    private int dragIconId = 0;

    private int dragFrom = INVALID_POSITION;
    private int dragOver = INVALID_POSITION;
    private View draggedRow = null;
    private final Rect hitRect = new Rect();

    public SFLDraggableListView(Context context) {
        super(context);
    }

    public SFLDraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SFLDraggableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Told of the row the dragged one is over: onDrag(from, over). Null stops dragging. */
    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    /** Told of a finished move: onUpdate(from, to). Null stops dragging. */
    public void setDropListener(UpdateListener listener) {
        dropListener = listener;
    }

    /** The id of the child view of a row that starts a drag when touched. */
    public void setDragIconId(int id) {
        dragIconId = id;
    }

    private boolean canDrag() {
        return dragListener != null && dropListener != null && dragIconId != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (canDrag() && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View icon = (row != null) ? row.findViewById(dragIconId) : null;
                if (icon != null && icon.getVisibility() == View.VISIBLE) {
                    icon.getHitRect(hitRect);
                    // the icon's rectangle in list coordinates
                    View parent = (View) icon.getParent();
                    while (parent != null && parent != row) {
                        hitRect.offset(parent.getLeft(), parent.getTop());
                        parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
                    }
                    hitRect.offset(row.getLeft(), row.getTop());
                    if (hitRect.contains(x, y)) {
                        startDrag(position, row);
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag(int position, View row) {
        dragFrom = position;
        dragOver = position;
        draggedRow = row;
        row.setAlpha(0.5f);
    }

    private void endDrag() {
        if (draggedRow != null) {
            draggedRow.setAlpha(1f);
        }
        draggedRow = null;
        dragFrom = INVALID_POSITION;
        dragOver = INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                int over = positionAt(y);
                if (over != INVALID_POSITION && over != dragOver) {
                    dragOver = over;
                    if (dragListener != null) {
                        dragListener.onDrag(dragFrom, over);
                    }
                }
                scrollNearEdge(y);
                break;
            }
            case MotionEvent.ACTION_UP: {
                int to = positionAt(y);
                if (to == INVALID_POSITION) {
                    to = dragOver;
                }
                int from = dragFrom;
                endDrag();
                if (dropListener != null && to != INVALID_POSITION && to != from) {
                    dropListener.onUpdate(from, to);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /** The row under y; above the first row the first, below the last row the last. */
    private int positionAt(int y) {
        int position = pointToPosition(getWidth() / 2, y);
        if (position == INVALID_POSITION && getCount() > 0) {
            position = (y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop()))
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return position;
    }

    /** Scrolls a little when the finger is in the top or bottom sixth of the list. */
    private void scrollNearEdge(int y) {
        int height = getHeight();
        int edge = height / 6;
        if (y < edge) {
            smoothScrollBy(-Math.max(1, (edge - y) / 2), 50);
        } else if (y > height - edge) {
            smoothScrollBy(Math.max(1, (y - (height - edge)) / 2), 50);
        }
    }
}
