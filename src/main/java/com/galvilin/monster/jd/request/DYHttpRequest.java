/*
 * Factory for Apache HttpClient instances configured from the platform's proxy settings. Each call
 * builds a fresh client with its own connections, so nothing is shared between callers.
 */
package com.galvilin.monster.jd.request;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

public class DYHttpRequest 
{
	/**
	 * A client with connect and read timeouts of timeout ms, through the device's default HTTP
	 * proxy when one is set.
	 */
	public static HttpClient getNewInstance(Context context, int timeout)
	{
		// In RequestConfig a timeout of 0 means no limit, and a negative value means the system
		// default.
		RequestConfig.Builder config = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setSocketTimeout(timeout);
		
		// Null when no proxy is configured, which leaves the config without a proxy.
		String host = android.net.Proxy.getDefaultHost();
		if(host != null)
		{
			config.setProxy(new HttpHost(host, android.net.Proxy.getDefaultPort()));
		}
		
		return HttpClientBuilder.create().setDefaultRequestConfig(config.build()).build();
	}
}
