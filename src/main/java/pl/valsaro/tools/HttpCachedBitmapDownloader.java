/*
 * Fetches bitmaps by URL and keeps a file cache in the app's private storage in front of the
 * network. asyncDownloadResource tries the cached file first. Only on a miss does it download over
 * HTTP and write the decoded bitmap back, so a later request for the same URL is served locally.
 * Each cache file is named by the MD5 of its URL, and reads and writes of these files lock on the
 * instance. A failed download or a missing cache file yields null instead of an exception.
 */
package pl.valsaro.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pl.valsaro.utils.AbstractCachedResourceDownloader;
import pl.valsaro.utils.MD5;
import pl.valsaro.utils.StreamUtils;

/**
 * An implementation of {@link AbstractCachedResourceDownloader} that 1.) downloads images and 2.) caches them in
 * the internal storage.
 */
public class HttpCachedBitmapDownloader extends AbstractCachedResourceDownloader<String, Bitmap>
{
	//
	// Constants
	// 
	
	private static final String TAG = HttpCachedBitmapDownloader.class.getName();
	
	//
	// Fields
	//
	
	private final Context context;

	/**
	 * Used only to open cache files in the app's private storage.
	 */
	public HttpCachedBitmapDownloader(Context context)
	{
		this.context = context;
	}
	
	//
	// Overriden
	//	
	
	@Override
	protected Bitmap asyncDownloadResource(String resourceIdentifier)
	{
		// A cache hit returns at once with no network access. A cached file that fails to decode
		// also gives null, so it falls through to a fresh download.
		Bitmap result = getFromInternalStorage(resourceIdentifier);
		if (result == null)
		{
            result = downloadBitmap(resourceIdentifier);
            // Only a successfully decoded bitmap is cached, so a failed download is retried on the
            // next request.
            if (result != null)
            {
                writeToInternalStorage(resourceIdentifier, result);
            }
			
		}		
		return result;
	}
		
	//
	// private methods
	//
	
    private Bitmap downloadBitmap(String url) 
    {
  	    // Start time for the verbose log entry that records download plus decode time.
  	    final long start = System.currentTimeMillis();
    	
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        
        final HttpParams params = new BasicHttpParams();   
        // 20000 ms, or 20 seconds, both to establish the connection and as the longest wait for
        // data while reading.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        getRequest.setParams(params);
        
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 counts as a miss, and nothing is decoded or cached.
            if (statusCode != HttpStatus.SC_OK) { 
                Log.w(TAG, "Error " + statusCode + "while retrieving bitmap from " + url);
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent(); 
                    // decodeStream returns null for data that is not a decodable image, and the
                    // caller treats that like a failed download.
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    
                    final long downloadTime = System.currentTimeMillis() - start;
                    Log.v(TAG, url + " [" + downloadTime + " ms]");
                    
                    return bitmap;
                } finally {
                    // Closing the stream and consuming the entity release the connection even when
                    // decoding throws.
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Aborting drops the connection, so a failure in the middle of a transfer does not
            // leave a half-read response open.
            getRequest.abort();
            Log.w(TAG, "Error while retrieving bitmap from " + url, e);
            
            return null;
        } finally {
            if (client != null) {
                // Each call creates its own client, so its connection manager is shut down on
                // every exit path, including returns from inside the try.
                client.getConnectionManager().shutdown(); 
            }
        }        
        // Reached only when a 200 response carries no entity.
        return null;
    }
    
    private Bitmap getFromInternalStorage(String resourceIdentifier) {
    	// The MD5 of the URL serves as the file name, so the same URL always maps to the same
    	// cache file.
    	final String nameHash = MD5.get(resourceIdentifier);
    	
    	// Locking on the instance keeps a read from running while another thread of this
    	// downloader is writing the file.
    	synchronized(this) {
	    	Bitmap result = null;
	    	try {
	    		final FileInputStream fis = context.openFileInput(nameHash);
	    		try {
	    			result = BitmapFactory.decodeStream(fis);
	    		} finally {
	    			StreamUtils.closeStreamIfNotNull(fis);
	    		}
	    	} catch (FileNotFoundException e ) {
	    		// no internal storage file for that resource -- proceeding as normal
	    	}    	
	    	return result;
    	}
    }
    
    private void writeToInternalStorage(String resourceIdentifier, Bitmap bitmapToWrite) {
    	final String nameHash = MD5.get(resourceIdentifier);
    	
    	synchronized(this) {
	    	try {
	    		final FileOutputStream fos = context.openFileOutput(nameHash, Context.MODE_PRIVATE); 
	    		try {
		    		// PNG is lossless, so the quality value 90 is ignored, and the file holds the
		    		// bitmap exactly as decoded.
		    		bitmapToWrite.compress(Bitmap.CompressFormat.PNG, 90, fos);	    			
	    		} finally {
	    			StreamUtils.closeStreamIfNotNull(fos);
	    		}
	    	} catch (FileNotFoundException e ) {
	    		// caching is optional; the bitmap is simply not stored
	    	} 	
    	}
    }
}
