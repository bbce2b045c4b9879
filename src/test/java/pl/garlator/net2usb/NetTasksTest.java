/*
 * Runs both network tasks against local sockets. RequestTask talks to an in-process HTTP server
 * that answers 200 or 404. NetAsyncTask talks to a listener on a free port whose number is first
 * put into the globals.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetTasksTest extends AppCase {

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		// The length given is in characters, which equals the byte count only because these bodies
		// are ASCII.
		exchange.sendResponseHeaders(status, body.length());
		exchange.getResponseBody().write(body.getBytes());
		exchange.close();
	}

	@Test
	public void requestTaskGivesTheBodyOnStatus200AndNullOtherwise() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", exchange -> answer(exchange, 200, "pong"));
		server.createContext("/missing", exchange -> answer(exchange, 404, "not here"));
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("pong", new RequestTask().execute(base + "/ok").get(10, TimeUnit.SECONDS));
			assertNull(new RequestTask().execute(base + "/missing").get(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void netAsyncTaskWakesTheLocalListenerWithOneZeroByte() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			// NetAsyncTask takes its target port from the globals, so this must come before
			// execute.
			VolotileGlobals.getInstance().set_port_no(listener.getLocalPort());
			new NetAsyncTask().execute();
			try (Socket woken = listener.accept()) {
				// Reading 0 is the single zero byte; end of stream would read -1.
				assertEquals(0, woken.getInputStream().read());
			}
		}
	}
}
