/*
 * Keeps a set of pending tile keys, and every operation locks on the instance. Adding a key that
 * is already queued has no effect, and removeFromSet reports whether the key was present.
 */
package pl.valsaro.map.tile;

import java.util.HashSet;
import java.util.Set;

public class TileRenderQueue<T> {
    private final Set<T> requestQueueSet = new HashSet<T>();

    public void addToQueue(T location){
        synchronized (this){
            requestQueueSet.add(location);
        }
    }

    public boolean removeFromSet(T location){
        synchronized (this){
            return requestQueueSet.remove(location);
        }
    }

    public boolean isQueued(T location){
        synchronized (this){
            return requestQueueSet.contains(location);
        }
    }

    public void clear(){
        synchronized (this){
            requestQueueSet.clear();
        }
    }

}
