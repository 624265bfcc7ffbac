/*
 * Holds the state of a timed scale animation. startScale fixes the start value, target, duration
 * and start time. Each computeScale call then moves the current scale toward the target along the
 * interpolator's curve, using the animation clock. setFinalScale and extendDuration retarget or
 * lengthen a running animation without resetting its clock.
 */
package pl.valsaro.map.gestures;

import android.graphics.Point;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Animates a scale value from a start scale to a final scale over time.
 */
public class Scaler
{
	private final Point scaleOrigin = new Point();
	
	private final Interpolator interpolator;
	
	private boolean finished = true;
	
	private int duration;
	
	private float durationReciprocal;
	
	private long startTime;
	
	private float deltaScale;
	
	private float finalScale;
	
	private float startScale;
	
	private float currentScale;
	
	public Scaler(final Interpolator interpolator)
	{
		this.interpolator = interpolator;
	}
	
	public final boolean isFinished()
	{
		return finished;
	}
	
	public final void forceFinished(final boolean finished)
	{
		this.finished = finished;
	}
	
	public final int getDuration()
	{
		return duration;
	}
	
	public final float getCurrScale()
	{
		return currentScale;
	}
	
	public final float getStartScale()
	{
		return startScale;
	}
	
	public final float getFinalScale()
	{
		return finalScale;
	}
	
	public void setFinalScale(final float newScale)
	{
		finalScale = newScale;
		// The start value stays the same, so only the remaining path changes.
		deltaScale = finalScale - startScale;
		finished = false;
	}
	
	/**
	 * Updates the current scale. Returns false if the animation had already
	 * finished.
	 */
	public boolean computeScale()
	{
		if (finished)
		{
			// After finishing, the current scale is reset to 1, so reading it after a false return
			// gives 1 rather than the final scale.
			currentScale = 1.0f;
			return false;
		}
		
		final int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
		if (timePassed < duration)
		{
			// Example: start 1, final 2, duration 500 and 250 ms elapsed with a linear
			// interpolator give fraction 0.5 and scale 1.5.
			float fraction = timePassed * durationReciprocal;
			fraction = interpolator.getInterpolation(fraction);
			currentScale = startScale + fraction * deltaScale;
			if (Math.abs(currentScale - finalScale) < 0.000001)
			{
				finished = true;
			}
		}
		else
		{
			currentScale = finalScale;
			finished = true;
		}
		return true;
	}
	
	public void startScale(final float startScale, final float finalScale, final int duration)
	{
		finished = false;
		this.duration = duration;
		startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startScale = startScale;
		this.finalScale = finalScale;
		deltaScale = finalScale - startScale;
		durationReciprocal = 1.0f / duration;
		currentScale = startScale;
	}
	
	public void extendDuration(final int extend)
	{
		final int passed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
		// Counted from the original start time, so the animation now ends extend milliseconds from
		// this call.
		duration = passed + extend;
		durationReciprocal = 1.0f / duration;
		finished = false;
	}
	
	public Point getScaleOrigin()
	{
		return scaleOrigin;
	}
}
