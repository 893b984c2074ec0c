/*
 * Bridges HTTP work between native code and Java. Plain GET and POST calls run synchronously
 * through a client from DYHttpRequest and return a DYHttpResponse. Streaming downloads are handed
 * to DYHttpDownloadHandle objects, which are registered by an integer handle in a shared table and
 * report back through the three native callbacks. sendDYRequest adds a signed protocol on top of
 * GET: it sorts and URL-encodes the parameters, signs them with MD5 and a static request key, and
 * adds a timestamp seed. It then checks the JSON reply's seed and MD5 sign after base64-decoding
 * the payload and XORing it with a static key.
 */
package com.galvilin.monster.jd.request;

import android.util.Log;

import com.galvilin.monster.jd.EncryptHelper;
import com.galvilin.monster.jd.MD5Util;
import com.galvilin.monster.jd.Monster;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DYHttpConnection 
{
	/**
	 * Maps each native-side handle number to its download so cancelDownloadRequest can find it;
	 * Hashtable's synchronized access lets registration and cancel come from other threads than
	 * the ones running downloads.
	 */
	private static Hashtable<Integer, DYHttpDownloadHandle> downloadHandles = new Hashtable<Integer, DYHttpDownloadHandle>();
	/**
	 * Appended to the parameter string (request) and to the decoded payload (response) before MD5;
	 * together with xorKey these are read on every sendDYRequest call.
	 */
	static String md5requestKey="";
	static String md5responseKey="";
	static String xorKey="";
	
	/**
	 * Implemented in native code; a download reports once to onDownloadStart with status and
	 * length, then each chunk to onDownloadReceiving, then onDownloadFinish with an empty string
	 * on success or the exception text.
	 */
	public static native void onDownloadStart(int handle, long totalBytes, DYHttpResponse response);
	public static native void onDownloadReceiving(int handle, byte[] bytes);
	public static native void onDownloadFinish(int handle, String errorInfo);
	
	 public static class MapKeyComparator implements Comparator<String>
	 {
		 
		    public int compare(String str1, String str2) {
		     
		        return str1.compareTo(str2);
		    }
	 }
	 
	 /**
	  * Copies into a TreeMap ordered by String.compareTo, so keys come out in code-unit order
	  * (uppercase before lowercase); returns null rather than an empty map when given null or
	  * empty input.
	  */
	 public static Map<String, String> sortMapByKey(Map<String, String> map) {  
	        if (map == null || map.isEmpty()) {  
	            return null;  
	        }  
	        Map<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());  
	        sortMap.putAll(map);  
	        return sortMap;  
	    }  
	
	/**
	 * Returns true only if the handle is registered and its download was still running; an unknown
	 * handle or an already finished download yields false.
	 */
	public static boolean cancelDownloadRequest(int handle)
	{
		boolean bRet = false;
		try
		{
			if(downloadHandles.containsKey(handle))
			{
				DYHttpDownloadHandle downloadHandle = downloadHandles.get(handle);
				bRet = downloadHandle.cancelDownload();
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return bRet;
	}
	
	/**
	 * Registers the handle before the worker thread starts so a cancel issued right away finds it;
	 * reusing a handle number replaces the earlier entry.
	 */
	public static void sendDownloadRequest(int handle, int timeout, String url, HashMap<String, String> headers, byte[] datas, boolean isGetRequest)
	{
		DYHttpDownloadHandle downloadHandle= new DYHttpDownloadHandle(handle);
		downloadHandles.put(handle, downloadHandle);
		downloadHandle.startDownload(timeout, url, headers, datas, isGetRequest);
	}
	
	/**
	 * Returns true and puts the decrypted payload in strJson[0] only when the reply has HTTP 200,
	 * JSON code 100, the seed that was sent and a matching sign; otherwise errorInfo[0] gets the
	 * server msg when the code or seed check fails, or an empty string for HTTP, parse or sign
	 * failures.
	 */
	public static boolean sendDYRequest(String url,TreeMap<String,String> params, String[] errorInfo, String[] strJson )
	{
		boolean isSuccess = false;
		String url_path = url;
		
        //排序   
		Map<String, String> sortKeyMap = sortMapByKey(params);
		String paramStr = "";
		String sign;
        // Builds key=value pairs joined by &, with values URL-encoded as UTF-8 and null values
        // left empty; for example {b=2, a="x y"} gives "a=x+y&b=2".
        for(Map.Entry<String, String> urlEntry : sortKeyMap.entrySet()) {  
        	String tkey = urlEntry.getKey();
        	String tValue ="";	
        	try { //utf-8
        		if(urlEntry.getValue()!=null)  
        		tValue = URLEncoder.encode(urlEntry.getValue(),"utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
        		if(paramStr.length()!=0)
        			paramStr+="&";
        		paramStr+=tkey+"="+tValue;
        } 
		
		//签名加密
        Log.e("dylog","before md5:"+paramStr+md5requestKey);
		// The sign covers only the sorted parameters plus the request key; the seed is appended
		// afterward, so it is not signed, and the server must echo it back for the reply to be
		// accepted.
		sign = MD5Util.getMD5String(paramStr+md5requestKey);
		String seed=System.currentTimeMillis()+"";
		paramStr+="&sign="+sign;
		paramStr+="&seed="+seed;
		url_path = url_path+"?"+paramStr;
		
		 Log.e("dylog","url:   "+url_path);
		// Fixed timeout of 5000 and no headers; the URL carries all parameters, the sign and the
		// seed.
		DYHttpResponse response = sendGetRequest(5000,url_path,null);
		
		if(response.code() !=200)
		{
			errorInfo[0] = "";
			isSuccess = false;
		}
		else
		{	
			String result = new String(response.data());
			  Log.e("dylog","result:   "+result);
			 try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				
				String _seed = json.getString("seed");
				String _sign = json.getString("sign");
				String _data = json.getString("data");
				String _msg= json.getString("msg");
				Log.e("dylog",_msg);
				// Seed equality ties the reply to this call's timestamp, so a reply carrying
				// another seed is rejected.
				if(code==100&&_seed.equals(seed))
				{		
						byte[] bBase64Data = EncryptHelper.base64Decode(_data);
						String lastData = new String(bBase64Data);
						Log.e("dylog","lastData:   "+lastData);
						// Order matters: base64-decode, then XOR with xorKey, then MD5 the
						// plaintext plus the response key and compare the result with the sign
						// field.
						lastData = EncryptHelper.xorEncry(lastData, xorKey);
						Log.e("dylog","lastData:   "+lastData);
						String checkSign= MD5Util.getMD5String(lastData+md5responseKey);
						if(_sign.equals(checkSign))
						{
							strJson[0] = lastData; 
							isSuccess = true;
						}	
						else
						{
							Log.e("dylog","failed sign");
							errorInfo[0] = "";
							isSuccess = false;
						}
				}
				else
				{
					errorInfo[0] = json.getString("msg");
					isSuccess = false;
				}
				
			} catch (JSONException e) {
				errorInfo[0] = "";
				isSuccess = false;
			}	
		}

	    return isSuccess;
	}
	
	public static DYHttpResponse sendHttpRequest(int timeout, String strUrl, HashMap<String, String> headers, byte[] datas, boolean isGetRequest)
	{
		DYHttpResponse response;
		
		// A POST without a body falls back to GET, whatever isGetRequest says.
		if(isGetRequest || datas == null)
		{
			response = sendGetRequest(timeout, strUrl, headers);
		}
		else
		{
			response = sendPostRequest(timeout, strUrl, headers, datas);
		}
		
		// Gives callers a non-null data array, empty when the request failed.
		if(response != null && response.data == null)
			response.data = new byte[0];

		return response;
	}
	
	/**
	 * Unlike sendGetRequest, this does not collect response headers; any exception, including one
	 * from execute, sets code -1 and puts the exception text in errorMsg.
	 */
	public static DYHttpResponse sendPostRequest(int timeout, String strUrl, HashMap<String, String> headers, byte[] datas)
	{
		DYHttpResponse response = new DYHttpResponse();
		try
		{
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(datas);
            HttpPost httpPost = new HttpPost(strUrl);
            httpPost.setEntity(byteArrayEntity);
            
            if(headers != null)
            {
            	for(String key : headers.keySet())
            	{
            		httpPost.addHeader(key, headers.get(key));
            	}
            }
            
            HttpResponse httpResponse = DYHttpRequest.getNewInstance(Monster.instance, timeout).execute(httpPost);
            byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
            response.data = bytes;
            response.code = httpResponse.getStatusLine().getStatusCode();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response.code = -1;
			response.errorMsg = e.toString();
		}
		
		return response;
	}
	
	/**
	 * Returns the status, body and headers; on any exception the code is -1, errorMsg holds the
	 * exception text, and data and headers are left as the new response had them.
	 */
	public static DYHttpResponse sendGetRequest(int timeout, String strUrl, HashMap<String, String> headers)
	{
		DYHttpResponse response = new DYHttpResponse();
		try
		{
            HttpGet httpGet = new HttpGet(strUrl);
            
            if(headers != null)
            {
            	for(String key : headers.keySet())
            	{
            		httpGet.addHeader(key, headers.get(key));
            	}
            }
            
            HttpResponse httpResponse = DYHttpRequest.getNewInstance(Monster.instance, timeout).execute(httpGet);
            byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
            
            Header[] responseHeaders = httpResponse.getAllHeaders();
            if(responseHeaders != null)
            { 
            	int count = responseHeaders.length;
            	
            	// flattened as name, value, name, value, ...
            	String[] heads = new String[count*2];
            	// Entry i lands at indexes 2i and 2i+1, so three headers fill a six-element array.
            	for(int i=0; i<count; ++i)
            	{
            		Header tmpHead = responseHeaders[i];
            		heads[i*2] = tmpHead.getName();
            		heads[i*2+1] = tmpHead.getValue();
            	}
    
            	response.headers = heads;
            } 
            
           	response.data = bytes;
            response.code = httpResponse.getStatusLine().getStatusCode();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response.code = -1;
			response.errorMsg = e.toString();
		}
		
		return response;
	}
}
