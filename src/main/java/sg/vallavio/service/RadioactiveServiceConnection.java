/*
 * Binds to RadioactiveService, forwards commands to it, and turns its callbacks into listener
 * calls. Commands go through call, which does nothing when m_service is null and logs
 * RemoteExceptions. Callbacks arrive on binder threads, are deserialized there, and are posted to
 * the main looper. There, RadioactiveAudioStatus.shared is updated first and a snapshot of the
 * weakly held listeners is notified next. bind must come before any command; unbind unregisters
 * the callback before dropping the service.
 */
package sg.vallavio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.utils.MiscUtils;

/**
 * Client side of RadioactiveService. Service callbacks update RadioactiveAudioStatus.shared and
 * then reach the registered listeners, both on the main thread.
 */
public class RadioactiveServiceConnection implements ServiceConnection
{
	/** No-op defaults: implementers override what they handle. */
	public interface Listener
	{
		public default void RadioactiveService__onServiceConnected() {}
		public default void RadioactiveService__onServiceDisconnected() {}
		public default void RadioactiveService__onStartPlayback(Station musicStation) {}
		public default void RadioactiveService__onStopPlayback() {}
		public default void RadioactiveService__onStationChanged(Station musicStation) {}
		public default void RadioactiveService__onSongUpdate(Song musicMeta) {}
		public default void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult adswizzInfo) {}
		public default void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {}
		public default void RadioactiveService__onCriticalError(String errorName) {}
	}

	private interface Dispatch
	{
		void to(Listener listener);
	}

	private interface Call
	{
		void on(IRadioactiveService service) throws RemoteException;
	}

	private final Context context;
	/**
	 * Every listener call and status write goes through this main-thread handler, whichever thread
	 * the event came in on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak references, so a listener that never unregisters can still be collected; dead entries
	 * are pruned whenever the list is walked.
	 */
	private final List<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>();

	/**
	 * Volatile because binder callbacks and command callers read it off the main thread.
	 */
	private volatile IRadioactiveService m_service = null;
	/**
	 * Whether bindService succeeded; it keeps bind and unbind from running twice.
	 */
	private boolean bBound = false;

	public RadioactiveServiceConnection(Context _context)
	{
		context = _context;
	}

	public void bind()
	{
		if(bBound)
			return;

		Intent intent = new Intent(context, RadioactiveService.class);

		// Started as well as bound, so playback outlives the activity; the service stops itself
		// once idle with no client.
		context.startService(intent);
		// If bindService returns false, bBound stays false and a later bind tries again.
		bBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public void unbind()
	{
		if(!bBound)
			return;

		// The service ignores the time spent.
		call("unregisterCallback", service -> service.unregisterCallback(m_callback, 0));
		// Cleared here because onServiceDisconnected is not called for an explicit unbind, and
		// isConnected must turn false at once.
		m_service = null;
		bBound = false;
		context.unbindService(this);
	}

	public boolean isConnected()
	{
		return m_service != null;
	}

	/** The service interface for calls not wrapped here, or null when not connected. */
	public IRadioactiveService getBinder()
	{
		return m_service;
	}

	public void registerListener(Listener listener)
	{
		synchronized(listeners)
		{
			// Listeners are compared by identity: registering the same object twice keeps one
			// entry, and collected entries are dropped on the way.
			for(Iterator<WeakReference<Listener>> it = listeners.iterator(); it.hasNext();)
			{
				Listener l = it.next().get();
				if(l == null)
					it.remove();
				else if(l == listener)
					return;
			}
			listeners.add(new WeakReference<Listener>(listener));
		}
	}

	public void unregisterListener(Listener listener)
	{
		synchronized(listeners)
		{
			for(Iterator<WeakReference<Listener>> it = listeners.iterator(); it.hasNext();)
			{
				Listener l = it.next().get();
				// Also removes collected entries, so the list does not keep growing with dead
				// references.
				if(l == null || l == listener)
					it.remove();
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		IRadioactiveService service = IRadioactiveService.Stub.asInterface(binder);
		m_service = service;

		// Posted before registering: registration sends the current playback and song, which
		// listeners should see after the connection.
		dispatch(l -> l.RadioactiveService__onServiceConnected());

		try
		{
			// Registration makes CallbacksManager send the current playback and last song at once.
			// Those arrive as ordinary callbacks after the connected event.
			service.registerCallback(m_callback);
		}
		catch(RemoteException e)
		{
			Log.w(RadioactiveApp.LOG_TAG, "Unable to register the service callback", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Commands stop here at once; the listeners learn of the loss on the main thread.
		m_service = null;

		dispatch(l -> l.RadioactiveService__onServiceDisconnected());
	}

	public void doStartPlaybackWithStation(Station station)
	{
		call("doStartPlaybackWithStation", service -> service.doStartPlaybackWithStation(MiscUtils.objectToBytes(station)));
	}

	public void doStartPlayback()
	{
		call("doStartPlayback", service -> service.doStartPlayback());
	}

	public void doStopPlayback()
	{
		call("doStopPlayback", service -> service.doStopPlayback());
	}

	public void doDownloadAndStoreToCache(String url, boolean bUseCache)
	{
		call("doDownloadAndStoreToCache", service -> service.doDownloadAndStoreToCache(url, bUseCache));
	}

	public void enableAdsWizzParsing(String baseUrl, int prerollZoneIdForImage, int midrollZoneIdForImage, int prerollZoneIdForText, int midrollZoneIdForText)
	{
		call("enableAdsWizzParsing", service -> service.enableAdsWizzParsing(baseUrl, prerollZoneIdForImage, midrollZoneIdForImage, prerollZoneIdForText, midrollZoneIdForText));
	}

	public void doQuit()
	{
		call("doQuit", service -> service.doQuit());
	}

	/** Runs c on the service when connected; a failed call (the service is gone) is logged. */
	private void call(String name, Call c)
	{
		// The volatile field is read once, so a concurrent unbind cannot null it between the check
		// and the call.
		IRadioactiveService service = m_service;
		if(service == null)
			return;

		try
		{
			c.on(service);
		}
		catch(RemoteException e)
		{
			Log.w(RadioactiveApp.LOG_TAG, name + " failed", e);
		}
	}

	private void dispatch(final Dispatch d)
	{
		// Always posted, even from the main thread, so listeners never run inside the caller's
		// stack.
		mainHandler.post(() -> notifyListeners(d));
	}

	private void notifyListeners(Dispatch d)
	{
		// Listeners are called on a copy, outside the lock, so they may register or unregister
		// during the call without breaking the iteration.
		List<Listener> copy = new ArrayList<Listener>();
		synchronized(listeners)
		{
			for(Iterator<WeakReference<Listener>> it = listeners.iterator(); it.hasNext();)
			{
				Listener l = it.next().get();
				if(l == null)
					it.remove();
				else
					copy.add(l);
			}
		}

		for(Listener l : copy)
			d.to(l);
	}

	// Status updates run on the main thread just before the listeners, so a listener always
	// reads the state of the event it is handling.
	private final IRadioactiveServiceCallback.Stub m_callback = new IRadioactiveServiceCallback.Stub()
	{
		@Override
		public void onServiceReady()
		{
			// Sent while the service is created, before any client can have registered.
		}

		@Override
		public void onStartPlayback(byte[] stationBytes)
		{
			// Deserialized on the binder thread; a null station, as for file playback, keeps the
			// last known station.
			final Station station = (Station)MiscUtils.bytesToObject(stationBytes);
			mainHandler.post(() -> {
				if(station != null)
					RadioactiveAudioStatus.shared.currentStation = station;
				RadioactiveAudioStatus.shared.bPlaybackStarted = true;

				notifyListeners(l -> l.RadioactiveService__onStartPlayback(station));
			});
		}

		@Override
		public void onStopPlayback()
		{
			mainHandler.post(() -> {
				RadioactiveAudioStatus.shared.bPlaybackStarted = false;

				notifyListeners(l -> l.RadioactiveService__onStopPlayback());
			});
		}

		@Override
		public void onStationChanged(byte[] stationBytes)
		{
			final Station station = (Station)MiscUtils.bytesToObject(stationBytes);
			// A missing station is dropped entirely: neither status nor listeners hear of it.
			if(station == null)
				return;

			mainHandler.post(() -> {
				RadioactiveAudioStatus.shared.currentStation = station;

				notifyListeners(l -> l.RadioactiveService__onStationChanged(station));
			});
		}

		@Override
		public void onSongUpdate(byte[] songBytes)
		{
			final Song song = (Song)MiscUtils.bytesToObject(songBytes);
			mainHandler.post(() -> {
				// Unlike the station, a null song is stored, which clears the current metadata.
				RadioactiveAudioStatus.shared.currentMeta = song;

				notifyListeners(l -> l.RadioactiveService__onSongUpdate(song));
			});
		}

		@Override
		public void onAdsWizzAdAvailable(byte[] adBytes)
		{
			final AdswizzParserResult ad = (AdswizzParserResult)MiscUtils.bytesToObject(adBytes);
			dispatch(l -> l.RadioactiveService__onAdsWizzAdAvailable(ad));
		}

		@Override
		public void onFileDownloadOperationCompleted(final String url, final boolean bSuccess)
		{
			// Listeners get an error flag, the inverse of the service's success flag. Example: a
			// successful download gives bCompletedWithError false.
			dispatch(l -> l.RadioactiveService__onFileDownloadOperationCompleted(url, !bSuccess));
		}

		@Override
		public void onCriticalError(final String errorName)
		{
			dispatch(l -> l.RadioactiveService__onCriticalError(errorName));
		}
	};
}
