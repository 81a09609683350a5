/*
 * Holds one HTTP call: the caller sets url, method and parameters, then runs it on the calling
 * thread or on a new worker thread. GET sends the parameters as a query string with encoded
 * values, while POST, PUT and DELETE all go out as a form-encoded POST. Both paths leave the
 * status code, the response and the body text in fields read through getResult and
 * getResultStatus, and only status 200 counts as success. An asynchronous run is tracked by
 * requestId and one worker thread. cancelRequest or a newer run detaches it, so its listener is
 * not called.
 */
package com.calladex.calladex;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HTTPRequest {

	protected DefaultHttpClient httpClient;
	protected List <NameValuePair> params;
	protected String url;
	protected String method;
	protected int responseStatus;
	protected String result;
	protected HttpResponse response;
	protected HttpRequestBase request;
	/**
	 * Id of the tracked asynchronous run; 0 means none, and cancelRequest only interrupts the
	 * thread when its argument equals this value.
	 */
	protected int requestId;
	private HTTPRequestListener listener;
	
	/**
	 * The one worker thread whose completion may reach the listener; null when no run is tracked.
	 */
	private Thread requestThread;
	
	public HTTPRequest(DefaultHttpClient client){
		httpClient = client;
		params = new ArrayList<NameValuePair>(2);
        requestThread = null;
	}
	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setMethod(String method){
		this.method = method;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void addParam(String paramName, String paramValue){
		params.add(new BasicNameValuePair(paramName, paramValue));
	}
	
	public String getResult(){
		return this.result;
	}
	
	public int getResultStatus(){
		return this.responseStatus;
	}
	
	/**
	 * Blocks until the body has been read; returns true only for status 200.
	 */
	public boolean executeSynchronous(){
	    return execute(null, 0, true);
	}
	
	/**
	 * Returns as soon as the worker starts, so true means only that the request was built; the
	 * outcome comes through listener.
	 */
	public boolean executeAsynchronous(HTTPRequestListener listener, int requestId){
	    return execute(listener, requestId, false);
	}
	
	private boolean execute(HTTPRequestListener listener, int requestId, boolean synchronous) {
        boolean success = true;
        try {
            // url and method must be set first; the method is matched ignoring case.
            if (method.compareToIgnoreCase("GET") == 0) {
                // Cancels the tracked run and clears the listener, so an earlier asynchronous run
                // on this object stops reporting.
                cancelRequest(this.requestId);
    
                StringBuilder urlBuilder = new StringBuilder(url);
                
                if (params != null) {
                    Iterator<NameValuePair> listIterator = params.iterator();
                    if (listIterator.hasNext()) {
                        NameValuePair param = listIterator.next();
    
                        urlBuilder.append("?" + param.getName() + "=" + Uri.encode(param.getValue()));
                        while (listIterator.hasNext()) {
                            param = listIterator.next();
                            urlBuilder.append("&" + param.getName() + "=" + Uri.encode(param.getValue()));
                        }
                    }
                }
    
                // Kept in a field because the worker thread reads request from this object.
                request = new HttpGet(urlBuilder.toString());
                
                if(!synchronous){
                    createRequestThread(listener, requestId);
                }else{
                    response = httpClient.execute(request);
                    responseStatus = response.getStatusLine( ).getStatusCode( );
                    readResult(); 
                    // The body is read before the status check, so result also holds the body of a
                    // non-200 reply.
                    if(responseStatus != 200 ) {
                        success = false;
                    }
                }
            } else if (method.compareToIgnoreCase("POST") == 0 || method.compareToIgnoreCase("PUT") == 0
                    || method.compareToIgnoreCase("DELETE") == 0) {
    
                cancelRequest(this.requestId);
    
                // PUT and DELETE are sent as POST with the real method as a parameter
                addParam("sf_method", getMethod());
    
                HttpPost postRequest = new HttpPost(getUrl());
    
                // The body is the form encoding of params with sf_method last, e.g.
                // "name=x&sf_method=PUT".
                postRequest.setEntity(new UrlEncodedFormEntity(params));
                
                request = postRequest;    
                
                if(!synchronous){
                    createRequestThread(listener, requestId);
                }else{
                    response = httpClient.execute(request);
                    responseStatus = response.getStatusLine( ).getStatusCode( );
                    readResult(); 
                    if(responseStatus != 200 ) {
                        success = false;
                    }
                }
            } else {
                // Any other method sends nothing and leaves status and result as they were.
                success = false;
            }
        } catch (ClientProtocolException e) {
            result = e.getMessage();
            // Protocol and I/O failures are recorded as status 404, with the exception message as
            // result.
            responseStatus = 404;
            success = false;
        } catch (IOException e) {
            result = e.getMessage();
            responseStatus = 404;
            success = false;
        }
        
        return success;
	}
	
	/**
	 * With no response or no entity, result keeps its earlier value.
	 */
	private void readResult() throws IllegalStateException, IOException{
        if( response != null) {
            HttpEntity entity = response.getEntity();
            if( entity != null) {
                InputStream instream = entity.getContent();
                this.result = convertStreamToString( instream);
            }
        }
	}
	
	/**
	 * Each line gets "\n" appended, so "\r\n" endings become "\n" and a body with no final newline
	 * gains one. Bytes are decoded with the platform default charset. On a read error the text
	 * read so far is returned, and the stream is closed in the finally block.
	 */
	private static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder stringBuilder = new StringBuilder();
	 
	    String line = null;
	 
	    try {
	        while ((line = reader.readLine()) != null) {
	            stringBuilder.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * The listener is cleared even when the id does not match, but the thread is interrupted only
	 * on a match. Either way the thread is forgotten and the id reset to 0.
	 */
	public void cancelRequest(int requestId) {
	    listener = null;
		if(requestThread!=null && requestId == this.requestId){
		    ((HTTPRequestThread)requestThread).cancelRequest();
		}
		
		requestThread = null;
		this.requestId = 0;
	}
	
	/**
	 * Leaves the worker running and tracked; it finishes without reporting because the listener is
	 * null.
	 */
	public void endRequestForgettingListener(){
	    listener = null;
	    this.requestId = 0;
	}
	
	/**
	 * Builds the same query string as the GET path but without Uri.encode, so q="a b" gives "?q=a
	 * b". After a POST-style execute it also shows sf_method.
	 */
	public String convertHTTPRequestURLToString(){
	    Iterator <NameValuePair> listIterator = this.params.iterator();
	    StringBuilder urlBuilder = new StringBuilder(this.url);
	    
	    if (listIterator.hasNext()) {
            NameValuePair param = listIterator.next();

            urlBuilder.append("?" + param.getName() + "=" + param.getValue());
            while (listIterator.hasNext()) {
                param = listIterator.next();
                urlBuilder.append("&" + param.getName() + "=" + param.getValue());
            }
        }
	    
	    return urlBuilder.toString();
	}
	
	/**
	 * id and listener are set before start(), since onThreadEnded reads them on the worker when it
	 * finishes.
	 */
	private void createRequestThread(HTTPRequestListener listener, int requestId){
	    // Any tracked thread is cancelled first, so one object never has two threads that can
	    // report.
	    if(requestThread!=null) cancelRequest(this.requestId);
	    
	    this.requestId = requestId;
        this.listener = listener;
        
        this.requestThread = new HTTPRequestThread(this);
        this.requestThread.start();
	}
	
	/**
	 * Reads listener and requestId when the thread finishes, not when it starts. Only the tracked
	 * thread reports, so a cancelled one never reaches the listener of a later run.
	 */
	private void onThreadEnded(boolean success){
		if(listener!=null && Thread.currentThread() == requestThread){
		    if(success)
		        listener.onHTTPRequestFinished(requestId, this);
		    else
		        listener.onHTTPRequestFailed(requestId, this);
		}
	}
	
	/**
	 * Runs the prepared request off the caller's thread and writes response, status and result
	 * straight into the owning HTTPRequest.
	 */
	private class HTTPRequestThread extends Thread{
	    private HTTPRequest httpRequest;
	    /**
	     * Set by cancelRequest and checked only after execute returns.
	     */
	    public boolean endNotification;
	    
	    public HTTPRequestThread(HTTPRequest req){
	        this.httpRequest = req;
	        this.endNotification = false;
	    }
	    
	    @Override
	    public void run(){
	        try {    
	            this.httpRequest.response = this.httpRequest.httpClient.execute(this.httpRequest.request);
	            
	            this.httpRequest.responseStatus = this.httpRequest.response.getStatusLine( ).getStatusCode( );
	            
	            // If cancelRequest ran while execute was blocked, the body is not read but consumed,
	            // which gives the connection back to the pool, and failure is reported. As on the
	            // synchronous path, only status 200 counts as success.
	            if(endNotification) {
	                HttpEntity entity = this.httpRequest.response.getEntity();
	                if (entity != null) entity.consumeContent();
	                this.httpRequest.onThreadEnded(false);
	            } else {
	                this.httpRequest.readResult(); 
	                this.httpRequest.onThreadEnded(this.httpRequest.responseStatus == 200);
	            }
            } catch (ClientProtocolException e) {
                // Unlike the synchronous path, a failure here leaves responseStatus and result
                // unchanged.
                this.httpRequest.onThreadEnded(false);
            } catch (IOException e) {
                this.httpRequest.onThreadEnded(false);
            }
	    }
	    
	    /**
	     * The flag decides what run does once execute returns; interrupt is sent as well.
	     */
	    public void cancelRequest(){
	        this.endNotification = true;
	        this.interrupt();
	    }
	}

}
