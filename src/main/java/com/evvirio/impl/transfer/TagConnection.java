/*
 * Talks to an NFC reader over a socket. transceive writes a command, waits for the reply, and
 * tells the CardStateListener whenever card presence changes. setCallback starts a
 * SocketConnectTask on a new timer, and startPolling runs TimeoutCheckTask every 400 ms. checkTag
 * sends a select-file command and reports onConnected once, or onFailed if the reader has not yet
 * answered. disconnect cancels both timers and closes the socket and its streams.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.CardStateListener;
import com.evvirio.impl.cache.CardStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;

public class TagConnection
{

	private Timer connectTimer;

	private CardStorage readerStatus;

	private CardStateListener listener;

	private static final String SERVER_HOST = "192.168.88.1";

	private static final int SERVER_PORT = 8080;

	// the reader's address is a setting: these system properties, the values above as defaults
	static String serverHost()
	{
		return System.getProperty("com.evvirio.reader.host", SERVER_HOST);
	}

	static int serverPort()
	{
		return Integer.getInteger("com.evvirio.reader.port", SERVER_PORT);
	}

	Socket socket;

	OutputStream outputStream;

	InputStream inputStream;

	boolean connected = false;

	private boolean cardPresent = false;

	private boolean stopping = false;

	ConnectionCallback callback;

	private static final boolean DEBUG = false;

	private static final byte STATE_IDLE = 0;

	private static final byte STATE_READY = 1;

	private static final byte STATE_BUSY = 3;

	private static final byte STATE_DONE = 4;

	private static byte STATE_RETRY = 5;

	private static byte STATE_TIMEOUT = 6;

	private static final byte STATE_ERROR = 7;

	private static byte STATE_STALE = 8;

	private static byte STATE_RESET = 9;

	private static byte STATE_CLOSED = 10;

	long lastReceiveTime = 0;

	private static final long RETRY_DELAY = 300;

	Timer pollTimer;

	boolean readerAnswered = false;

	public final void setCallback(ConnectionCallback callback)
	{
		this.callback = callback;
		// Any earlier connect timer is cancelled so only one connect attempt is pending.
		if (connectTimer != null)
		{
			connectTimer.cancel();
			connectTimer = null;
		}
		connectTimer = new Timer();
		connectTimer.schedule(new SocketConnectTask(this), 0);

	}

	public TagConnection(CardStateListener listener, CardStorage readerStatus)
	{
		this.listener = listener;
		this.readerStatus = readerStatus;
	}

	public TagConnection()
	{
	}

	public static void startup()
	{
	}

	private static void init()
	{
	}

	public static void shutdown()
	{
	}

	private static void clearState()
	{
	}

	private static void stopAll()
	{

	}

	void startPolling()
	{
		// Cleared so the next reply seen by checkTag reports onConnected again.
		readerAnswered = false;
		if (pollTimer != null)
		{
			pollTimer.cancel();
		}

		pollTimer = new Timer();
		pollTimer.schedule(new TimeoutCheckTask(this), 0, 400);

	}

	public final void disconnect()
	{
		if (pollTimer != null)
		{
			pollTimer.cancel();
			pollTimer = null;
		}
		if (connectTimer != null)
		{
			connectTimer.cancel();
			connectTimer = null;
		}
		if (socket != null)
		{
			if (socket.isConnected())
			{
				cardPresent = false;
				connected = false;
				try
				{
					inputStream.close();
					outputStream.close();
					socket.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}

			}
		}
	}

	public final boolean isConnected()
	{
		return connected;
	}

	void checkTag()
	{
		try
		{

			byte[] response = transceive(NfcCardSession.buildSelectFileCommand());
			// A null response means ten seconds passed with no data; before the reader first
			// answered, this reports onFailed and stops polling.
			if (response == null)
			{
				if (!readerAnswered)
				{
					if (callback != null)
					{
						callback.onFailed();
					}
					if (pollTimer != null)
					{
						pollTimer.cancel();
						pollTimer = null;
					}
				}
			} else
			{
				// Later replies are ignored, so onConnected fires once per polling run.
				if (readerAnswered)
				{
					return;
				}
				readerAnswered = true;
				if (callback == null)
				{
					return;
				}
				callback.onConnected();
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so command and reply pairs on the shared streams never interleave. A null
	 * argument sends nothing and only waits for incoming data.
	 */
	public final synchronized byte[] transceive(byte[] wrapped)
			throws IOException
	{

		if (wrapped == null)
		{
			byte[] response = null;
			long time = System.currentTimeMillis();
			while (true)
			{

				// Busy-polls available() until data arrives, the reader status drops, or ten
				// seconds pass.
				if (inputStream.available() != 0)
				{
					break;
				}
				if (!readerStatus.isNfcReaderConnected())
				{

					// While connected, losing the reader ends any card presence, reports onClosed,
					// stops polling and throws; when not connected, the loop keeps waiting until
					// the timeout.
					if (connected)
					{
						if (cardPresent)
						{
							if (listener != null)
							{
								listener.onCardUnattached();
							}
							cardPresent = false;
						}

						if (callback != null)
						{
							callback.onClosed();
						}
						if (pollTimer != null)
						{
							pollTimer.cancel();
							pollTimer = null;

						}
						throw new IOException();
					}
				}
				if (System.currentTimeMillis() - time > 10000)
				{
					return null;
				}
			}
			// Takes whatever bytes are available at that moment as the whole response.
			response = new byte[inputStream.available()];
			inputStream.read(response);

			return response;
		} else
		{

			if (outputStream == null)
			{
				// With no output stream, nothing is sent and an eight-byte zero array is returned.
				return new byte[8];
			}
			outputStream.write(wrapped);
			outputStream.flush();
			byte[] response = null;

			long time = System.currentTimeMillis();
			while (true)
			{
				if (inputStream.available() != 0)
				{
					break;
				}
				if (!readerStatus.isNfcReaderConnected())
				{

					if (connected)
					{
						if (cardPresent)
						{
							if (listener != null)
							{
								listener.onCardUnattached();
							}
							cardPresent = false;
						}

						if (callback != null)
						{
							callback.onClosed();
						}
						if (pollTimer != null)
						{
							pollTimer.cancel();
							pollTimer = null;

						}
						throw new IOException();
					}
				}
				if (System.currentTimeMillis() - time > 10000)
				{
					return null;
				}
			}
			response = new byte[inputStream.available()];
			inputStream.read(response);

			// Only replies to sent commands update lastReceiveTime and card presence.
			lastReceiveTime = System.currentTimeMillis();
			// Card presence comes from the reply's second byte; the listener hears only about
			// changes.
			boolean current = response[1] != 8
					&& response[1] != 1;
			if (current != cardPresent)
			{
				cardPresent = current;
				if (listener != null)
				{
					if (cardPresent)
					{
						listener.onCardAttached();
					} else
					{
						listener.onCardUnattached();
					}
				}
			}

			return response;

		}

	}
}
