/*
 * Generic listener list with an optional cap on how many listeners it may hold. Subclasses read
 * the registered listeners through the protected first-listener and iterator accessors.
 */
package pl.valsaro.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListenerManager<T>
{
	private final List<T> listeners;
	private int maxListeners;

	public ListenerManager(final int maxListeners)
	{
		this.listeners = new ArrayList<T>();
		this.maxListeners = maxListeners;
	}

	public ListenerManager()
	{
		// -1 means no limit.
		this(-1);
	}

	public void addListener(final T listener)
	{
		// Duplicates count toward the limit and are allowed; a limit of 0 rejects every add.
		if ((maxListeners != -1 && listeners.size() >= maxListeners))
		{
			throw new IllegalStateException("Cannot add another listner - limit is " + maxListeners);
		}
		listeners.add(listener);
	}

	public boolean removeListener(final T listener)
	{
		// Removes only the first matching entry.
		return listeners.remove(listener);
	}

	/** Returns first listener, or null if there is none. **/
	protected T getFirstListener()
	{
		return (listeners.isEmpty()) ? null : listeners.get(0);
	}

	protected Iterator<T> getListenersIterator()
	{
		// A live iterator over the backing ArrayList; adding or removing listeners during
		// iteration makes it fail with ConcurrentModificationException.
		return listeners.iterator();
	}
}
