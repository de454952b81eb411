/*
 * Serves an HttpStream to HTTP clients at the address from getUrl. startServer binds a
 * ServerSocket and starts one accept thread, which hands each accepted connection to a cached
 * thread pool. Each pooled task passes the socket's streams to the subclass's handleRequest and
 * then closes them. copy and writeHttpHeaders help build the response, and stopServer tears the
 * pieces down in order.
 */
package com.norvazo.utils.media;

import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HTTPProxyServer implements ProxyServer {
	private static final int DEFAULT_PORT = 8012;
	static String CRLF = "\r\n";
	private HttpStream mediaStream;
	private int serverPort;
	private ServerSocket serverSocket = null;
	private volatile boolean started = false;
	private Thread serverThread = null;
	private ExecutorService pool = null;

	protected HttpStream getMediaStream() {
		return mediaStream;
	}

	/**
	 * Built from the port actually bound, so a port of 0 or less passed to startServer shows up
	 * here as 8012.
	 */
	public String getUrl() {
		return "http://localhost:" + serverPort + "/media";
	}

	public synchronized boolean startServer(int port, MediaServerListener listener, InputStream stream)
			throws Exception {
		// A running server is left untouched; stopServer must run before another start.
		if (started)
			return false;

		// Only an HttpStream can be served; any other stream is reported through the listener and
		// also gives false.
		if (!(stream instanceof HttpStream)) {
			listener.onFailure(new IOException("bad source stream"));
			return false;
		}

		mediaStream = (HttpStream) stream;
		serverPort = port > 0 ? port : DEFAULT_PORT;
		try {
			serverSocket = new ServerSocket(serverPort);
		} catch (Exception e) {
			LogFactory.get().e(HTTPProxyServer.class, "Couldn`t initialize HTTP server", e);
			listener.onFailure(e);
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Exception ex) {
					LogFactory.get().e(HTTPProxyServer.class, "", ex);
				}
			}
			return false;
		}

		// The socket is already bound, so clients that connect right after onReady wait in the
		// backlog until the accept thread runs.
		listener.onReady();

		pool = Executors.newCachedThreadPool();

		serverThread = new Thread(new Runnable() {

			public void run() {
				// stopServer closes the socket, which makes the blocked accept throw; the loop
				// then ends on the interrupt flag or the cleared field, while other failures are
				// logged and accepting goes on.
				while (!Thread.interrupted() && (serverSocket != null)) {
					Socket socket = null;
					try {
						socket = serverSocket.accept();
						pool.execute(new HttpProxyServerThread(socket));
					} catch (Exception e) {
						LogFactory.get().e(HTTPProxyServer.class, "", e);
						if (socket != null)
							try {
								socket.close();
							} catch (Exception ef) {
							}
					}

				}
			}
		});

		serverThread.start();
		started = true;
		LogFactory.get().i(getClass(), "-----0-started----");
		return true;

	}

	/**
	 * Closing the socket first unblocks accept, then the accept thread is interrupted, shutdownNow
	 * interrupts handler threads so copy loops can end, and the stream is closed last; each step
	 * logs its own failure and continues.
	 */
	public void stopServer() {
		LogFactory.get().i(HTTPProxyServer.class, "closing socket");
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Throwable ex) {
				LogFactory.get().e(HTTPProxyServer.class, "Unknown error", ex);
			}
			serverSocket = null;
		}

		if (serverThread != null) {
			try {
				serverThread.interrupt();
			} catch (Exception ex) {
				LogFactory.get().e(HTTPProxyServer.class, "Unknown error", ex);
			}
			serverThread = null;
		}

		LogFactory.get().i(HTTPProxyServer.class, "closing pool");
		if (pool != null) {
			try {
				pool.shutdownNow();
			} catch (Exception ex) {
				LogFactory.get().e(HTTPProxyServer.class, "", ex);
			}
		}

		LogFactory.get().i(HTTPProxyServer.class, "closing stream");
		if (mediaStream != null) {
			try {
				mediaStream.close();
			} catch (Exception ex) {
				LogFactory.get().e(HTTPProxyServer.class, "Unknown error", ex);
			}
			mediaStream = null;
		}

		started = false;
		pool = null;

		LogFactory.get().i(HTTPProxyServer.class, "server stopped");

	}

	/**
	 * Pumps in to out until in reports end of stream or the current thread is interrupted, checked
	 * after each read; a zero-byte read writes nothing, and neither stream is closed here.
	 */
	public void copy(InputStream in, OutputStream out, int bufferSize)
			throws IOException {

		byte[] buf = new byte[bufferSize];
		int read = 0;
		do {
			read = in.read(buf);
			if (read < 0) {
				break;
			} else if (read > 0) {
				out.write(buf, 0, read);
			}
		} while (!Thread.currentThread().isInterrupted());
		LogFactory.get().i(getClass(), "stop copy stream");

	}

	private class HttpProxyServerThread implements Runnable {
		private Socket socket = null;

		public HttpProxyServerThread(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Whatever handleRequest does or throws, both streams and the socket are closed in
		 * finally, ignoring errors on close.
		 */
		public void run() {
			InputStream is = null;
			OutputStream os = null;
			try {
				
				is = socket.getInputStream();
				os = socket.getOutputStream();
				handleRequest(is, os);

			} catch (IOException e) {
				LogFactory.get().e(getClass(), "", e);
			} catch (Exception e) {
				LogFactory.get().e(getClass(), "", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
					socket = null;
				}
			}
		}
	}

	abstract protected void handleRequest(InputStream is, OutputStream os);

	
	/**
	 * Writes the status line and headers, each ending in CRLF, then a blank line ending the header
	 * block; httpVersion is the minor digit, so 1 with result "200 OK" gives "HTTP/1.1 200 OK". A
	 * write error is only logged, never thrown.
	 */
	protected void writeHttpHeaders(OutputStream out, int httpVersion, String result, boolean keepAlive, String mime,
			long size) {

			try {
				write("HTTP/1." + httpVersion + " " + result, out);
				write("Date: " + getRFC2822Date(new Date()), out);
				write("Connection: " + (keepAlive ? "keep-alive" : "close"), out);
				write("Cache-Control: no-cache", out);
				write("Content-Type: " + mime, out);
				write("Accept-Ranges: none", out);
				write("Content-Length: " + Long.toString(size), out);
				write("Server: rphx server", out);
				write("icy-br: 25", out);
				write("", out);

			} catch (IOException e) {
				LogFactory.get().e(getClass(), "", e);
			}
	}

	public static String getRFC2822Date(Date date) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe and handlers run on
		// many threads; the English locale fixes day and month names.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		return sdf.format(date);
	}

	private void write(String line, OutputStream stream) throws IOException {
		stream.write((line + CRLF).getBytes());
	}
}
