/*
 * Callbacks for asynchronous HTTPRequest outcomes, called from the worker thread.
 */
package com.calladex.calladex;

public interface HTTPRequestListener {
	void onHTTPRequestFinished(int requestId, HTTPRequest httpRequest);
	void onHTTPRequestFailed(int requestId, HTTPRequest httpRequest);
}
