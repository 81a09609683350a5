/*
 * Tests HTTPRequest's asynchronous execution against a raw socket server bound to loopback.
 * heldServer opens a ServerSocket on a free port, and its accept thread hands each connection to
 * answerWhenLet on its own thread: /missing.php is answered at once with 404, while every other
 * page waits until the answer latch is counted down. The recorder listener appends "id finished …"
 * or "id failed …" to heard under that list's monitor, and waitForHeard blocks for up to ten
 * seconds until enough reports arrive. close shuts the socket, which ends the accept loop.
 */
package com.calladex.calladex;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The asynchronous requests that every screen's server calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class HTTPRequestTest {
	/** A server on this machine: /missing.php is not found, and other pages answer once the test lets them. */
	private ServerSocket held;
	/**
	 * Counted down at most once per test; after that, held and later requests are all answered.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	/**
	 * Guarded by its own monitor because listener callbacks may arrive on other threads.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void heldServer() throws Exception {
		// Port 0 asks the system for a free port, and binding to loopback keeps the server local;
		// heldUrl reads the chosen port back.
		held = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				// The loop ends only when held.close makes accept throw, which the empty catch
				// turns into the thread's exit.
				while (true) {
					Socket s = held.accept();
					new Thread(() -> answerWhenLet(s)).start();
				}
			} catch (Exception closed) {
			}
		}).start();
	}

	/**
	 * Reads the request line and headers up to the blank line, then answers; requestLine is reset
	 * so a kept-alive connection can carry further requests. Bodies are not read, so only GET
	 * requests are handled.
	 */
	private void answerWhenLet(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String requestLine = null;
			for (String line; (line = in.readLine()) != null;) {
				if (requestLine == null) {
					requestLine = line;
				} else if (line.isEmpty()) {
					OutputStream out = s.getOutputStream();
					if (requestLine.contains("/missing.php")) {
						// Content-Length 7 matches the seven bytes of "missing"; the 200 answer
						// below declares 4 for "late".
						out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 7\r\n\r\nmissing".getBytes("UTF-8"));
					} else {
						answer.await();
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nlate".getBytes("UTF-8"));
					}
					out.flush();
					requestLine = null;
				}
			}
		} catch (Exception closed) {
		}
	}

	@After
	public void close() throws Exception {
		held.close();
	}

	private String heldUrl(String page) {
		return "http://localhost:" + held.getLocalPort() + "/" + page;
	}

	private HTTPRequestListener recorder() {
		return new HTTPRequestListener() {
			public void onHTTPRequestFinished(int id, HTTPRequest req) {
				record(id + " finished " + req.getResult().trim());
			}

			public void onHTTPRequestFailed(int id, HTTPRequest req) {
				record(id + " failed " + req.getResultStatus());
			}
		};
	}

	private void record(String what) {
		synchronized (heard) {
			heard.add(what);
			heard.notifyAll();
		}
	}

	/**
	 * Waits in 100 ms slices so the deadline is checked again; on timeout it returns quietly and
	 * the assertion that follows reports the shortfall.
	 */
	private void waitForHeard(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (heard) {
			while (heard.size() < count && System.currentTimeMillis() < end)
				heard.wait(100);
		}
	}

	/** Sends an asynchronous GET for a page of the held server; the recorder hears its end. */
	private HTTPRequest get(String page, int id) {
		HTTPRequest req = HTTPLibrary.getInstance().createRequest();
		req.setUrl(heldUrl(page));
		req.setMethod("GET");
		req.executeAsynchronous(recorder(), id);
		return req;
	}

	@Test
	public void aPageTheServerLacksFailsAsItDoesWhenSynchronous() throws Exception {
		get("missing.php", 7);
		waitForHeard(1);
		assertEquals(List.of("7 failed 404"), heard);
	}

	@Test
	public void aNewRunStopsTheEarlierOneAndOnlyTheNewOneReports() throws Exception {
		// Run 1 is held by the server; after 300 ms the same request object is pointed at
		// missing.php and run again as id 2.
		HTTPRequest req = get("slow.php", 1);
		Thread.sleep(300);
		req.setUrl(heldUrl("missing.php"));
		req.executeAsynchronous(recorder(), 2);
		waitForHeard(1);
		// Releasing run 1's answer and then sleeping 500 ms gives it time to report; the test
		// requires that only id 2 was heard.
		answer.countDown();
		Thread.sleep(500);
		assertEquals(List.of("2 failed 404"), heard);
	}

	@Test
	public void cancelledRequestsGiveTheirConnectionsBack() throws Exception {
		// Two requests are cancelled while the server holds them; after the release, id 4 must
		// still complete with "late", and nothing may be heard from id 3.
		for (int i = 0; i < 2; i++) {
			HTTPRequest req = get("slow.php", 3);
			Thread.sleep(300);
			req.cancelRequest(3);
		}
		answer.countDown();
		get("slow.php", 4);
		waitForHeard(1);
		assertEquals(List.of("4 finished late"), heard);
	}
}
