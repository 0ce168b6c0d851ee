/*
 * Watches the touch stream before the rows see it: a press held still for the long-press timeout
 * starts a drag, and from then on every event goes to drag() until the finger lifts or the gesture
 * is cancelled. dispatchTouchEvent and the delayed startDrag runnable share the state fields, both
 * on the UI thread, and ACTION_DOWN must set fromPosition before startDrag can run. Only the final
 * positions are reported; no row moves on screen during the drag.
 */
package com.cybevel.ipcamera;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered. A long press on a row picks it up, the finger moves
 * it, and lifting the finger over another row reports the move to the DropListener, which
 * reorders the adapter's data.
 */
public class DragSortListView extends ListView {

	/**
	 * Gets adapter positions; the list changes nothing itself, so the listener must reorder the
	 * data for the move to show.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	DropListener dropListener;
	boolean dragging = false;
	int fromPosition = INVALID_POSITION;
	/**
	 * Set equal to fromPosition when a drag starts, so a drag that never reaches another row
	 * reports nothing.
	 */
	int toPosition = INVALID_POSITION;
	float downX;
	float downY;
	/**
	 * Distance in pixels a finger may wander before the press counts as a scroll, read once from
	 * the device configuration.
	 */
	final int touchSlop;

	/**
	 * Runs when a press on a row lasts the long-press timeout without moving. The row and the
	 * list get a cancel, so the press ends without a click or a scroll, and the gesture's
	 * remaining events belong to the drag.
	 */
	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			dragging = true;
			toPosition = fromPosition;
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
			// Sent through the superclass directly: this class's dispatchTouchEvent would, with
			// dragging already true, pass the cancel to drag() and end the drag at once.
			DragSortListView.super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Rows handle their own clicks, so the list watches the gesture here, before the rows.
		if (dragging) {
			drag(ev);
			// Consuming the event keeps it from the rows and from ListView's own scrolling for the
			// rest of the gesture.
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// A press below the last row or in empty space gives INVALID_POSITION, so no drag is
			// scheduled.
			fromPosition = pointToPosition((int) downX, (int) downY);
			if (fromPosition != INVALID_POSITION) {
				// startDrag stays pending only until an UP, a CANCEL or a move past the slop
				// removes it.
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving first makes it a scroll, not a drag.
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				removeCallbacks(startDrag);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Follows the finger: the target is the row under it (kept when it is over no row), and near
	 * the top or bottom edge the list scrolls so rows off screen can be reached.
	 */
	private void drag(MotionEvent ev) {
		int y = (int) ev.getY();
		int position = pointToPosition((int) ev.getX(), y);
		if (position != INVALID_POSITION) {
			toPosition = position;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Example: a 600-pixel-high list gives a 100-pixel band at each edge; every move event
			// inside the top band scrolls up another 100 pixels over 100 ms.
			int edge = getHeight() / 6;
			if (y < edge) {
				smoothScrollBy(-edge, 100);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(edge, 100);
			}
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			// A finger lifted over no row still drops on the last row it crossed, since toPosition
			// changes only over rows.
			if (dropListener != null && toPosition != fromPosition) {
				dropListener.drop(fromPosition, toPosition);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
	}
}
