/*
 * Tracks which finger drives a drag when several touch the screen, and feeds that finger's
 * coordinates to TouchDetector. onTouchEvent updates the active pointer id on each down, up and
 * cancel, then looks up that pointer's index before the parent class handles the event. The
 * getters read X and Y at that index.
 */
package com.hw.hanvonpentech;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

import uk.co.senab.photoview.Compat;

@TargetApi(5)
public class MultiPointerTouchDetector extends TouchDetector {
	public MultiPointerTouchDetector(Context context) {
		super(context);
	}
	
	private static final int INVALID_POINTER_ID = -1;
	private int mActivePointerId = INVALID_POINTER_ID;
	/**
	 * Index of the active pointer within the current event; it is looked up again for every event,
	 * because indexes can shift as fingers go down and up.
	 */
	private int mActivePointerIndex = 0;

	@Override
	float getActiveX(MotionEvent ev) {
		try {
			return ev.getX(mActivePointerIndex);
		} catch (Exception e) {
			// When the index is not valid for this event, for example -1 from findPointerIndex,
			// the first pointer's X is used instead.
			return ev.getX();
		}
	}
	@Override
	float getActiveY(MotionEvent ev) {
		try 
		{
			return ev.getY(mActivePointerIndex);
		} catch (Exception e)
		{
			return ev.getY();
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_UP:
			mActivePointerId = INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			final int index = Compat.getPointerIndex(ev.getAction());
			final int pointerId = ev.getPointerId(index);
			if (pointerId == mActivePointerId)
			{
				// When the active finger lifts, the other of the first two pointers takes over,
				// and the last touch position moves to it so the next move is measured from where
				// that finger is.
				final int newPointerIndex = index == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId(newPointerIndex);
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}
		
		// findPointerIndex returns -1 when the id is not in this event; the getters above then
		// fall back to the first pointer.
		mActivePointerIndex = ev.findPointerIndex(mActivePointerId != INVALID_POINTER_ID ? mActivePointerId : 0);
		
		return super.onTouchEvent(ev);
	}
	
}
