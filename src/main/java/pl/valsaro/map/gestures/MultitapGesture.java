/*
 * Recognizes a two-finger tap when at least two pointers are down. A secondary pointer going down
 * or up at index 0 records a start time, and one at index 1 within a second of it reports a hit.
 */
package pl.valsaro.map.gestures;

import android.util.Log;
import android.view.MotionEvent;

public class MultitapGesture extends AbstractGesture
{
	private static final String TAG = MultitapGesture.class.getSimpleName(); 
	
	private static final long MAX_TIME_MS = 1000;
	
	private long startTapTime;
	
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		Log.v(TAG, "onTouchEvent");
		if (event.getPointerCount() >= 2)
		{
			final long tapTime = event.getEventTime();
			final int action = event.getAction();
			if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
					|| (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
			{
				// The bits above the action mask hold the changed pointer's index; e.g. action
				// 0x0105 shifted by 8 gives index 1.
				final int pointerIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				if (pointerIndex == 0) 
				{
					Log.v(TAG, "startTapTime " + startTapTime);
					startTapTime = tapTime;
				} 
				else if (pointerIndex == 1) 
				{
					Log.v(TAG, "event.getAction() == MotionEvent.ACTION_UP");
					// Example: a start at 2000 ms and a second event at 2600 ms differ by 600,
					// under the 1000 ms limit, so this is a hit.
					if (tapTime - startTapTime < MAX_TIME_MS) 
					{
					Log.v(TAG, "HIT");
						return true;
					}
				}
			}
		}
		return false;
	}
}
