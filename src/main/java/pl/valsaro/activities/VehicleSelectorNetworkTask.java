/*
 * Fetches the user's monitored objects from the server and turns them into per-category vehicle
 * lists for the vehicle selector screen. updateObserved reads the session credentials, puts the
 * host activity into its loading state and starts an asynchronous request. On success the flat
 * object list is built into a tree and flattened into a category-to-vehicles map. Vehicles whose
 * ids are in the cached observed set are ticked before the activity stores and redraws the map. On
 * failure the activity shows an error view for the code, along with a connection-error toast.
 */
package pl.valsaro.activities;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.valsaro.FinderApplication;
import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.model.MonitoredObject;
import pl.valsaro.net.AbstractJSONRequestAsyncTask;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.api.GetObjectListRequest;
import pl.valsaro.net.api.GetObjectListResult;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.CachedObjectStore;
import pl.valsaro.utils.tree.FlatListBuilder;
import pl.valsaro.utils.tree.MonitoredObjectTreeBuilder;
import pl.valsaro.utils.tree.TreeManager;

public class VehicleSelectorNetworkTask
{
	CachedObjectStore cachedObjectStore;
	VehicleSelectorActivity hostActivity;

	public VehicleSelectorNetworkTask(VehicleSelectorActivity hostActivity, CachedObjectStore cachedObjectStore)
	{
		this.cachedObjectStore = cachedObjectStore;
		this.hostActivity = hostActivity;
	}

	public void updateObserved()
	{
		String userId = FinderApplication.Tools.getSessionController().getUserId();
		String passwordHash = FinderApplication.Tools.getSessionController().getPreferences().getPasswordHash();

		// The loading state is set before execute, so it stays visible for the whole request until
		// onResponse or onError replaces it.
		hostActivity.setLoading();

		AsyncTask<Void, Void, JSONResponse<GetObjectListResult>> task = new AbstractJSONRequestAsyncTask<GetObjectListResult>(userId, passwordHash, new GetObjectListRequest(),
				GetObjectListResult.class)
		{

			@Override
			protected void onResponse(JSONResponse<GetObjectListResult> result)
			{
				hostActivity.setDefaultView();
				Map<Category, List<LocalVehicle>> newMap = parseVehicleList(result.getResponse().getMonitored());
				// Selection is copied before setMap, so the activity receives vehicles that are
				// already ticked and earlier choices survive a refresh.
				copyPreviouslySelected(newMap);

				hostActivity.setMap(newMap);
				hostActivity.setAndSaveMap();
				hostActivity.updateVehicleToSelectList();

			}

			private void copyPreviouslySelected(Map<Category, List<LocalVehicle>> newMap)
			{
				// This only ever sets selection to true; a vehicle whose id is absent keeps
				// whatever selection the flattening step gave it.
				Set<Long> previouslyObserved = cachedObjectStore.getObservedObjectId();
				for (Map.Entry<Category, List<LocalVehicle>> entry : newMap.entrySet())
				{
					for (LocalVehicle localVehicle : entry.getValue())
					{
						if (previouslyObserved.contains(localVehicle.getId()))
						{
							localVehicle.setSelected(true);
						}
					}
				}

			}

			@Override
			protected void onError(int code, String description)
			{
				hostActivity.setDefaultView();
				hostActivity.setErrorView(code);
				Toast.makeText(hostActivity, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		};
		task.execute();
	}

	/**
	 * Two passes: the builder nests the flat monitored objects into a tree, and the flattener
	 * turns that tree into a map from category to its vehicles.
	 */
	private Map<Category, List<LocalVehicle>> parseVehicleList(List<MonitoredObject> monitoredObjects)
	{
		MonitoredObjectTreeBuilder monitoredObjectTreeBuilder = new MonitoredObjectTreeBuilder();
		TreeManager<MonitoredObject> tm = monitoredObjectTreeBuilder.build(monitoredObjects);
		FlatListBuilder flatListBuilder = new FlatListBuilder();
		return flatListBuilder.build(tm);
	}
}
