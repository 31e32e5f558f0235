/*
 * Keeps the remote client callbacks and turns each service event into one call per client. Every
 * event method serializes its object once with MiscUtils.objectToBytes and hands a lambda to
 * broadcast. broadcast walks the list between beginBroadcast and finishBroadcast while holding the
 * object lock. Registration, unregistration and broadcast refresh m_callbacks_count after each
 * change, so the lock-free reader sees a recent number. Payloads travel as byte arrays, and
 * RadioactiveServiceConnection rebuilds them with MiscUtils.bytesToObject.
 */
package sg.vallavio.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.audio.AudioFileInformation;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.MusicPlayerStatus;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.utils.MiscUtils;

/**
 * Sends service events to the bound clients. Every broadcast is synchronized: the download
 * executor and the handler thread both broadcast, and RemoteCallbackList.beginBroadcast is not
 * reentrant.
 */
class CallbacksManager
{
	/**
	 * One event sent to one client; broadcast hands it each registered client in turn.
	 */
	private interface Callback
	{
		void send(IRadioactiveServiceCallback cb) throws RemoteException;
	}

	private final RemoteCallbackList<IRadioactiveServiceCallback> m_callbacks = new RemoteCallbackList<IRadioactiveServiceCallback>();

	/** Last known number of clients; the service's poll reads it without locking. */
	volatile int m_callbacks_count = 0;

	/**
	 * Registers the client and hands it the current playback and the last song, so it need not
	 * wait for the next event.
	 */
	void registerCallback(IRadioactiveServiceCallback cb, MusicPlayerStatus status, Song lastSong) throws RemoteException
	{
		// Asked before taking this lock: MusicPlayer's lock must never be taken while holding it.
		final boolean bPlaying = MusicPlayer.IsPlaying();

		// Registration and the first sends share the lock, so no broadcast can reach this client
		// between them and arrive out of order.
		synchronized(this)
		{
			m_callbacks.register(cb);
			m_callbacks_count = m_callbacks.getRegisteredCallbackCount();

			// Sent only when the player runs and has something to report, either a file or a
			// selected station. Example: playing with no file and no station sends no start event.
			if(bPlaying && (status.isPlayingFile() || status.getSelectedStation() != null))
				cb.onStartPlayback(startPlaybackPayload(status));

			// The song goes after the start event, so the client sees playback start before the
			// song.
			if(lastSong != null)
				cb.onSongUpdate(MiscUtils.objectToBytes(lastSong));
		}
	}

	synchronized void unregisterCallback(IRadioactiveServiceCallback cb)
	{
		m_callbacks.unregister(cb);
		m_callbacks_count = m_callbacks.getRegisteredCallbackCount();
	}

	/** Counts again, since RemoteCallbackList drops dead clients by itself. */
	synchronized int getCallbacksCount()
	{
		m_callbacks_count = m_callbacks.getRegisteredCallbackCount();
		return m_callbacks_count;
	}

	private synchronized void broadcast(Callback callback)
	{
		// n is the number of clients in the snapshot that beginBroadcast takes; later
		// registrations wait for the next broadcast.
		final int n = m_callbacks.beginBroadcast();
		try
		{
			for(int i = 0; i < n; ++i)
			{
				try
				{
					// A RemoteException from one client does not stop delivery to the others.
					callback.send(m_callbacks.getBroadcastItem(i));
				}
				catch(RemoteException e)
				{
					// The list removes the dead client itself.
				}
			}
		}
		finally
		{
			// Every beginBroadcast must be matched by finishBroadcast, even when send throws, or
			// the next beginBroadcast fails.
			m_callbacks.finishBroadcast();
		}
		// Counted again after the loop, because clients found dead during it may have been
		// dropped.
		m_callbacks_count = m_callbacks.getRegisteredCallbackCount();
	}

	// File playback has no station: clients get null.
	private static byte[] startPlaybackPayload(MusicPlayerStatus status)
	{
		// Example: a station stream gives its serialized Station; a playing file gives null.
		return status.isPlayingFile() ? null : MiscUtils.objectToBytes(status.getSelectedStation());
	}

	void broadcastServiceReady()
	{
		broadcast(cb -> cb.onServiceReady());
	}

	void broadcastStartPlayback(MusicPlayerStatus status)
	{
		// Serialized once, outside the loop, so every client gets the same bytes.
		final byte[] station = startPlaybackPayload(status);
		broadcast(cb -> cb.onStartPlayback(station));
	}

	void broadcastStopPlayback(MusicPlayerStatus status)
	{
		broadcast(cb -> cb.onStopPlayback());
	}

	void broadcastChangeStation(Station station)
	{
		final byte[] bytes = MiscUtils.objectToBytes(station);
		broadcast(cb -> cb.onStationChanged(bytes));
	}

	void broadcastSongUpdate(Song song)
	{
		final byte[] bytes = MiscUtils.objectToBytes(song);
		broadcast(cb -> cb.onSongUpdate(bytes));
	}

	void broadcastAdsWizzAdAvailable(AdswizzParserResult ad)
	{
		final byte[] bytes = MiscUtils.objectToBytes(ad);
		broadcast(cb -> cb.onAdsWizzAdAvailable(bytes));
	}

	void broadcastFileDownloadOperationCompleted(String url, boolean bSuccess)
	{
		// bSuccess goes out unchanged; the connection turns it into an error flag for its
		// listeners.
		broadcast(cb -> cb.onFileDownloadOperationCompleted(url, bSuccess));
	}

	void broadcastCriticalError(RadioactiveService.CriticalError error)
	{
		// A null error goes out as a null name.
		final String errorName = (error != null) ? error.name() : null;
		broadcast(cb -> cb.onCriticalError(errorName));
	}

	// No client listens to the events below: IRadioactiveServiceCallback carries no call for
	// them. Start and stop reach clients through broadcastStartPlayback/broadcastStopPlayback,
	// which the service sends itself.

	void broadcastMusicStatusUpdate(int stringResId, String param)
	{
	}

	void broadcastMusicBufferStatusUpdate(int percent)
	{
	}

	void broadcastMusicCurrentPositionUpdate(int positionInMillis)
	{
	}

	void broadcastMusicTotalDurationUpdate(int durationInMillis)
	{
	}

	void broadcastStopTimerActivated()
	{
	}

	void broadcastAudioStreamStart(boolean isCurrentInstance, Station station)
	{
	}

	void broadcastAudioStreamStop(boolean isCurrentInstance, Station station, int streamDurationInSeconds)
	{
	}

	void broadcastAudioFilePlaybackPaused(boolean isCurrentInstance, AudioFileInformation audioFile, MusicPlayerStatus status)
	{
	}

	void broadcastAudioFilePlaybackResumed(boolean isCurrentInstance, AudioFileInformation audioFile, MusicPlayerStatus status)
	{
	}
}
