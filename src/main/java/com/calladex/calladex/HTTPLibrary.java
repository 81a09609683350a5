/*
 * Keeps one shared HTTP client, built on the first getInstance call, that every request from
 * createRequest uses, so all calls draw on one pool of up to 10 connections and one cookie store.
 * The constructor sets HTTP/1.1, a UTF-8 content charset, no Expect: 100-continue, ten-second
 * connect and read timeouts and stale-connection checks. It registers http on port 80 and https on
 * 443. setNewCookie puts a cookie into the shared store, so later requests to that host carry it.
 */
package com.calladex.calladex;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HTTPLibrary {
	/**
	 * Both timeouts are in milliseconds, so 10000 is ten seconds.
	 */
	private final static int CONNECTION_TIMEOUT = 10000;
	private final static int SOCKET_TIMEOUT = 10000;
	/**
	 * Caps pooled connections for all requests together, whichever thread sends them.
	 */
	private final static int MAX_TOTAL_CONNECTIONS = 10;

	private final int HTTP_PORT = 80;
	private final int HTTPS_PORT = 443;

	private static HTTPLibrary instance = null;

	protected DefaultHttpClient httpClient;
	/**
	 * The constructor installs this same store into httpClient, so cookies added here and cookies
	 * the client keeps from responses end up in one place.
	 */
	public CookieStore cookieStore;
	
	public static HTTPLibrary getInstance(){
		if (instance == null)
			instance = new HTTPLibrary();
		return instance;
	}

	private HTTPLibrary(){
		HttpParams psParams = new BasicHttpParams();

		HttpProtocolParams.setVersion(psParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(psParams, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(psParams, false);

		ConnManagerParams.setMaxTotalConnections(psParams, MAX_TOTAL_CONNECTIONS);

		HttpConnectionParams.setConnectionTimeout(psParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setStaleCheckingEnabled(psParams, true);
		HttpConnectionParams.setSoTimeout(psParams, SOCKET_TIMEOUT);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HTTPS_PORT));

		// The pooled manager lets several request threads share the client, each borrowing its own
		// connection.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(psParams, schReg);

		this.httpClient = new DefaultHttpClient(conMgr, psParams);
		
		this.cookieStore = new BasicCookieStore();
		httpClient.setCookieStore(cookieStore);
	}

	/**
	 * Each request gets a reference to the shared client, so it uses this pool and this cookie
	 * store.
	 */
	public HTTPRequest createRequest()
	{
		return new HTTPRequest(this.httpClient);
	}

	public void setNewCookie(String cookieName, String cookieValue)
	{
		// The cookie is scoped to the host, WebSessionController.kSOCKETNAME, with path "/". A cookie with the
		// same name, domain and path replaces the earlier one in the store.
		BasicClientCookie theCookie = new BasicClientCookie(cookieName, cookieValue);
		theCookie.setDomain(WebSessionController.kSOCKETNAME);
		theCookie.setPath("/");
		this.httpClient.getCookieStore().addCookie(theCookie);
	}
}
