/*
 * Plain mutable holder for a request's status, body, error text and headers; code() and data()
 * just return the public fields.
 */
package com.galvilin.monster.jd.request;

/**
 * The result of a request, as DYHttpConnection fills it and the engine reads it.
 */
public class DYHttpResponse 
{
	public int code;
	public byte[] data;
	public String errorMsg;
	// flattened as name, value, name, value, ...
	public String[] headers;
	
	public int code()
	{
		return code;
	}
	
	public byte[] data()
	{
		return data;
	}
}
