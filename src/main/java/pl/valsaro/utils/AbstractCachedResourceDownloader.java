/*
 * Downloads resources by identifier on two background threads, caches them in an LruCache and
 * delivers them to callbacks on the handler's thread. getResourceAsync registers a callback, then
 * either notifies it at once from the cache or enqueues a task. Each task calls
 * asyncDownloadResource, stores a non-null result and notifies every callback waiting for that
 * identifier. The listener map and the request tracker are guarded by the instance lock. Construct
 * it on a thread with a Looper, since the Handler binds to that thread.
 */
package pl.valsaro.utils;

import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import pl.valsaro.map.tile.TileRenderQueue;

public abstract class AbstractCachedResourceDownloader<TIdentifier, TResource> {
	
	public static interface ResourceReadyCallback<TIdentifier, TResource> {
		public void onResourceReady(TIdentifier identifier, TResource resource);
	}

	/**
	 * Trials count from 0, so a resource gets up to three attempts: trial 0, then retries at
	 * trials 1 and 2.
	 */
	public final static int MAX_TRIALS = 2;
	
	private final static String TAG = AbstractCachedResourceDownloader.class.getName();
	
	/**
	 * Static and shared by all downloaders; it gives each task a creation order that compareTo
	 * uses.
	 */
	private final static AtomicLong TASK_SEQUENCE = new AtomicLong();

	public class AsyncTask implements Runnable,
			Comparable<AsyncTask > {

		private final long sequence;
		private final TIdentifier identifier;
		private final int trial;

		public AsyncTask(final TIdentifier identifier, final int trial) {
			this.sequence = TASK_SEQUENCE.getAndIncrement();
			this.identifier = identifier;
			this.trial = trial;
		}

		@Override
		public void run() {
			TResource result = null;

			try {
				result = asyncDownloadResource(identifier);
			} catch (final OutOfMemoryError e) {
				// An OutOfMemoryError during a download empties the whole cache and leaves result
				// null, which falls into the retry path.
				cache.evictAll();
			}
			// The identifier is released before the retry, so the enqueueResourceRequest call
			// inside retry is not skipped by the isQueued check.
			requestedQueue.removeFromSet(identifier);

			if (result == null) {
				if (trial < MAX_TRIALS) {
					retry(trial);
				}
			} else {
				cache.put(identifier, result);
				onResourceReady(identifier, result);
			}
		}
		
		private void retry(final int trial) {
			Log.d(TAG, "Scheduling task for repeated execution: " + identifier);
			enqueueResourceRequest(identifier, trial + 1);
		}

		@Override
		public int compareTo(final AsyncTask another) {
			// The priority queue polls the least element first, and a task created earlier
			// compares greater, so newer requests run first. For example, sequence 5 against
			// sequence 9 returns 1, so the task with sequence 9 is taken before the one with 5.
			// Tasks with equal identifiers compare 0.
			final int result;

			if (another.identifier == null && identifier == null) {
				result = 0;
			} else if (another.identifier == null) {
				result = 1;
			} else {
				if (another.identifier.equals(identifier)) {
					result = 0;
				} else {
					if (sequence < another.sequence) {
						result = 1;
					} else {
						result = -1;
					}
				}
			}

			return result;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((identifier == null) ? 0 : identifier.hashCode());
			result = prime * result + (int) (sequence ^ (sequence >>> 32));
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final AsyncTask other = (AsyncTask) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (identifier == null) {
				if (other.identifier != null) {
					return false;
				}
			} else if (!identifier.equals(other.identifier)) {
				return false;
			}
			if (sequence != other.sequence) {
				return false;
			}
			return true;
		}

		private AbstractCachedResourceDownloader getOuterType() {
			return AbstractCachedResourceDownloader.this;
		}

	}

	private final TileRenderQueue<TIdentifier> requestedQueue = new TileRenderQueue<TIdentifier>();

