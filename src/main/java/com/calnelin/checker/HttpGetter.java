package com.calnelin.checker;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

class HttpGetter {

	private static final int MAX_RETRIES = 5;
	
	/**
	 * Failed attempts of the call in progress. Reset when the call succeeds or gives up, so each
	 * GetResponse or Post call on this object gets the full number of retries.
	 */
	private int retries = 0;

	
	public class MaxRetriesException extends Exception {
		private static final long serialVersionUID = 1L;

		public MaxRetriesException(String message) {
			super(message);
		}
	}
	
	/**
	 * Non-IOException failures are not retried, and the body is returned whatever the HTTP status
	 * is.
	 */
	public String GetResponse(String url, int connTimeout, int dataTimeout) throws MaxRetriesException {
		String result = "";
		
		try {
			HttpParams httpParameters = new BasicHttpParams();
			/* Set the timeout in milliseconds until a connection is established.
			The default value is zero, that means the timeout is not used. */
			HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeout);
			
			/* Set the default socket timeout (SO_TIMEOUT) 
			in milliseconds which is the timeout for waiting for data. */
			HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
	
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(url);
			// Asks intermediate caches to revalidate, so repeated polls get fresh data.
			request.addHeader( "Cache-Control", "no-cache" );
			HttpResponse httpResponse = httpClient.execute(request);
			HttpEntity httpEntity = httpResponse.getEntity();
			result = EntityUtils.toString(httpEntity);
			httpClient.getConnectionManager().shutdown();
			retries = 0;
	
		} catch (IOException e) {
	        // Retries at once and recursively with no delay. From zero, attempts one through six
	        // each fail and raise the count, and the sixth throws, so there are 6 attempts in all.
	        retries++;
	        
	        if (retries > MAX_RETRIES) {
	        	retries = 0;
	        	Log.e("IOException", "MAX RETRY LIMIT REACHED");
	        	throw new MaxRetriesException("Max retry limit reached.");
	        }
	        
	        Log.e("IOException", "Will retry.. (" + retries + ")");
	        result = GetResponse(url, connTimeout, dataTimeout);
		}
		return result;
	}
	
	public String Post(String url, int connTimeout, int dataTimeout, List<NameValuePair> nameValuePairs) throws MaxRetriesException {
		String result = "";    
		
		try {
			HttpParams httpParameters = new BasicHttpParams();
			/* Set the timeout in milliseconds until a connection is established.
			The default value is zero, that means the timeout is not used. */
			HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeout);
			
			/* Set the default socket timeout (SO_TIMEOUT) 
			in milliseconds which is the timeout for waiting for data. */
			HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
	
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost request = new HttpPost(url);
			HttpContext localContext = new BasicHttpContext();
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(request, localContext);
			HttpEntity httpEntity = httpResponse.getEntity();
			
			result = EntityUtils.toString(httpEntity);
			httpClient.getConnectionManager().shutdown();
			retries = 0;
		} catch (IOException e) {
	        // The same retry rule as GetResponse.
	        retries++;
	        
	        if (retries > MAX_RETRIES) {
	        	retries = 0;
	        	Log.e("IOException", "MAX RETRY LIMIT REACHED");
	        	throw new MaxRetriesException("Max retry limit reached.");
	        }
	        
	        Log.e("IOException", "Will retry.. (" + retries + ")");
	        result = Post(url, connTimeout, dataTimeout, nameValuePairs);
		}
		
		return result;
	}
}
