package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

/*
 * Custom socket class to disconnect after a predefined duration. 
 */
public class TimedSocket extends Socket {

	private String host;
	private Integer port;
	private long disconnectionTimeout;
	/**
	 * All I/O goes through this inner socket; the TimedSocket superclass itself is never
	 * connected.
	 */
	private Socket socket;
	private Timer disconnectionTimer;
	private SocketFactory socketFactory;

	/**
	 * @param host
	 *            Host name
	 * @param port
	 *            Host port
	 * @param disconnectionTimeout
	 *            Disconnection time after this socket is opened
	 * @param socketFactory
	 *            Socket factory
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public TimedSocket(String host, Integer port, long disconnectionTimeout,
			SocketFactory socketFactory) throws UnknownHostException,
			IOException {
		Logging.debug(String.format(
				"Report to %s, port %d, disconnection timeout %d", host, port,
				disconnectionTimeout));

		this.host = host;
		this.port = port;
		this.disconnectionTimeout = disconnectionTimeout;
		this.socketFactory = socketFactory;

		initSocket();
		setSocketTimeout();
	}

	/**
	 * @param host
	 *            Host name
	 * @param port
	 *            Host port
	 * @param disconnectionTimeout
	 *            Disconnection time after this socket is opened
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public TimedSocket(String host, Integer port, long disconnectionTimeout)
			throws UnknownHostException, IOException {
		this(host, port, disconnectionTimeout, null);
	}

	/**
	 * Initialize connection
	 * 
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	private void initSocket() throws UnknownHostException, IOException {
		Logging.debug("Socket closed, initialize new socket...");
		// With no factory, a plain unencrypted Socket is opened.
		if (socketFactory != null) {
			socket = socketFactory.createSocket(host, port);
		} else {
			socket = new Socket(host, port);
		}
	}

	/**
	 * Set socket timeout
	 */
	private void setSocketTimeout() {
		// Each call starts a new Timer and its thread, so any earlier timer must be cancelled by
		// the caller.
		disconnectionTimer = new Timer();
		disconnectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (!socket.isClosed()) {
						Logging.debug("Socket timeout, disconnect...");
						socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, disconnectionTimeout);
	}

	/**
	 * The countdown restarts on every stream request, so the timeout runs from the last
	 * getInputStream or getOutputStream call and not from opening. A socket closed by the timer is
	 * reopened here.
	 */
	private Socket getSocket() throws UnknownHostException, IOException {
		if (socket.isClosed()) {
			disconnectionTimer.cancel();
			initSocket();
			setSocketTimeout();
		}
		// Reset timer if connected
		disconnectionTimer.cancel();
		setSocketTimeout();
		Logging.debug("Already connected, return existing socket...");

		return socket;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return getSocket().getOutputStream();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return getSocket().getInputStream();
	}

	@Override
	public void close() throws IOException {
		// Cancel first so the timer thread ends and cannot act on the socket during close.
		disconnectionTimer.cancel();
		socket.close();
		super.close();
	}
}
