/*
 * Calls onUpdate repeatedly on the thread whose Looper created the handler. start posts a delayed
 * UPDATE message, and each delivery runs onUpdate and then schedules the next message.
 */
package pl.valsaro.utils;

import android.os.Handler;
import android.os.Message;

public abstract class PeriodicTask {

	private static final int UPDATE = 0;

	private final int updatePeriod;
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case UPDATE:
				onUpdate();
				scheduleUpdate(updatePeriod);
				break;
			}
		}
	};

	public PeriodicTask(final int updatePeriod) {
		this.updatePeriod = updatePeriod;
	}

	public void start() {
		scheduleUpdate(updatePeriod);
	}

	public void stop() {
		// Removing the pending UPDATE messages ends every chain; each call to start or
		// scheduleUpdate adds another chain.
		handler.removeMessages(UPDATE);
	}

	public void scheduleUpdate(final int delayMillis) {
		handler.sendMessageDelayed(Message.obtain(handler, UPDATE), delayMillis);
	}
	
	public abstract void onUpdate();

}
