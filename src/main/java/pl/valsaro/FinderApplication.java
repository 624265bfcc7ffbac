/*
 * Builds the app-wide services once in onCreate and keeps them in static fields: the session
 * controller, cached object store, column name translator, bitmap downloader, tile cache and the
 * loading-tile bitmap. The nested Tools class hands these out to activities without needing a
 * Context. The fields are set only in onCreate, so the getters return null until the application
 * has been created. Tools also runs the logout flows. Each flow starts the next screen, replaces
 * the activity's intent with the logout action and finishes the activity. A complete logout also
 * swaps the cached object store for a fresh one.
 */
package pl.valsaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import pl.valsaro.activities.LoginActivity;
import pl.valsaro.activities.ServerErrorFullActivity;
import pl.valsaro.map.tile.TilesRluCache;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.CachedObjectStore;
import pl.valsaro.tools.CachedObjectStoreImpl;
import pl.valsaro.tools.ColumnNameTranslator;
import pl.valsaro.tools.ColumnNameTranslatorImpl;
import pl.valsaro.tools.HttpCachedBitmapDownloader;
import pl.valsaro.tools.SessionController;

/**
 * The application: creates the shared services once and hands them out through {@link Tools}.
 */
public class FinderApplication extends Application {

	/** Font assets, see src/main/assets. */
	public static String TypeFaceCommon = "TeleGroteskHal.ttf";
	public static String TypeFaceBold = "bold.ttf";

	private static final String LOGOUT_ACTION = "pl.finder.LOGOUT";
	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes, the size limit given to TilesRluCache.
	 */
	private static final int TILES_CACHE_SIZE_BYTES = 8 * 1024 * 1024;

	/**
	 * These are static so the Tools getters can reach them without a Context. onCreate writes them
	 * all, and doCompleteLogout replaces cachedObjectStore again.
	 */
	private static SessionController sessionController;
	private static CachedObjectStore cachedObjectStore;
	private static ColumnNameTranslator columnNameTranslator;
	private static HttpCachedBitmapDownloader resourceCache;
	private static TilesRluCache commonTilesCache;
	private static Bitmap sharedLoadingBitmap;

	@Override
	public void onCreate() {
		super.onCreate();
		sessionController = new SessionController(this);
		cachedObjectStore = CachedObjectStoreImpl.build();
		columnNameTranslator = new ColumnNameTranslatorImpl(this);
		resourceCache = new HttpCachedBitmapDownloader(this);
		commonTilesCache = new TilesRluCache(TILES_CACHE_SIZE_BYTES);
		// Decoded once here, so every caller of getSharedLoadingBitmap gets the same Bitmap
		// instance instead of decoding its own.
		sharedLoadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_tile);
	}

	public static class Tools {

		public static SessionController getSessionController() {
			return sessionController;
		}

		public static CachedObjectStore getCachedObjectStore() {
			return cachedObjectStore;
		}

		public static ColumnNameTranslator getColumnNameTranslator() {
			return columnNameTranslator;
		}

		public static HttpCachedBitmapDownloader getResourceCache() {
			return resourceCache;
		}

		public static TilesRluCache getCommonTilesCache() {
			return commonTilesCache;
		}

		public static Bitmap getSharedLoadingBitmap() {
			return sharedLoadingBitmap;
		}

		/**
		 * Clears the stored credentials, ends the session, shows the login screen and finishes the
		 * activity with the logout action, so MainTabActivity closes the tabs too.
		 */
		public static void doCompleteLogout(Activity activity) {
			// The order is fixed: the stored credentials go first, then the session ends, then the
			// store is rebuilt, all before the login screen is started.
			sessionController.getPreferences().clearCredentails();
			sessionController.logout();
			// The store caches the logged-out user's vehicles.
			cachedObjectStore = CachedObjectStoreImpl.build();
			activity.startActivity(new Intent(activity, LoginActivity.class));
			// The intent is replaced before finish, so code that reads this activity's intent
			// after it ends sees LOGOUT_ACTION instead of the intent it was started with.
			activity.setIntent(new Intent(LOGOUT_ACTION));
			activity.finish();
		}

		public static void doCompleteLogoutWithConfirmation(final Activity activity) {
			// Only the positive button logs out. The negative button has a null listener, so it
			// just dismisses the dialog and nothing changes.
			new AlertDialog.Builder(activity)
				.setMessage(R.string.settings_logout_warning)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doCompleteLogout(activity);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
		}

		/**
		 * Shows the server error for a code that requires logout; its relogin button does the
		 * complete logout. The activity finishes with the logout action.
		 */
		public static void doErrorLogout(Activity activity, int errorCode) {
			// Unlike doCompleteLogout, this method clears no credentials and keeps the cached
			// store. It only passes the error code on to the error screen in an extra.
			Intent intent = new Intent(activity, ServerErrorFullActivity.class);
			intent.putExtra(ServerErrorFullActivity.EXTRA_SERVER_ERROR_CODE, errorCode);
			activity.startActivity(intent);
			activity.setIntent(new Intent(LOGOUT_ACTION));
			activity.finish();
		}
	}
}
