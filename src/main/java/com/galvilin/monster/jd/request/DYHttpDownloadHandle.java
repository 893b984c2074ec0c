/*
 * Runs one streaming HTTP request on its own thread and pushes the results to native code through
 * DYHttpConnection's callbacks, tagged with the handle number it was created with. startDownload
 * stores the request settings, marks the download running and starts the thread. run opens an
 * HttpURLConnection, through the system default proxy when one is set, and sends the body for
 * POST. It then reports the start, each chunk and the finish, in that order. cancelDownload only
 * clears the volatile isRunning flag, which the read loop checks after each read.
 */
package com.galvilin.monster.jd.request;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

public class DYHttpDownloadHandle implements Runnable 
{
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * Volatile because cancelDownload runs on a caller's thread while run reads the flag on the
	 * worker thread.
	 */
	private volatile boolean isRunning;
	private int handle;
	
	private int timeout;
	private String url;
	private HashMap<String, String> headers;
	private byte[] datas;
	private boolean isGetRequest;
	
	public DYHttpDownloadHandle(int downloadHandle)
	{
		handle = downloadHandle;
	}
	
	/**
	 * Returns an HTTP proxy built from android.net.Proxy's default host and port, or null to
	 * connect directly when no host is set or the lookup throws.
	 */
	private Proxy getDefaultProxy()
	{
		Proxy proxy = null;
	    try
	    {
	        String host = android.net.Proxy.getDefaultHost();
	        int port = android.net.Proxy.getDefaultPort();

	        if (host != null)
	        {
	            InetSocketAddress sa = new InetSocketAddress(host, port);
	            proxy = new Proxy(Proxy.Type.HTTP, sa);
	        }
	        else
	        {
	            proxy = null;
	        }
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    
	    return proxy;
	}
	
	/**
	 * The three wrappers catch exceptions from the native callbacks so one thrown there does not
	 * escape run.
	 */
	private void onDownloadFinish(String errorInfo)
	{
		try
		{
			DYHttpConnection.onDownloadFinish(handle, errorInfo);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void onDownloadReceiving(byte[] bytes)
	{
		try
		{
			DYHttpConnection.onDownloadReceiving(handle, bytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void onDownloadStart(long totalBytes, DYHttpResponse response)
	{
		try
		{
			DYHttpConnection.onDownloadStart(handle, totalBytes, response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * True only for the first cancel of a running download; later calls and calls after completion
	 * return false, and the worker thread still ends by calling onDownloadFinish.
	 */
	public boolean cancelDownload()
	{
		boolean bRet = false;
		
		if(isRunning)
		{
			bRet = true;
			isRunning = false;
		}
		
		return bRet;
	}
	
	@Override
	public void run() 
	{
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String errorInfo = "";
		
		try 
		{
			URL remoteUrl = new URL(url);

	        Proxy mProxy = getDefaultProxy();
	        if(mProxy != null)
	        	connection = (HttpURLConnection)remoteUrl.openConnection(mProxy);
	        else
	        	connection = (HttpURLConnection)remoteUrl.openConnection();
	        
	        connection.setDoInput(true);
	        connection.setUseCaches(true);
	        // Both timeouts use the same value, in milliseconds as HttpURLConnection defines them.
	        connection.setConnectTimeout(timeout);
	        connection.setReadTimeout(timeout);
	        connection.setInstanceFollowRedirects(true);
	        
	        if(headers != null)
	        {
	        	for(String key : headers.keySet())
	        	{
	        		connection.setRequestProperty(key, headers.get(key));
	        	}
	        }

	        if(isGetRequest)
	        {
	        	connection.setDoOutput(false);
	        	connection.setRequestMethod("GET");
	        }
	        else
	        {
	        	connection.setDoOutput(true);
	        	connection.setRequestMethod("POST");
	        }
	        
	        connection.connect();
	        
	        // The body is written after connect and before getInputStream; a GET never writes a
	        // body.
	        if(!isGetRequest && datas != null)
	        {
	        	outputStream = connection.getOutputStream();
	        	outputStream.write(datas);
	        }
	        
	        inputStream = connection.getInputStream();
	        	
	        // getContentLength gives -1 when the server sends no length, and that is reported to
	        // onDownloadStart as 0.
	        long contentLength = connection.getContentLength();
	        if(contentLength < 0)
	        	contentLength = 0;
	
	        DYHttpResponse response = new DYHttpResponse();
	        response.code = connection.getResponseCode();
	
	        // onDownloadStart receives only the status code, with no headers or body.
	        onDownloadStart(contentLength, response);
	        
	        // A read of 0 or -1 ends the loop; because read runs before the isRunning check, a
	        // cancel can cost one extra read whose bytes are dropped.
	        byte[] bytes = new byte[BUFFER_SIZE];
	        int count = 0;
	        // stops early once cancelDownload() clears isRunning
	        while((count = inputStream.read(bytes)) > 0 && isRunning)
	        {
	        	// Each chunk is copied to an array of exactly count bytes because the buffer is
	        	// reused by the next read.
	        	byte[] tmpBytes  = new byte[count];
	        	 System.arraycopy(bytes, 0, tmpBytes, 0, count);
	        	onDownloadReceiving(tmpBytes);
	        }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			errorInfo = e.toString();
		}
		finally
		{
			try
			{
				if(outputStream != null)
					outputStream.close();
		        
		        if(inputStream != null)
		        	inputStream.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Cleared here too, so a cancel after completion returns false; onDownloadFinish gets
			// an empty string on success or after a cancel, and the exception text on failure.
			isRunning = false;
			onDownloadFinish(errorInfo);
		}
	}

	/**
	 * The fields and isRunning are set before Thread.start, which makes them visible to run on the
	 * new thread; the call returns at once.
	 */
	public void startDownload(int timeout, String url, HashMap<String, String> headers, byte[] datas, boolean isGetRequest)
	{
		this.timeout = timeout;
		this.url = url;
		this.headers = headers;
		this.datas = datas;
		this.isGetRequest = isGetRequest;
		isRunning = true;
		
		new Thread(this).start();
	}
}
