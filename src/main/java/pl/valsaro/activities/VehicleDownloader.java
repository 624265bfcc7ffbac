/*
 * Keeps a set of vehicle ids refreshed from the server on a repeating timer and reports the
 * results to one listener. startPeriodicUpdate stores the ids, may download at once, and posts an
 * UPDATE message. Handling that message downloads and posts the next one, so the loop runs until
 * stopPeriodicLocationUpdate removes it. Every download goes through downloadVehiclesDetails,
 * which isBusy gates in two ways: by a 6 s window on the static lastUpdate, shared by all
 * instances, and by whether the current task is still running.
 */
package pl.valsaro.activities;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import pl.valsaro.FinderApplication;
import pl.valsaro.model.CategoryItem;
import pl.valsaro.model.Vehicle;
import pl.valsaro.net.AbstractJSONRequestAsyncTask;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.api.Columns;
import pl.valsaro.net.api.GetObjectDataRequest;
import pl.valsaro.net.api.GetObjectDataResult;

public class VehicleDownloader {
	
	private static final String TAG = VehicleDownloader.class.getSimpleName();
	
	/**
	 * Start time in ms of the most recent download. It is static, so a download by one instance
	 * makes every instance's isBusy report busy for the next 6 s. Zero lets the first call
	 * through.
	 */
	private static long lastUpdate = 0L;
	
	/**
	 * Task of the last download, kept so stopPeriodicLocationUpdate can cancel it and isBusy can
	 * check whether it is still running.
	 */
	private AbstractJSONRequestAsyncTask<GetObjectDataResult> currentTask;
	