	private final Map<TIdentifier, List<ResourceReadyCallback<TIdentifier, TResource>>> listeners = new HashMap<TIdentifier, List<ResourceReadyCallback<TIdentifier, TResource>>>();

	private final Handler handler = new Handler();
	/**
	 * An LruCache whose sizeOf is not overridden counts entries, so this holds up to 4096
	 * resources.
	 */
	private final LruCache<TIdentifier, TResource> cache = new LruCache<TIdentifier, TResource>(4096);

	private final PriorityBlockingQueue<Runnable> providerQueue = new PriorityBlockingQueue<Runnable>();

	/**
	 * Two fixed core threads take tasks from providerQueue in compareTo order; the constructor
	 * starts both threads at once.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 200L,
			TimeUnit.MILLISECONDS, providerQueue,
			new ThreadPoolExecutor.DiscardOldestPolicy());

	public AbstractCachedResourceDownloader() {
		executor.prestartAllCoreThreads();
	}

	private void onResourceReady(final TIdentifier identifier, final TResource resource) {
		notifyCallbacks(identifier, resource);
	}

	private void notifyCallbacks(final TIdentifier identifier, final TResource resource) {
		// The list is removed under the lock, so each callback fires once; a later request for the
		// same identifier starts a new list.
		synchronized(AbstractCachedResourceDownloader.this) {
			if (listeners.containsKey(identifier)) {
				final List<ResourceReadyCallback<TIdentifier, TResource>> callbacks = listeners.get(identifier);
				listeners.remove(identifier);
	
				// Callbacks run on the handler's thread, not on the worker thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (final ResourceReadyCallback<TIdentifier, TResource> callback : callbacks) {
							callback.onResourceReady(identifier, resource);
						}
					}
				});
	
			}
		}
	}

	public void getResourceAsync(final TIdentifier identifier, final ResourceReadyCallback<TIdentifier, TResource> callback) {
		Validator.throwIllegalArgumentExceptionIfNull(identifier, "identifier");
		Validator.throwIllegalArgumentExceptionIfNull(callback, "callback");

		// The callback is registered before the cache check, so on a cache hit notifyCallbacks
		// finds it in listeners and delivers it through the same posted path.
		synchronized(AbstractCachedResourceDownloader.this) {
			registerCallback(identifier, callback);

			final TResource resource = cache.get(identifier);

			if (resource == null) {
				enqueueResourceRequest(identifier, 0);
			} else {
				notifyCallbacks(identifier, resource);
			}
		}
	}
	
	/**
	 * Reads only the cache and never starts a download; it returns null on a miss.
	 */
	public TResource getResourceSync(final TIdentifier identifier) {
		Validator.throwIllegalArgumentExceptionIfNull(identifier, "identifier");
		
		synchronized(AbstractCachedResourceDownloader.this) {
			return cache.get(identifier);
		}
	}

	private void registerCallback(final TIdentifier identifier, final ResourceReadyCallback<TIdentifier, TResource> callback) {
		final List<ResourceReadyCallback<TIdentifier, TResource>> callbacks;

		if (listeners.containsKey(identifier)) {
			callbacks = listeners.get(identifier);
		} else {
			callbacks = new LinkedList<ResourceReadyCallback<TIdentifier, TResource>>();
			listeners.put(identifier, callbacks);
		}

		callbacks.add(callback);
	}

	private void enqueueResourceRequest(final TIdentifier identifier,
			final int trial) {
		synchronized(AbstractCachedResourceDownloader.this) {
			// Only one task per identifier is enqueued while requestedQueue reports that
			// identifier as queued; further callers just add their callbacks.
			if (!requestedQueue.isQueued(identifier)) {
				requestedQueue.addToQueue(identifier);

				if (!executor.isShutdown()) {
					executor.execute(new AsyncTask(identifier, trial));
				}
			}
		}
	}

	protected abstract TResource asyncDownloadResource(TIdentifier identifier);
	
}
