/*
 * Acts as a card device over a wireless link to an adapter. initContext builds the controller, the
 * shared TagConnection and the reader and writer bound to it; most other calls need it to have run
 * first, because those fields stay null until then. setAdapter or reconnect schedules a
 * ConnectTask on a fresh Timer, which joins the adapter's network and makes this object the
 * connection's callback. onConnected, onFailed and onClosed toggle the enabled flag and notify the
 * adapter listener, while onCardAttached and onCardUnattached become CardEvents for the card
 * listeners. Getting a reader or writer locks the given card and switches the mode.
 */
package com.evvirio.impl.device;

import android.content.Context;

import com.evvirio.impl.CardStateListener;
import com.evvirio.impl.cache.CardStorage;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.impl.transfer.ConnectionCallback;
import com.evvirio.impl.transfer.TagConnection;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFileReader;
import com.evvirio.iot.card.CardFileWriter;
import com.evvirio.iot.card.CardListener;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.LockException;
import com.evvirio.iot.card.ModeException;
import com.evvirio.iot.card.UnauthorizedException;
import com.evvirio.iot.card.adapter.Adapter;
import com.evvirio.iot.card.adapter.AdapterDevice;
import com.evvirio.iot.card.adapter.AdapterEvent;
import com.evvirio.iot.card.adapter.AdapterException;
import com.evvirio.iot.card.adapter.AdapterListener;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WifiDevice implements CardStateListener,ConnectionCallback,AdapterDevice
{
	/**
	 * Package-private, like connection, adapterListener and adapter, because ConnectTask reads
	 * these fields directly.
	 */
	CardStorage wifiController;

	private Context							context;
	private CardFileReaderImpl				cardFileReader;
	private CardFileWriterImpl				cardFileWriter;
	private int								mode				= Device.MODE_IDLE;
	/**
	 * Null means no card is locked; lock accepts the held card again but refuses any other until
	 * unlock clears it.
	 */
	private Card							lockedCard			= null;
	private Card							pendingCard			= null;
	private long							timeout				= 0;
	private List<CardListener>				cardListeners		= new CopyOnWriteArrayList<CardListener>();
	private boolean							enabled;
	/**
	 * At most one timer is kept; reconnect and disconnect cancel the previous one before dropping
	 * it.
	 */
	private Timer							reconnectTimer;
	private int								retryCount;
	TagConnection 							connection;

	AdapterListener							adapterListener;
	Adapter									adapter;
	
	@Override
	public final void initContext(Object context)
	{
		// Contexts that are not Android Context objects are ignored without error.
		if (!(context instanceof Context))
		{
			return;
		}
		// Only the first valid context takes effect, so the controller, connection, reader and
		// writer are built once and later calls do nothing.
		if (this.context == null)
		{
			this.context = (Context) context;
			this.wifiController = new CardStorage(this.context);
			this.wifiController.enableWifi();
			
			this.connection = new TagConnection(this,this.wifiController);
			this.cardFileReader = new CardFileReaderImpl(this);
			this.cardFileWriter = new CardFileWriterImpl(this);
			// Reader and writer share the one connection, so their traffic goes over the same
			// link.
			this.cardFileReader.setConnection(this.connection);
			this.cardFileWriter.setConnection(this.connection);
			
			CardStorage.createIniDir(this.context);
			DriverFactory.getCardManager().initContext(this.context);
		}
	}
	
	public final Context getContext()
	{
		return context;
	}
	
	@Override
	public final CardFileReader getCardFileReader(Card card, String accessKey) throws ModeException, UnauthorizedException, LockException
	{
		// lock firstly for reader
		if (card != null)
		{
			// Throws LockException before the mode changes if a different card is locked; on
			// success the lock timeout is reset to 0. A null card skips locking but still switches
			// the mode.
			lock(card, 0);
			lockedCard = card;
		}
		setMode(Device.MODE_READ_ONLY);
		return cardFileReader;
	}

	@Override
	public final CardFileWriter getCardFileWriter(Card card, String accessKey) throws ModeException, UnauthorizedException, LockException
	{
		// lock firstly for writer
		if (card != null)
		{
			// Same locking rule as the reader: a different locked card throws and the mode stays
			// as it was.
			lock(card, 0);
			lockedCard = card;
		}
		setMode(Device.MODE_WRITE_ONLY);
		return cardFileWriter;
	}

	@Override
	public final String getType()
	{
		return Device.TYPE_WIFI;
	}
	
	public final void dispatchCardEvent(CardEvent event)
	{
		if(cardListeners==null)
		{
			return;
		}
		for (int i = 0; i < cardListeners.size(); i++)
		{
			// Each listener is checked against the event type in registration order; a
			// TYPE_ATTACHED event (4), for example, calls onCardAttached on every listener, and
			// unknown types reach no one.
			switch (event.getEventType())
			{
				case CardEvent.TYPE_CHANGED:
					cardListeners.get(i).onCardChanged(event);
					break;
				case CardEvent.TYPE_NOT_APPLICABLE:
					cardListeners.get(i).onCardNotApplicable(event);
					break;
				case CardEvent.TYPE_TIMEOUT:
					cardListeners.get(i).onCardTimeout(event);
					break;
				case CardEvent.TYPE_ATTACHED:
					cardListeners.get(i).onCardAttached(event);
					break;
				case CardEvent.TYPE_UNATTACHED:
					cardListeners.get(i).onCardUnattached(event);
					break;
				case CardEvent.TYPE_EXCEPTION:
					cardListeners.get(i).onCardException(event);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public final void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	public final int getMode()
	{
		return mode;
	}

	@Override
	public final void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}
	
	@Override
	public final void setTimeout(int timeout)
	{
	}

	@Override
	public final long getTimeout()
	{
		return timeout;
	}

	@Override
	public final void lock(Card card, long timeout) throws LockException
	{
		if (lockedCard != null)
		{
			// Relocking the held card, by reference or equals, succeeds and only updates the
			// timeout; any other card throws and leaves lock and timeout unchanged.
			if (lockedCard == card || lockedCard.equals(card))
			{
				// lock the same card
			}
			else
			{
				// fail to lock other card
				throw new LockException("Current locked card: " + lockedCard.getId() + ", try to lock card: " + card.getId());
			}
		}
		else
		{
			lockedCard = card;
		}
		this.timeout = timeout;
	}

	@Override
	public final void unlock()
	{
		this.lockedCard = null;
	}

	@Override
	public final Card getLocked()
	{
		return lockedCard;
	}

	@Override
	public final void addCardListener(CardListener listener)
	{
		this.cardListeners.add(listener);
	}

	@Override
	public final void removeCardListener(CardListener listener)
	{
		this.cardListeners.remove(listener);
	}

	protected final void resetWriter()
	{
		// The writer is null until initContext has run, so this is a no-op before then.
		if (cardFileWriter == null)
		{
			return;
		}
		cardFileWriter.resumeIfPaused();
	}
	
	@Override
	public final void setAdapterListener(AdapterListener listener)
	{
		this.adapterListener = listener;
	}

	@Override
	public final Adapter getAdapter()
	{
		return this.adapter;
	}

	@Override
	public final boolean isConnected()
	{
		return this.connection.isConnected();
	}

	@Override
	public final void scanAdapter() throws AdapterException
	{
		//scan wifi ap
		this.wifiController.enableWifi();
		// Scan results are delivered only through the adapter listener; with none set the scan's
		// result is dropped.
		if (adapterListener != null)
		{
			adapterListener.onScanResult(this.wifiController.scanNfcReaders());
		}
	}

	@Override
	public final void setAdapter(Adapter a) throws AdapterException
	{
		// A null adapter clears the current one and drops any open connection without scheduling a
		// new attempt.
		if (a == null)
		{
			adapter = a;
			if (connection != null)
			{
				connection.disconnect();
			}
			return;
		}
		adapter = a;
		if (connection != null)
		{
			connection.disconnect();
		}
		// A non-null adapter first drops the old link, then a fresh connect attempt runs on the
		// timer.
		reconnect();
	}

	@Override
	public final Adapter setAdapter(Object value) throws AdapterException
	{
		return null;
	}
	
	@Override
	public final void onConnected()
	{
		if (adapterListener != null)
		{
			adapterListener.onConnected(new AdapterEvent(this));
		}
		// The flag is set after the listener returns, so isEnabled still reads false inside
		// onConnected.
		setEnabled(true);
	}
	
	@Override
	public final void onFailed()
	{
		if (adapterListener != null)
		{
			AdapterEvent event = new AdapterEvent(this);
			event.setErrorMessage("tcp connect failed");
			adapterListener.onException(event);
		}
		setEnabled(false);
	}

	@Override
	public final void onClosed()
	{
		if (adapterListener != null)
		{
			adapterListener.onDisconnect(new AdapterEvent(this));
		}
		setEnabled(false);
	}

	@Override
	public final void onCardAttached() {
		// A fresh NfcCard is sent each time, not the locked card.
		Card card=  new NfcCard();
		CardEvent event = new CardEvent(card);
		event.setEventType(CardEvent.TYPE_ATTACHED);
		dispatchCardEvent(event);
		
		// The reader is restarted only after every card listener has been told of the attach.
		this.cardFileReader.restartReader();
	}

	@Override
	public final void onCardUnattached() {
		Card card=  new NfcCard();
		CardEvent event = new CardEvent(card);
		event.setEventType(CardEvent.TYPE_UNATTACHED);
		event.setNewCard(null);
		// The old card is the locked one, null if nothing is locked; the lock itself is not
		// released here.
		event.setOldCard(lockedCard);
		dispatchCardEvent(event);
		
	}

	@Override
	public final boolean reconnect()
	{
		// Returns false with no adapter; true only means an attempt was scheduled, not that it
		// connected.
		if (adapter == null)
		{
			return false;
		}
		if (reconnectTimer != null)
		{
			// Timer.cancel stops pending runs but does not interrupt a ConnectTask already
			// running.
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
		reconnectTimer = new Timer();
		// A delay of 0 runs the task at once on the timer's own thread, so this returns before any
		// attempt finishes.
		reconnectTimer.schedule(new ConnectTask(this),0);
		return true;
	}

	@Override
	public final void disconnect()
	{
		if (reconnectTimer != null)
		{
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
		this.connection.disconnect();
	}

	@Override
	public final AdapterListener getAdapterListener()
	{
		return this.adapterListener;
	}
}
