/*
 * Shows a pair of zoom buttons in a popup anchored to a view and hides them after a period without
 * use. A single hideRunnable, posted on the owner view, carries the timeout. setVisible and each
 * button press remove it and post it again, so at most one hide is pending. Presses reach the
 * listener as onZoom, and only real show and hide transitions reach it as onVisibilityChanged.
 */
package pl.valsaro.map.gestures;

import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ZoomControls;

/**
 * Zoom in and zoom out buttons shown in a popup window over the bottom centre of the owner view.
 * Once shown, they hide themselves when they have not been used for the system's zoom controls
 * timeout.
 */
public class ZoomButtonsController
{
	public interface OnZoomListener
	{
		public void onZoom(boolean zoomIn);
		
		public void onVisibilityChanged(boolean visible);
	}
	
	private final View ownerView;
	private final ZoomControls controls;
	private final PopupWindow popup;
	/**
	 * Reused buffer for the owner's screen position, filled by getLocationOnScreen on each show.
	 */
	private final int[] ownerLocation = new int[2];
	private OnZoomListener listener;
	
	private final Runnable hideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setVisible(false);
		}
	};
	
	public ZoomButtonsController(final View ownerView)
	{
		this.ownerView = ownerView;
		controls = new ZoomControls(ownerView.getContext());
		controls.setOnZoomInClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				zoom(true);
			}
		});
		controls.setOnZoomOutClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				zoom(false);
			}
		});
		// Not focusable, so touches and keys outside the buttons still reach the owner's window.
		popup = new PopupWindow(controls, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
	}
	
	public void setOnZoomListener(final OnZoomListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Showing again while shown restarts the hide timeout and follows the owner's position. A
	 * view that is not in a window has nothing to show the buttons over, so they stay hidden.
	 */
	public void setVisible(final boolean visible)
	{
		ownerView.removeCallbacks(hideRunnable);
		if (visible)
		{
			if (ownerView.getWindowToken() == null)
			{
				return;
			}
			ownerView.postDelayed(hideRunnable, ViewConfiguration.getZoomControlsTimeout());
			// The buttons must be measured before their size is used for placement; UNSPECIFIED
			// lets them take their natural size.
			controls.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			ownerView.getLocationOnScreen(ownerLocation);
			// Example: an owner at screen x 0, 480 px wide, with buttons 200 px wide gives x 140;
			// y puts the buttons' bottom on the owner's bottom edge.
			final int x = ownerLocation[0] + (ownerView.getWidth() - controls.getMeasuredWidth()) / 2;
			final int y = ownerLocation[1] + ownerView.getHeight() - controls.getMeasuredHeight();
			if (popup.isShowing())
			{
				// -1 keeps the popup's current width and height, so only its position changes.
				popup.update(x, y, -1, -1);
			}
			else
			{
				popup.showAtLocation(ownerView, Gravity.LEFT | Gravity.TOP, x, y);
				notifyVisibilityChanged(true);
			}
		}
		else if (popup.isShowing())
		{
			popup.dismiss();
			notifyVisibilityChanged(false);
		}
	}
	
	public void setZoomInEnabled(final boolean enabled)
	{
		controls.setIsZoomInEnabled(enabled);
	}
	
	public void setZoomOutEnabled(final boolean enabled)
	{
		controls.setIsZoomOutEnabled(enabled);
	}
	
	private void zoom(final boolean zoomIn)
	{
		// Using the buttons keeps them shown.
		ownerView.removeCallbacks(hideRunnable);
		ownerView.postDelayed(hideRunnable, ViewConfiguration.getZoomControlsTimeout());
		if (listener != null)
		{
			listener.onZoom(zoomIn);
		}
	}
	
	private void notifyVisibilityChanged(final boolean visible)
	{
		if (listener != null)
		{
			listener.onVisibilityChanged(visible);
		}
	}
}