	private VehicleDownloaderListener listener;
	
	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that builds this
	 * object, and UPDATE is handled on that thread. Each UPDATE reposts itself through
	 * scheduleUpdate even when ids is empty, which keeps the loop alive until its messages are
	 * removed.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Messages.UPDATE:
				if (ids.size() > 0) {
					downloadVehiclesDetails(ids);					
				}
				scheduleUpdate();
				break;
			}
		}
	};
	
	/**
	 * Delay in ms between UPDATE messages.
	 */
	private long updatePeriod;
	
	/**
	 * Column names sent with the last request, refilled in onPreExecute. startPeriodicUpdate
	 * compares a freshly built list against it to notice changed default columns. List equality
	 * depends on order.
	 */
	private final List<String> columns = new ArrayList<String>();
	
	/**
	 * Ids that each periodic download asks for; startPeriodicUpdate replaces them in full.
	 */
	private final Set<Long> ids = new HashSet<Long>();

	public VehicleDownloader() {
		super();
		updatePeriod = 60L * 1000;
	}
	
	/**
	 * Takes seconds, not ms: 30 gives an updatePeriod of 30000. this() runs first, so its 60000
	 * default is then overwritten.
	 */
	public VehicleDownloader(long updatePeriodSec) {
		this();
		updatePeriod = updatePeriodSec * 1000L;
	}
	
	public void setVehicleDownloaderListener(VehicleDownloaderListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Observes whatever ids the cached object store lists at call time.
	 */
	public void startPeriodicUpdate(boolean immediately) {
    	Set<Long> currentIds = FinderApplication.Tools.getCachedObjectStore().getObservedObjectId();
		startPeriodicUpdate(immediately, currentIds);
    }


	/**
	 * Narrows the observed set to this one vehicle, replacing any earlier ids.
	 */
	public void startPeriodicUpdate(boolean immediately, long id) {
		Set<Long> idsSet = new HashSet<Long>();
		idsSet.add(id);
		startPeriodicUpdate(immediately, idsSet);
	}
    
    
    public void startPeriodicUpdate(boolean immediately, Set<Long> currentIds) {
        // Drops any pending UPDATE and cancels the running task first, so a second loop is not
        // stacked on the first.
        stopPeriodicLocationUpdate();
        
        boolean idsChanged = false;
        if (!ids.equals(currentIds)) {
        	idsChanged = true;
        }
        
        // Built before ids is replaced, and compared with the columns the last request used.
        List<String> currentColumns = new ArrayList<String>();
		updateColumns(currentColumns);
		boolean columnsSetChanged = false;
		if (!currentColumns.equals(columns)) {
			columnsSetChanged = true;
		}
        
        ids.clear();
        ids.addAll(currentIds);
        
        // With nothing changed and immediately false, nothing is downloaded now; the first
        // download comes after updatePeriod.
        if (immediately || idsChanged || columnsSetChanged) {
        	long lastUpdateDelay = System.currentTimeMillis() - lastUpdate;
        	
        	// A call less than 6 s after the last download (isBusy's window) is deferred to the end
        	// of that window rather than run.
        	// Handling that message also schedules the regular period, so return here skips
        	// nothing.
        	if (lastUpdateDelay < 6000L) {
        		handler.sendMessageDelayed(Message.obtain(handler, Messages.UPDATE), 6000L - lastUpdateDelay);
        		return;
        	}

	        // An empty id set skips the request but still falls through to scheduleUpdate.
	        if (ids.size() > 0) {
				downloadVehiclesDetails(ids);				
			}
		}
        
        scheduleUpdate();
    }

    public void stopPeriodicLocationUpdate() {
    	// cancel(true) may interrupt the worker. The callbacks below check isCancelled, so a
    	// cancelled task does not reach the listener.
    	if (currentTask != null) {
    		currentTask.cancel(true);
		}
    	handler.removeMessages(Messages.UPDATE);
	}

    /**
     * Returns true for 6 s after any download starts; for example, lastUpdate 4000 ms ago gives
     * true. After that window it returns true only while the current task is neither cancelled nor
     * FINISHED.
     */
    public boolean isBusy() {
  		if ((System.currentTimeMillis() - lastUpdate) < (1000L *6)) {
  			return true;
  		}
  		if (currentTask != null && !currentTask.isCancelled() && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
  			return true;
  		}
  		return false;
  	}
    
    private void scheduleUpdate() {
		handler.sendMessageDelayed(Message.obtain(handler, Messages.UPDATE), updatePeriod);
	}

    
	/**
	 * One-off download of a single vehicle. It leaves ids and the timer unchanged and is dropped
	 * while isBusy is true.
	 */
	public void downloadVehiclesDetails(Long id) {
		Set<Long> idsSet = new HashSet<Long>();
		idsSet.add(id);
		downloadVehiclesDetails(idsSet);
	}
	
	
	/**
	 * The parameter shadows the ids field; the handler passes the field itself.
	 */
	private void downloadVehiclesDetails(Set<Long> ids) {
		
		Log.v(TAG, "downloadVehiclesDetails");
		
		// A skipped call is only logged; nothing retries it until the next UPDATE.
		if (isBusy()) {
			Log.e(TAG, "isBusy");
			return;
		}
		
		// Stamped before the task starts, so the 6 s window counts from the request, not from the
		// reply.
		lastUpdate = System.currentTimeMillis();
		
		String userId = FinderApplication.Tools.getSessionController().getUserId();
		String passwordHash = FinderApplication.Tools.getSessionController().getPreferences().getPasswordHash();

		final GetObjectDataRequest request = new GetObjectDataRequest(ids);
			
		currentTask = new AbstractJSONRequestAsyncTask<GetObjectDataResult>(userId, passwordHash, request, GetObjectDataResult.class) {
				
				@Override
				protected void onPreExecute() {

					super.onPreExecute();
					
					// Columns are rebuilt on the main thread just before the request runs, and the
					// same names are appended to the request.
					columns.clear();
					updateColumns(columns);
					request.getColumns().addAll(columns);

					if (listener != null && !isCancelled()) {
						listener.onVehicleDownloadStarted();						
					}
				}
				
				@Override
				protected void onResponse(JSONResponse<GetObjectDataResult> result) {
					
					GetObjectDataResult response = result.getResponse();
					
					// Gives each returned vehicle the list of column names that was requested.
					for (int i = 0; i < response.getVehiclesCount(); i++) {
						response.getVehicle(i).updateColumnsNames(request.getColumns());
					}
					
					Log.v(TAG, "downloadVehicles " + response.getVehiclesCount());
					
					if (listener != null && !isCancelled()) {
						listener.onVehiclePositionsUpdated(response.getVehicles());
					}
				}
				
				@Override
				protected void onError(int code, String description) {
					
					Log.e(TAG, "onError [code " + code + "]");
					
					if (listener != null && !isCancelled()) {
						listener.onVehicleDownloadError(code);
					}
				}
			};
			currentTask.execute();
	}

	/**
	 * Appends and never clears, so callers pass a new or cleared list. The result holds every
	 * column of every default vehicle category, in order.
	 */
	private void updateColumns(List<String> columns) {
		List<CategoryItem> categoryItems = new LinkedList<CategoryItem>(Columns.Vehicle.getDefaultColumns());
		for(CategoryItem categoryItem : categoryItems) {
	    	columns.addAll(Arrays.asList(categoryItem.getColumns()));
	    }
	}

	
	/**
	 * Callbacks from the download task; none of them is called once the task is cancelled.
	 */
	public interface VehicleDownloaderListener {

		void onVehicleDownloadStarted();
		
		void onVehicleDownloadError(int code);
		
		void onVehiclePositionsUpdated(List<Vehicle> vehicles);

	}
	
	/**
	 * Holds the handler's message codes; the private constructor blocks instances.
	 */
	private final static class Messages {

		private static final int UPDATE = 0;

		private Messages() {
			
		}

	}

}
