/*
 * Wraps a MotionEvent and answers multi-touch queries by calling the event's pointer-indexed
 * methods by name through reflection. Each override passes a method name to one of three private
 * helpers, which return null when the lookup or call fails. The override then substitutes a
 * single-pointer answer: the event's plain coordinate, a count of one, or pointer id zero.
 */
package pl.valsaro.map.gestures;

import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EclairMotionEvent extends WrapMotionEvent
{
	private static final String TAG = EclairMotionEvent.class.getSimpleName();
	
	/**
	 * For the system version < 2.0 devices there is no way to retrieve data
	 * about multiple touches.
	 */
	protected EclairMotionEvent(final MotionEvent event)
	{
		super(event);
	}
	
	/**
	 * Looks up a method with one int parameter and the given name on the event's runtime class,
	 * then invokes it with the pointer index. Any of the five caught reflection failures is logged
	 * and becomes null, which the callers read as "not available".
	 */
	private Float runGetMethodWithPointerIndex(final String method, final int pointerIndex)
	{
		try
		{
			final Method m = getEvent().getClass().getMethod(method, int.class);
			return (Float) m.invoke(getEvent(), pointerIndex);
		}
		catch (NoSuchMethodException e)
		{
			Log.d(TAG, "system version < 2.0");
		}
		catch (SecurityException e)
		{
			Log.d(TAG, "security exception");
		}
		catch (IllegalArgumentException e)
		{
			Log.d(TAG, "illegal argument exception");
		}
		catch (IllegalAccessException e)
		{
			Log.d(TAG, "illegal access exception");
		}
		catch (InvocationTargetException e)
		{
			Log.d(TAG, "invocation target exception");
		}
		return null;
	}
	
	private Integer runPointerMethodWithPointerIndex(final String method, final int pointerIndex)
	{
		try
		{
			final Method m = getEvent().getClass().getMethod(method, int.class);
			// Same lookup as the float helper, but the result is cast to Integer for the
			// id-returning method.
			return (Integer) m.invoke(getEvent(), pointerIndex);
		}
		catch (NoSuchMethodException e)
		{
			Log.d(TAG, "system version < 2.0");
		}
		catch (SecurityException e)
		{
			Log.d(TAG, "security exception");
		}
		catch (IllegalArgumentException e)
		{
			Log.d(TAG, "illegal argument exception");
		}
		catch (IllegalAccessException e)
		{
			Log.d(TAG, "illegal access exception");
		}
		catch (InvocationTargetException e)
		{
			Log.d(TAG, "invocation target exception");
		}
		return null;
	}
	
	private Integer runMethodNoParam(final String method)
	{
		try
		{
			final Method m = getEvent().getClass().getMethod(method);
			// Looks up and invokes a method without parameters; failures again yield null.
			return (Integer) m.invoke(getEvent());
		}
		catch (NoSuchMethodException e)
		{
			Log.d(TAG, "system version < 2.0");
		}
		catch (SecurityException e)
		{
			Log.d(TAG, "security exception");
		}
		catch (IllegalArgumentException e)
		{
			Log.d(TAG, "illegal argument exception");
		}
		catch (IllegalAccessException e)
		{
			Log.d(TAG, "illegal access exception");
		}
		catch (InvocationTargetException e)
		{
			Log.d(TAG, "invocation target exception");
		}
		return null;
	}
	
	@Override
	public float getX(final int pointerIndex)
	{
		final Float val = runGetMethodWithPointerIndex("getX", pointerIndex);
		// On fallback the pointer index is ignored, so every index reports the primary pointer's
		// x.
		return val == null ? getEvent().getX() : val.floatValue();
	}
	
	@Override
	public float getY(final int pointerIndex)
	{
		final Float val = runGetMethodWithPointerIndex("getY", pointerIndex);
		return val == null ? getEvent().getY() : val.floatValue();
	}
	
	@Override
	public int getPointerCount()
	{
		final Integer val = runMethodNoParam("getPointerCount");
		// A failed call reports exactly one pointer.
		return val == null ? 1 : val.intValue();
	}
	
	@Override
	public int getPointerId(final int pointerIndex)
	{
		final Integer val = runPointerMethodWithPointerIndex("getPointerId", pointerIndex);
		// A failed call gives id 0 for every index.
		return val == null ? 0 : val.intValue();
	}
}
