/*
 * Keeps the per-category vehicle map, loaded lazily from the user's preferences, along with three
 * indexes built from it: ids of observed vehicles, id to icon URL, and id to vehicle. getMap loads
 * the map on first use and setMap replaces it, and both rebuild the indexes through resynchronize.
 * The indexes therefore match the map only as of the last such call, and editing the returned map
 * does not update them. save writes the current map back to preferences. The index getters return
 * read-only views, so callers see later rebuilds.
 */
package pl.valsaro.tools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.valsaro.FinderApplication;
import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;

public final class CachedObjectStoreImpl implements CachedObjectStore {
    /**
     * Null until getMap loads it or setMap assigns it. save does nothing while it is null.
     */
    private Map<Category, List<LocalVehicle>> map;

    private final Set<Long> observedObjects = new HashSet<Long>();
    private final Map<Long, String> iconUrlMapping = new Hashtable<Long, String>();
    private final Map<Long, LocalVehicle> mapping = new Hashtable<Long, LocalVehicle>();

    private CachedObjectStoreImpl() { }

    public static CachedObjectStoreImpl build() {
        return new CachedObjectStoreImpl();
    }

    /**
     * Clears and refills the three indexes from map. A vehicle counts as observed if it is
     * selected or if its id is among the observed ids stored in preferences. With a null map all
     * indexes stay empty.
     */
    private void resynchronize() {
        observedObjects.clear();
        iconUrlMapping.clear();
        mapping.clear();

         if (map != null) {
             Set<Map.Entry<Category, List<LocalVehicle>>> mapEntrySet = map.entrySet();
             if (mapEntrySet != null) {
                 // Read once before the loop. This needs a logged-in session, because
                 // getPreferences returns null when no user is logged in.
                 List<Long> storedObservedObjectIds = FinderApplication.Tools.getSessionController().getPreferences().getObservedObjectIds();

                for (Map.Entry<Category, List<LocalVehicle>> entry : mapEntrySet) {
                    List<LocalVehicle> items = entry.getValue();

                    if (items != null) {
                        for (LocalVehicle item : items) {
                            if (item.isSelected() || storedObservedObjectIds.contains(item.getId())) {
                            	  observedObjects.add(item.getId());
                            }
                            if (item.getIconUrl() != null) {
                                iconUrlMapping.put(item.getId(), item.getIconUrl());
                            }
                            // If an id appears in several categories, the last entry visited wins
                            // in both mapping and iconUrlMapping.
                            mapping.put(item.getId(), item);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public Map<Category, List<LocalVehicle>> getMap() {
        if (map == null) {
            map = FinderApplication.Tools.getSessionController().getPreferences().getObjectMap();
            resynchronize();
        }
        return map;
    }

    @Override
    public void save() {
        if (map != null) {
            FinderApplication.Tools.getSessionController().getPreferences().setObjectsMap(map);
        }
    }

    @Override
    public Map<Long, String> getIdIconMapping() {
        return Collections.unmodifiableMap(iconUrlMapping);
    }

    @Override
    public LocalVehicle getFlatItemById(long id) {
        return mapping.get(id);
    }

    @Override
    public void setMap(Map<Category, List<LocalVehicle>> map) {
        this.map = map;
        resynchronize();
    }

    @Override
    public Set<Long> getObservedObjectId() {
        return Collections.unmodifiableSet(observedObjects);
    }

    @Override
    public boolean checkObservedFromPreferences() {
       List<Long> storedObservedObjectIds =  FinderApplication.Tools.getSessionController().getPreferences().getObservedObjectIds();
       // True only when preferences hold at least one observed id, regardless of the in-memory
       // observedObjects set.
       return storedObservedObjectIds.size() > 0;
    }
}
