/*
 * Runs music playback as a bound Android service. Client requests arrive through the AIDL stub and
 * become Cmd runnables on the static handler. Those runnables drive the static MusicPlayer and
 * broadcast every state change to registered clients through CallbacksManager. A poller on the
 * same handler runs every 100 ms: it turns play/stop transitions into notifications, reports an
 * audio init failure and stops the service after a minute with no clients and no playback. The
 * bStopMusicRequested flag tells requested stops apart from dropped connections, which are retried
 * on the next stream or file. Phone calls, airplane mode and audio focus loss also stop playback,
 * and file downloads run on a pool of three threads.
 */
package sg.vallavio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.analytics.datacounter.DataCounter;
import sg.vallavio.analytics.datacounter.DataUsage;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveApp.DrawableRes;
import sg.vallavio.app.common.RadioactiveApp.StringRes;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.AudioFileInformation;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.MusicPlayerStatus;
import sg.vallavio.audio.MusicPlayerStatus.PlaybackMode;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.SongHistory;
import sg.vallavio.audio.Station;
import sg.vallavio.utils.DataUtils;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.http.HttpUtils;

/**
 * Serves as the auxiliary for both audio classes: onCreate assigns it to MusicPlayer.auxiliary and
 * passes it to AudioCoreEventsManager.Init, so player events come back through the AudioCore__
 * methods below.
 */
public class RadioactiveService 	extends Service
									implements AudioCoreEventsManager.Auxiliary, MusicPlayer.Auxiliary
{
	public enum CriticalError {
		initAudioFailed
	};

	/**
	 * Keeps the last ten songs received as metadata; registerCallback gives its getLast() to each
	 * new client so it can show the current song at once.
	 */
	final SongHistory musicMetaHistory = new SongHistory(MUSIC_META_HISTORY_SIZE);

	/**
	 * Set to true by each command that starts, changes or stops playback. aux__notifyStartPlayback
	 * resets it to false. When aux__notifyStopPlayback sees it false, it treats the stop as a lost
	 * connection and retries; when it sees it true, it broadcasts the stop and clears it.
	 */
	boolean bStopMusicRequested = false;
	/**
	 * The sleep-timer runnable that is pending on mHandler, kept so deactivateStopPlaybackTimer
	 * can remove it.
	 */
	CmdActivateStopTimer curStopTimerRunnable = null;
	long timeListening = 0;

	//stop music playback, if it was active, and registered for an incoming phone call (outgoing calls do not generate an event, but we intercept the broadcast Intent directly)
	private boolean bOutsideEventInterruptedPlayback = false;
    private final BroadcastReceiver outsideEventsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent==null || context==null)
                return;
            
            String action = intent.getAction();
            if(action==null)
                return;

            // An outgoing call stops playback. Only airplane mode being switched off resumes it;
            // switching airplane mode on takes no action in this receiver.
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
            {
				OutsideEventRequiringPlaybackStop__Started();
            } else if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction()))//airplane mode
			{
				Bundle b = intent.getExtras();

				if(!b.getBoolean("state"))//airplane mode switched off
						OutsideEventRequiringPlaybackStop__Ended();
			}
        }
    };

	protected void OutsideEventRequiringPlaybackStop__Started()
	{
		// Replaced on each call by the current playing state; CmdStop(false) is posted only when
		// something was playing.
		bOutsideEventInterruptedPlayback = MusicPlayer.IsPlaying();

		if(bOutsideEventInterruptedPlayback)
			mHandler.post(new CmdStop(false));
	}

	protected void OutsideEventRequiringPlaybackStop__Ended()
	{
		// The flag is cleared before resuming, so a second end event does not post another play.
		// CmdPlay(false) replays whichever station is selected.
		if(bOutsideEventInterruptedPlayback)
		{
			bOutsideEventInterruptedPlayback = false;

			mHandler.post(new CmdPlay(false));
		}
	}

    /**
     * Set in onCreate when the audio engine fails to initialize. The poller reports it only once a
     * client is registered, and then stops the service.
     */
    protected CriticalError criticalError = null;

	/**
	 * The 100 ms poller. AudioCore__notifyForcedShutdown also reads its bLastPlayingStatus to
	 * learn whether the current station was ever seen playing.
	 */
	CmdTestMusicStatus testMusicStatusRunnable;

	AudioManager mAudioManager;

	/**
	 * Receives the calls made on the reflective focus-listener proxy built in
	 * prepareAndroidAudioSession.
	 */
	final AudioFocusChangeListenerWrapper onAudioFocusChangeListenerWrapper = new AudioFocusChangeListenerWrapper();

	static final int MUSIC_META_HISTORY_SIZE = 10;
    /**
     * 60 × 1000 = 60,000 ms, so the service stops itself after 60 seconds with no client and no
     * playback.
     */
    static final int IDLE_TIMEOUT_BEFORE_DESTROY = 60*1000;
	public static final int kMaxNumDLTasksRunning = 3;
    /**
     * Created in onCreate and shut down in onDestroy; CmdDownloadFile checks isShutdown before it
     * submits work.
     */
    public static ExecutorService downloadTasksExecutor;

    
    /**
     * Static, and bound to the looper of the thread that initializes the class. Every Cmd
     * runnable, the poller and the retry delays run on it one at a time, which keeps their reads
     * and writes of the flags in order.
     */
    public static final Handler mHandler = new Handler();
    CallbacksManager callbacks_mgr;
    private PhoneStateListener callStateListener;
    /**
     * Preference key under which fetchAdvertiserId stores the advertising id, in the prefs
     * returned by getSharedPreference.
     */
    public static String PREFS_KEY_AD_ID = "prefs.advertiser.id";

    @Override
	public IBinder onBind(Intent intent)
	{
		// Every bind receives the same stub instance.
		return m_binder;
	}

    /**
     * Order matters here: MusicPlayer.auxiliary is set before InitAudio so engine callbacks reach
     * this service, and callbacks_mgr is created before CmdTestMusicStatus, whose constructor
     * broadcasts through it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        //inject itself into the auxiliary callbacks...
        MusicPlayer.auxiliary = this;
        
    	DataCounter.init(this); //global data counter!
    	
    	RadioactiveApp application = ((RadioactiveApp) getApplicationContext());
        application.Initialize(null);

        //Init preferences
        new RadioactiveServicePrefs(mHandler);
        // The crash reporter is started only when IsNullOrEmpty returns false for the key, secret
        // and app id. hasCrittercism then lets the play commands log the exceptions they catch.
        if(!StringUtils.IsNullOrEmpty(application.getCrittercismApiKey(), application.getCrittercismApiSecret(), application.getCrittercismAppId()))
        {
        	Crittercism.init(application, application.getCrittercismAppId());
        	
        	RadioactiveApp.hasCrittercism = true;
        }
        
        //load the data usage counter
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	// The date is taken in GMT. Calendar.MONTH counts from zero, so 1 is added: for 15 March
    	// the counter receives day 15 and month 2+1 = 3.
    	DataCounter.load(getApplicationContext()).updateDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.WEEK_OF_YEAR), (calendar.get(Calendar.MONTH)+1));

        AudioCoreEventsManager.Init(this, mHandler);
        
        //Init the Remote/Callbacks manager
        callbacks_mgr = new CallbacksManager();
        
        //used to request audio focus on playback
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // audio player
		if (!MusicPlayer.InitAudio(this, mHandler)) {
			// A failed init does not stop onCreate; the poller reports the error once a client is
			// listening.
			criticalError = CriticalError.initAudioFailed;
		}
        
        //Download tasks executor
        downloadTasksExecutor = Executors.newFixedThreadPool(kMaxNumDLTasksRunning);


        //Monitor outside events that should pause our Audio...
        IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

		registerReceiver(outsideEventsReceiver, filter);
        
        // The call-state listener is registered only when phone state may be read. Ringing or
        // off-hook stops playback and idle resumes it. The reference is kept so onDestroy can
        // unregister it with LISTEN_NONE.
        if(RadioactiveApp.canReadPhoneState)
        {
        	TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        	tm.listen(callStateListener = new PhoneStateListener(){
        		@Override
        		public void onCallStateChanged(int state, String incomingNumber)
        		{
        			switch(state){
	        			case TelephonyManager.CALL_STATE_RINGING:
	        			case TelephonyManager.CALL_STATE_OFFHOOK:
	        				OutsideEventRequiringPlaybackStop__Started();
	        				break;
	        			case TelephonyManager.CALL_STATE_IDLE:
	        				OutsideEventRequiringPlaybackStop__Ended();
	        				break;
        			}

        		}}, PhoneStateListener.LISTEN_CALL_STATE);
        }
        
        // Raises the priority of the thread running onCreate, which is the service's main thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);//keep the music running in the background
    	
        
    	//schedule Idle Destroy
        testMusicStatusRunnable = new CmdTestMusicStatus();
    	// Starts the poller; its finally block re-posts it every 100 ms until onDestroy removes
    	// it.
    	mHandler.post(testMusicStatusRunnable);
    	
    	// Runs on its own thread and does not block service creation.
    	fetchAdvertiserId();
    }

	/**
	 * Teardown order: stop downloads, save the data counter, unregister listeners, leave the
	 * foreground, then remove the poller before the final stop so it cannot re-post itself or
	 * broadcast once resources are freed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.i(RadioactiveApp.LOG_TAG, "Laylio Service Destroy");
		
		//stop any running tasks
		downloadTasksExecutor.shutdownNow();
		
        //Save data counter
        DataCounter.shared().save();
		
		CookieSyncManager.getInstance().stopSync();
		
		unregisterReceiver(outsideEventsReceiver);
		if(callStateListener != null)
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		
		ServiceReflection.stopForeground(this);
		
		mHandler.removeCallbacks(testMusicStatusRunnable);
		
		// Run directly rather than posted, so the stop finishes before FreeAudioResources releases
		// the engine.
		new CmdStop(true).run();
		
		MusicPlayer.FreeAudioResources();

		Log.i(RadioactiveApp.LOG_TAG, "Laylio Service Destroy OK");
	}

	/**
	 * Clears bStopMusicRequested because playback has now started. Audio files only broadcast the
	 * start. A selected station also moves the service to the foreground with the station
	 * notification. With neither, nothing is broadcast.
	 */
	protected void aux__notifyStartPlayback()
	{
		bStopMusicRequested = false;

		MusicPlayerStatus playerStatus = MusicPlayer.GetStatus();
		if(playerStatus.isPlayingFile())
			callbacks_mgr.broadcastStartPlayback(playerStatus);
		else if(playerStatus.getSelectedStation() != null)
		{
			ServiceReflection.startForeground(this, prepareNotification(playerStatus.getSelectedStation()));

			callbacks_mgr.broadcastStartPlayback(playerStatus);
		}
	}

	/**
	 * Always leaves the foreground first. An unrequested stop counts as a failed connection. A
	 * file that repeats itself (RepeatSong, or RepeatPlaylist with one file) is stopped, since
	 * retrying would play the same file; any other file moves to the next one after 1 s. A station
	 * moves to its next stream and replays after 3 s. With neither, the stop is treated as
	 * requested.
	 */
	protected void aux__notifyStopPlayback()
	{
		ServiceReflection.stopForeground(this);

		MusicPlayerStatus playerStatus = MusicPlayer.GetStatus();

		if(!bStopMusicRequested)
		{
			Log.d(RadioactiveApp.LOG_TAG, "Connection failed, trying next URL (Station/AudioFile)");

			if(playerStatus.isPlayingFile())
			{
				if(playerStatus.getAudioFilesPlaylistPlaybackMode() == PlaybackMode.RepeatSong ||//is it repeated on same buffer?
						(playerStatus.getAudioFilesPlaylistPlaybackMode() == PlaybackMode.RepeatPlaylist && playerStatus.getAudioFilesPlaylist().length==1)
						)
					mHandler.post(new CmdStop(true));
				else//try the next URL
				{
					AudioCore__onStatusUpdate(((RadioactiveApp) getApplicationContext()).app__getResourceId(RadioactiveApp.StringRes.Audio__errConnTryNextURL));
					mHandler.postDelayed(new CmdPlayNextAudioFile(false), 1000);
				}
			}
			else if(playerStatus.getSelectedStation() != null)
			{
				AudioCore__onStatusUpdate(((RadioactiveApp) getApplicationContext()).app__getResourceId(RadioactiveApp.StringRes.Audio__errConnTryNextURL));

				playerStatus.getSelectedStation().nextStream();

				//wait a bit before trying the other buffer
				mHandler.postDelayed(new CmdPlay(false), 3000);
			}
			else
				bStopMusicRequested = true;
		}

		// The stop is broadcast once, and then the flag is cleared.
		if(bStopMusicRequested)
		{
			Log.d(RadioactiveApp.LOG_TAG, "Stopping playback as requested");

			bStopMusicRequested = false;
			callbacks_mgr.broadcastStopPlayback(playerStatus);
		}
	}
	
	
	@Override
	public int AudioCore__getResourceId(StringRes stringResource)
	{
		return RadioactiveApp.shared.app__getResourceId(stringResource);
	}

	@Override
	public int AudioCore__getResourceId(DrawableRes drawableResource)
	{
		return RadioactiveApp.shared.app__getResourceId(drawableResource);
	}

	/**
	 * Decides whether a forced shutdown during file playback should advance to another file rather
	 * than stop. This holds for an invalid stream URL when the file's URL comes from a delegate,
	 * and for a native player setup error. It never holds when the last item played was not a
	 * file.
	 */
	private boolean didForceShutdownOccurredWhileFetchingCurrentAudioFileUrl(int errorMessageResId)
	{
		MusicPlayerStatus playerStatus = MusicPlayer.GetStatus();

		if(!playerStatus.lastPlayingWasFile())
			return false;
		else if(errorMessageResId == RadioactiveApp.shared.app__getResourceId(StringRes.Audio__errInvalidStreamUrl))
		{
			AudioFileInformation audioFile = playerStatus.getNowPlayingAudioFile();

			if(audioFile != null && audioFile.isRequiresDelegateToFetchFileUrl())//the audioFile's URL is fetched by a delegate
				return true;
			else
				return false;
		}
		else if(errorMessageResId == RadioactiveApp.shared.app__getResourceId(StringRes.Audio_Native__errSetupPlayer))
			return true;
		else
			return false;
	}

	/**
	 * A file failure that qualifies uses the same repeat rule as aux__notifyStopPlayback: a file
	 * that would only repeat itself is stopped, otherwise the next file is played. Every other
	 * failure stops playback.
	 */
	@Override
	public void AudioCore__notifyForcedShutdown(int errorMessageResId, String errorMsgParam)
	{
		MusicPlayerStatus playerStatus = MusicPlayer.GetStatus();
		
		if(didForceShutdownOccurredWhileFetchingCurrentAudioFileUrl(errorMessageResId))//if the fetch of the new audioFile url is still in progress - we would like to try the next one when the process completed - rather than stop
		{
			if(playerStatus.getAudioFilesPlaylistPlaybackMode() == PlaybackMode.RepeatSong ||//is it repeated on same buffer?
					(playerStatus.getAudioFilesPlaylistPlaybackMode() == PlaybackMode.RepeatPlaylist && playerStatus.getAudioFilesPlaylist().length==1)
					)
				MusicPlayer.Stop(errorMessageResId, errorMsgParam, false);
			else
				MusicPlayer.PlayNextAudioFile(errorMessageResId, errorMsgParam, false);
		}
		else
		{
			MusicPlayer.Stop(errorMessageResId, errorMsgParam, false);
			// A station stream that fails before it ever played is never seen stopping by the
			// poll, so the stop, and with it the retry on the next stream, is notified here.
			if(!playerStatus.lastPlayingWasFile() && playerStatus.getSelectedStation() != null && !testMusicStatusRunnable.bLastPlayingStatus)
				aux__notifyStopPlayback();
		}
	}
    
    /**
     * Overload without a format parameter; it forwards null as the parameter value.
     */
    public void AudioCore__onStatusUpdate(int stringResourceId)
    {
		callbacks_mgr.broadcastMusicStatusUpdate(stringResourceId, null);
    }

	@Override
	public void AudioCore__onStatusUpdate(int stringResourceId, String formatStringParameterValue)
	{
		callbacks_mgr.broadcastMusicStatusUpdate(stringResourceId, formatStringParameterValue);
	}
    
    @Override
    public void AudioCore__onAudioBufferStatusUpdate(int bufferPercentFilled)
    {
		callbacks_mgr.broadcastMusicBufferStatusUpdate(bufferPercentFilled);
    }

	@Override
	public void AudioCore__onAudioCurrentPositionUpdate(int currentPositionInMillis)
	{
		callbacks_mgr.broadcastMusicCurrentPositionUpdate(currentPositionInMillis);
	}

	@Override
	public void AudioCore__onAudioTotalDurationUpdate(int totalDurationInMillis)
	{
		callbacks_mgr.broadcastMusicTotalDurationUpdate(totalDurationInMillis);
	}
    
    @Override
    public void AudioCore__onStopTimerActivated()
    {
    	callbacks_mgr.broadcastStopTimerActivated();
    }

    /**
     * A non-null ad has its image fetched into the cache, as a cached download rather than a ping.
     * The ad is broadcast either way, including null.
     */
    @Override
	public void AudioCore__onAdsWizzAdAvailable(AdswizzParserResult ad)
	{
    	if(ad != null)
    	{
    		mHandler.post(new CmdDownloadFile(ad.getImageUrlString(), true, false));
    	}
    	
    	callbacks_mgr.broadcastAdsWizzAdAvailable(ad);
	}
    
	@Override
	public void AudioCore__onMetaDataUpdate(Song meta)
	{
		// Null metadata is still broadcast, but it is not stored in the history and no cover is
		// fetched.
		if(meta != null)
		{
			musicMetaHistory.add(meta);
			
			if(meta.cover_url != null)
				mHandler.post(new CmdDownloadFile(meta.cover_url, true, false));
		}
		
		callbacks_mgr.broadcastSongUpdate(meta);
	}

	@Override
	public void AudioCore__onAudioStreamStarted(boolean wasAForcedServerEvent, Station station)
	{
		callbacks_mgr.broadcastAudioStreamStart(wasAForcedServerEvent, station);
	}

	@Override
	public void AudioCore__onAudioStreamStopped(boolean wasAForcedServerEvent, Station station, int streamDurationInSeconds)
	{
		callbacks_mgr.broadcastAudioStreamStop(wasAForcedServerEvent, station, streamDurationInSeconds);
	}


	@Override
	public void AudioCore__onAudioFilePlaybackPaused(boolean wasAForcedServerEvent, AudioFileInformation audioFileInformation)
	{
		callbacks_mgr.broadcastAudioFilePlaybackPaused(wasAForcedServerEvent, audioFileInformation, MusicPlayer.GetStatus());
	}

	@Override
	public void AudioCore__onAudioFilePlaybackResumed(boolean wasAForcedServerEvent, AudioFileInformation audioFileInformation)
	{
		callbacks_mgr.broadcastAudioFilePlaybackResumed(wasAForcedServerEvent, audioFileInformation, MusicPlayer.GetStatus());
	}

	/**
	 * Advancing after completion is posted as a non-user action.
	 */
	@Override
	public void AudioCore__onAudioFilePlaybackCompleted(boolean wasAForcedServerEvent, AudioFileInformation audioFileInformation)
	{
		//play next audioFile in list
		mHandler.post(new CmdPlayNextAudioFile(false));
	}


	@Override
	public File AudioCoreRequest__getCacheDirectory()
	{
		return getCacheDir();
	}

	/**
	 * Returns null when there is no station. Otherwise the returned notification comes from
	 * NotificationCompat.Builder: the title is the service message, the text is the station name
	 * or a fallback when the name is empty, and tapping it opens the app's main activity class.
	 */
	public Notification prepareNotification(Station station)
	{
		if(station == null)
			return null;
		else
		{
			CharSequence contentTitle;
			CharSequence contentText;
			
			if(StringUtils.IsNullOrEmpty(station.name))
				contentText = RadioactiveApp.shared.app__getResource(StringRes.Service__NotificationNoStationName);
			else
				contentText = station.name;
			
			int icon = RadioactiveApp.shared.app__getResourceId(DrawableRes.service__icon_notify);
			CharSequence tickerText = contentText;
			long when = System.currentTimeMillis();
			
			Notification notification = new Notification(icon, tickerText, when);
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			
			Intent notificationIntent = new Intent(this, RadioactiveApp.shared.app__getXMainActivityClass());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			contentTitle = RadioactiveApp.shared.app__getResource(StringRes.Service__NotificationMessage);
			
		    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		    notificationBuilder.setSmallIcon(RadioactiveApp.shared.app__getResourceId(DrawableRes.service__icon_notify));
		    notificationBuilder.setContentTitle(contentTitle);
		    notificationBuilder.setContentText(contentText);
		    notificationBuilder.setContentIntent(contentIntent);
		    notification = notificationBuilder.build();
			
			return notification;
		}
	}

	/**
	 * The URL comes from the file itself, and the callable is invoked synchronously before this
	 * method returns.
	 */
	@Override
	public void fetchAudioFileUrl(AudioFileInformation audioFile, MusicPlayer.AuxiliaryCallable callable)
	{
		callable.onAudioFileUrlFetched(audioFile, audioFile.getAudioFileUrl());
	}

    /**
     * Runs on downloadTasksExecutor. A ping never broadcasts. A download broadcasts its URL and
     * counts as a success only when DownloadFile returned 0; for example, a return of 1 broadcasts
     * a failure.
     */
    public class FileDLTask implements Runnable
    {
		public final String fileUrl;
		public final boolean bUseCache;
		public final boolean bPingOnly;
		
		public FileDLTask(String _fileUrl, boolean _bUseCache, boolean _bPingOnly)
		{
			fileUrl = _fileUrl;
			bUseCache = _bUseCache;
			bPingOnly = _bPingOnly;
		}

        @Override
        public void run()
        {
        	int downloadOK = -1;
        	
            if(bPingOnly)
           	 HttpUtils.PINGUrl(fileUrl);
            else
           	 downloadOK = RadioactiveCacheManager.DownloadFile(fileUrl, bUseCache);
            
            if(downloadOK != -1)//-1: ping only, or nothing was downloaded
           	 callbacks_mgr.broadcastFileDownloadOperationCompleted(fileUrl, downloadOK==0);
        }
    }

    class CmdDownloadFileToDevice implements Runnable
    {
        final String fileUrl;
        
        CmdDownloadFileToDevice(String _fileUrl)
        {
        	fileUrl = _fileUrl;
        }
        
        @Override
        public void run()
        {
        }
    }

	/**
	 * Runs on mHandler and only hands a FileDLTask to the pool, so the handler never waits on the
	 * network. Once the executor is shut down, the request is only logged.
	 */
	class CmdDownloadFile implements Runnable
	{
        final String fileUrl;
        final boolean bUseCache;
        final boolean bPingOnly;


        CmdDownloadFile(String _fileUrl, boolean _bUseCache, boolean _bPingOnly)
        {
        	fileUrl = _fileUrl;
        	bUseCache = _bUseCache;
        	bPingOnly = _bPingOnly;
        }

        @Override
        public void run()
        {
            FileDLTask task = new FileDLTask(fileUrl, bUseCache, bPingOnly);

            if(!downloadTasksExecutor.isShutdown())
            	downloadTasksExecutor.execute(task);
            else
            	Log.i(RadioactiveApp.LOG_TAG, "DownloadTasksExecutor is shut down. Not downloading File:" + fileUrl);
        }
    }


	/**
	 * Handles every method called on the focus-listener proxy. toString returns this handler's
	 * string. onAudioFocusChange uses the outside-event stop path. Other methods return null.
	 */
	public class AudioFocusChangeListenerWrapper implements InvocationHandler
	{

		public AudioFocusChangeListenerWrapper()
		{
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args)
				throws Throwable
		{
			String methodName = m.getName();
			
			if("toString".equals(methodName))
			{
				return this.toString();
			}
			else if("onAudioFocusChange".equals(methodName))
			{
				// args[0] holds the focus change code that the platform passes to
				// onAudioFocusChange.
				int focusChange = DataUtils.getIntValue(args[0]);
				
				if(focusChange == AudioManager.AUDIOFOCUS_LOSS)//focus lost - we do not care about the other scenarios
					OutsideEventRequiringPlaybackStop__Started();
				
				return true;
			}
			
			return null;
		}
	};

	/**
	 * Base class for the play commands. bUserAction is forwarded to MusicPlayer to say whether the
	 * user started the action.
	 */
	abstract class AbstractCmdPlay implements Runnable
	{
	    public final boolean bUserAction;
	    
	    public AbstractCmdPlay(boolean _bUserAction)
	    {
	    	bUserAction = _bUserAction;
	    }
	    
	    /**
	     * requestAudioFocus and OnAudioFocusChangeListener exist only from API level 8, so older
	     * devices skip this. The call is made by reflection with a dynamic proxy that implements
	     * the listener. Any failure is printed and swallowed, so playback continues without audio
	     * focus.
	     */
	    protected void prepareAndroidAudioSession()
	    {
			if(android.os.Build.VERSION.SDK_INT >= 8)
			{
				try
				{
					//requestAudioFocus is called through reflection, with a proxy as the focus change listener
					Class<?> cls = Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
					
					// A new proxy is created on every play request, all backed by the same handler
					// instance.
					Object proxy = java.lang.reflect.Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, onAudioFocusChangeListenerWrapper);
					
		            Class<AudioManager> c = AudioManager.class;
		
					Class[] par = {cls, Integer.TYPE, Integer.TYPE};
					Method m = c.getMethod("requestAudioFocus", par);
					m.invoke(mAudioManager, proxy, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}
				catch(InvocationTargetException e)
				{
					e.getTargetException().printStackTrace();
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
	    }
	    
	    /**
	     * Does nothing when there is no station or it has no stream. The station is changed and a
	     * change is broadcast only when the id differs from the selected one or none is selected.
	     * After that, the station is always played.
	     */
	    protected void playStation(Station station)
	    {
	    	if(station==null || station.getStream()==null)
	    		return;
	    	
			try
			{
				// If anything below throws before aux__notifyStartPlayback clears this flag, the
				// catch's aux__notifyStopPlayback sees a requested stop and broadcasts it instead
				// of scheduling a retry.
				bStopMusicRequested = true;
				
				MusicPlayerStatus playerStatus = MusicPlayer.GetStatus();
				Station currentStation = playerStatus.getSelectedStation();
	        	if(currentStation == null || !station.id.equals(currentStation.id))
				{
					MusicPlayer.ChangeStation(station, bUserAction);
					
				    callbacks_mgr.broadcastChangeStation(station);
				}
				
				MusicPlayer.Play(station, bUserAction);
				
				aux__notifyStartPlayback();
				// With the poller's last state set to false and the flag just cleared, a stream
				// that is still connecting is not reported as stopped. The poller reports the
				// start once the player is actually playing.
				testMusicStatusRunnable.bLastPlayingStatus = false;
				
			    prepareAndroidAudioSession();
			}
			catch (Throwable t)
			{
				if (RadioactiveApp.hasCrittercism)
					Crittercism.logHandledException(t);
			
				t.printStackTrace();
				Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(t.getMessage()));
				
				AudioCore__onStatusUpdate(RadioactiveApp.shared.app__getResourceId(StringRes.Audio__errConnFailed));

				aux__notifyStopPlayback();
			}
	    }
	}

	/**
	 * Replays the currently selected station; with none selected, playStation returns without
	 * acting.
	 */
	class CmdPlay extends AbstractCmdPlay
	{
		public CmdPlay(boolean _bUserAction)
		{
			super(_bUserAction);
		}

	@Override
	public void run()
	{
		Log.i(RadioactiveApp.LOG_TAG, "Stream Play");

		MusicPlayerStatus playerStatus = MusicPlayer.GetStatus();
		playStation(playerStatus.getSelectedStation());
	}
	}

	class CmdPlayStation extends AbstractCmdPlay
	{
    	private final Station station;

		CmdPlayStation(Station _station, boolean _bUserAction)
		{
			super(_bUserAction);

			station = _station;
		}

		@Override
		public void run()
		{
			playStation(station);
		}
	}

	/**
	 * Null or invalid file info is ignored. playbackMode is null when the client's mode string did
	 * not parse, and it is passed on as null.
	 */
	class CmdPlayAudioFile extends AbstractCmdPlay
	{
    	private final AudioFileInformation audioFileInfo;
    	private final boolean bStartNewList;
		private final PlaybackMode playbackMode;

		CmdPlayAudioFile(AudioFileInformation _audioFileInfo, boolean _bStartNewList, PlaybackMode _playbackMode, boolean _bUserAction)
		{
			super(_bUserAction);

			audioFileInfo = _audioFileInfo;
			bStartNewList = _bStartNewList;
			playbackMode = _playbackMode;
		}

		@Override
		public void run()
		{
			if(audioFileInfo == null || !audioFileInfo.isValid())
				return;
			else
			{
				try
				{
					bStopMusicRequested = true;

					MusicPlayer.PlayAudioFile(audioFileInfo, bStartNewList, playbackMode, bUserAction);
					
					prepareAndroidAudioSession();
				}
				catch (Throwable t)
				{
					if (RadioactiveApp.hasCrittercism)
						Crittercism.logHandledException(t);

					t.printStackTrace();
					Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(t.getMessage()));

					AudioCore__onStatusUpdate(RadioactiveApp.shared.app__getResourceId(StringRes.Audio__errConnFailed));

					aux__notifyStopPlayback();
				}
			}
		}
	}

	/**
	 * Receives a list already filtered to valid files, with the index remapped by
	 * doStartPlaybackWithAudioFilesList.
	 */
	class CmdPlayAudioFilesList extends AbstractCmdPlay
	{
    	private final ArrayList<AudioFileInformation> audioFilesList;
    	private final int selectedAudioFileIndex;
		private final PlaybackMode playbackMode;

		CmdPlayAudioFilesList(ArrayList<AudioFileInformation> _audioFilesList, int _selectedAudioFileIndex, PlaybackMode _playbackMode, boolean _bUserAction)
		{
			super(_bUserAction);

			audioFilesList = _audioFilesList;
			selectedAudioFileIndex = _selectedAudioFileIndex;
			playbackMode = _playbackMode;
		}

		@Override
		public void run()
		{
			try
			{
				bStopMusicRequested = true;

				MusicPlayer.PlayAudioFilesList(audioFilesList, selectedAudioFileIndex, playbackMode, bUserAction);

				prepareAndroidAudioSession();
			}
			catch (Throwable t)
			{
				if (RadioactiveApp.hasCrittercism)
					Crittercism.logHandledException(t);

				t.printStackTrace();
				Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(t.getMessage()));

				AudioCore__onStatusUpdate(RadioactiveApp.shared.app__getResourceId(StringRes.Audio__errConnFailed));

				aux__notifyStopPlayback();
			}
		}
	}

	class CmdPlaySelectedAudioFile extends AbstractCmdPlay
	{
		CmdPlaySelectedAudioFile(boolean _bUserAction)
		{
			super(_bUserAction);
		}

		@Override
		public void run()
		{
			bStopMusicRequested = true;

			MusicPlayer.PlaySelectedAudioFile(bUserAction);

			prepareAndroidAudioSession();
		}
	}

	/**
	 * Used for user "next" requests, for automatic advance after a file completes, and for retries
	 * after a failed connection.
	 */
	class CmdPlayNextAudioFile extends AbstractCmdPlay
	{
		CmdPlayNextAudioFile(boolean _bUserAction)
		{
			super(_bUserAction);
		}

		@Override
		public void run()
		{
			bStopMusicRequested = true;

			MusicPlayer.PlayNextAudioFile(bUserAction);

			prepareAndroidAudioSession();
		}
	}

	class CmdPlayPreviousAudioFile extends AbstractCmdPlay
	{
		CmdPlayPreviousAudioFile(boolean _bUserAction)
		{
			super(_bUserAction);
		}

		@Override
		public void run()
		{
			bStopMusicRequested = true;

			MusicPlayer.PlayPreviousAudioFile(bUserAction);

			prepareAndroidAudioSession();
		}
	}

	/**
	 * Switches the station without starting it. The buffer display is reset to 0, and clients
	 * learn of the change through the broadcast.
	 */
	class CmdChangeStation implements Runnable
	{
        private final Station station;
		private final boolean bUserAction;
        
        CmdChangeStation(Station _station, boolean _bUserAction)
        {
        	station = _station;
        	bUserAction = _bUserAction;
        }
		
		@Override
		public void run()
		{
			Log.i(RadioactiveApp.LOG_TAG, "Change Station : " + station.id);
			
			bStopMusicRequested = true;
			
			MusicPlayer.ChangeStation(station, bUserAction);
			
			AudioCore__onAudioBufferStatusUpdate(0);
			
		    callbacks_mgr.broadcastChangeStation(station);
		}
	}

	/**
	 * Sets the flag so the stop that follows is broadcast rather than retried. The buffer display
	 * is also reset to 0.
	 */
	class CmdStop implements Runnable
	{
    	public final boolean bUserAction;

		public CmdStop(boolean _bUserAction)
		{
			bUserAction = _bUserAction;
		}

		@Override
		public void run()
		{
			Log.i(RadioactiveApp.LOG_TAG, "Stream Disconnect");

			bStopMusicRequested = true;

			MusicPlayer.Stop(RadioactiveApp.shared.app__getResourceId(StringRes.Audio__Stopped), bUserAction);

			AudioCore__onAudioBufferStatusUpdate(0);
		}
	}

	class CmdStopWhenTimerActivated implements Runnable
	{
		public final boolean bUserAction;

		public CmdStopWhenTimerActivated(boolean _bUserAction)
		{
			bUserAction = _bUserAction;
		}

		@Override
		public void run()
		{
			Log.i(RadioactiveApp.LOG_TAG, "Stream Disconnect");
			
			bStopMusicRequested = true;
			
			MusicPlayer.Stop(RadioactiveApp.shared.app__getResourceId(StringRes.Audio__Stopped), bUserAction);
			
			AudioCore__onAudioBufferStatusUpdate(0);
		}
	}

	/**
	 * The sleep-timer action posted by activateStopPlaybackTimer. It stops as a user action and
	 * then tells clients that the timer fired.
	 */
	class CmdActivateStopTimer implements Runnable
	{
		@Override
        public void run()
        {
			Log.i(RadioactiveApp.LOG_TAG, "Stream Disconnect");
			
			bStopMusicRequested = true;
			
			MusicPlayer.Stop(RadioactiveApp.shared.app__getResourceId(StringRes.Audio__Stopped), true);
			
			AudioCore__onAudioBufferStatusUpdate(0);
			
			AudioCore__onStopTimerActivated();
        }
	}

	/**
	 * Polls the player every 100 ms and turns its state into start and stop notifications. It also
	 * enforces the idle shutdown.
	 */
	class CmdTestMusicStatus implements Runnable
	{

		boolean bLastPlayingStatus = false;
		long last_time_callback_connected = System.currentTimeMillis();
		int cb_count = 0;

		CmdTestMusicStatus()
		{
			//send a ready signal to all connected callbacks
			Log.i(RadioactiveApp.LOG_TAG, "Service Ready");
			callbacks_mgr.broadcastServiceReady();
		}

		@Override
	 	public void run()
		{

			try
			{
				// The error is held until at least one client is registered, so someone receives
				// it before stopSelf.
				if(criticalError != null && callbacks_mgr.m_callbacks_count > 0)//only reported once someone is listening
				{//broadcast a critical error... and stop the service.
					callbacks_mgr.broadcastCriticalError(criticalError);

					stopSelf();
				}
				else
				{
					boolean bCurrentPlayingStatus = MusicPlayer.IsPlaying();

					//any state changes
					if(!bCurrentPlayingStatus)
					{
						//playback start/stop events
						if(bLastPlayingStatus || bStopMusicRequested)
							aux__notifyStopPlayback();

						// The idle clock only advances while nothing is playing. If playback
						// stopped after the last client left more than 60 s ago, the next poll
						// stops the service at once. Example: the last client left at t=0 and
						// playback ended at t=600 s, so 600,000 > 60,000 and the service stops.
						cb_count = callbacks_mgr.getCallbacksCount();
						if(cb_count > 0)
							last_time_callback_connected = System.currentTimeMillis();

						if(cb_count <= 0 && System.currentTimeMillis() - last_time_callback_connected > IDLE_TIMEOUT_BEFORE_DESTROY)//no one is listening on callbacks - did this for 60 seconds
						{
							Log.d(RadioactiveApp.LOG_TAG, "No one is bound request shutdown");
							RadioactiveService.this.stopSelf();
						}
					}
					else if(!bLastPlayingStatus)
						aux__notifyStartPlayback();

					bLastPlayingStatus = bCurrentPlayingStatus;
				}

			}
			finally
			{
				// Re-posted in finally so polling continues even after an exception or stopSelf,
				// until onDestroy removes it.
				mHandler.postDelayed(this, 100);
			}
		}
	}
	
	//AIDL Methods - Incoming interface requests (from Activities)
	private final IRadioactiveService.Stub m_binder = new RadioactiveServiceStub();
	/**
	 * Calls from other processes run on binder threads. Most methods post a command to mHandler.
	 * Pause, resume, queue, playback-mode and progress calls go to MusicPlayer directly on the
	 * calling thread.
	 */
	private class RadioactiveServiceStub extends IRadioactiveService.Stub
	{

		@Override
		public void doQuit()
		{
			// Ends the process at once, so onDestroy does not run.
			Process.killProcess(Process.myPid());
		}
		
		@Override
		public void doChangeStation(byte[] musicStation)
		{
			// The station arrives serialized as bytes; if it cannot be turned back into a Station,
			// the request is ignored.
			final Station station = (Station)MiscUtils.bytesToObject(musicStation);
			if (station == null)
			{
				return;
			}

			mHandler.post(new CmdChangeStation(station, true));
		}

		@Override
		public void doStartPlayback()
		{
			mHandler.post(new CmdPlay(true));
		}

		@Override
		public void doPauseAudioFilePlayback()
		{
			MusicPlayer.PauseAudioFilePlayback();
		}

		@Override
		public void doResumeAudioFilePlayback()
		{
			MusicPlayer.ResumeAudioFilePlayback();
		}
		
		@Override
		public void doStartPlaybackWithStation(byte[] musicStation)
		{
			final Station station = (Station)MiscUtils.bytesToObject(musicStation);
			if (station == null)
			{
				return;
			}

			mHandler.post(new CmdPlayStation(station, true));
		}

		@Override
		public void doStopPlayback()
		{
			mHandler.post(new CmdStop(true));
		}

		@Override
		public void activateStopPlaybackTimer(long durationInMillis)
		{
			// Cancels any pending timer first, so only one is active. Example: 1,800,000 ms stops
			// playback after 30 minutes.
			deactivateStopPlaybackTimer();
			
			mHandler.postDelayed(curStopTimerRunnable = new CmdActivateStopTimer(), durationInMillis);
		}
		
		@Override
		public void deactivateStopPlaybackTimer()
		{
			if(curStopTimerRunnable != null)
				mHandler.removeCallbacks(curStopTimerRunnable);
		}
		
		@Override
		public void doDownloadAndStoreToCache(String url, boolean bUseCache)
		{
			mHandler.post(new CmdDownloadFile(url, bUseCache, false));
		}
		
		@Override
		public void doPingUrl(String url)
		{
			mHandler.post(new CmdDownloadFile(url, false, true));
		}
		
		@Override
		public void registerCallback(IRadioactiveServiceCallback cb) throws RemoteException
		{
			// Passes the current player status and last song so the new client starts out in sync.
			callbacks_mgr.registerCallback(cb, MusicPlayer.GetStatus(), musicMetaHistory.getLast());
		}

		@Override
		public void unregisterCallback(IRadioactiveServiceCallback cb, int timeSpent)
		{
			callbacks_mgr.unregisterCallback(cb);
		}
		
		@Override
		public String Session__getValue(String key)
		{
			return RadioactiveServiceSession.getValue(key);
		}
		
		@Override
		public void Session__setValue(String key, String value)
		{
			RadioactiveServiceSession.setValue(key, value);
		}
		
		@Override
		public void Session__reset()
		{
			RadioactiveServiceSession.reset();
		}
		
		@Override
		public DataUsage DataCounter__getDataUsage(String type)
		{
			return DataCounter.shared().getDataUsage(type);
		}
		
		@Override
		public void updateAdswizzUrlParams(String adswizzUrlparam)
				throws RemoteException {
			RadioactivePrefs.shared().setAdswizzUrlParams(adswizzUrlparam);
		}

		private PlaybackMode parseSerializedPlaybackMode(String serializedPlaybackMode)
		{
			PlaybackMode audioFilePlaybackMode = null;

			// The name must match an enum constant exactly: "RepeatSong" gives RepeatSong, while
			// "repeatsong", an unknown name or null gives null.
			try{audioFilePlaybackMode = PlaybackMode.valueOf(serializedPlaybackMode);}catch(Throwable t){}

			return audioFilePlaybackMode;
		}

		/**
		 * Returns null when the JSON does not parse or the parsed file is not valid.
		 */
		private AudioFileInformation parseSerializedAudioFileInformationJson(String audioFileInformationJson)
		{
			AudioFileInformation audioFileInfo = null;

			try
			{
				audioFileInfo = new AudioFileInformation(new JSONObject(audioFileInformationJson));
				if(!audioFileInfo.isValid())
				{
					Log.w(RadioactiveApp.LOG_TAG, "Error parsing audioFile:" + audioFileInfo);
					audioFileInfo =  null;
				}
			}
			catch (JSONException e)
			{
				Log.w(RadioactiveApp.LOG_TAG, "Error parsing audioFile:" + audioFileInformationJson, e);
			}

			return audioFileInfo;
		}

		@Override
		public void doStartPlaybackWithAudioFile(String audioFileInformationJson, boolean bStartNewList, String serializedPlaybackMode) throws RemoteException
		{
			final AudioFileInformation audioFileInfo = parseSerializedAudioFileInformationJson(audioFileInformationJson);
			if(audioFileInfo==null)
				return;

			final PlaybackMode playbackMode = parseSerializedPlaybackMode(serializedPlaybackMode);
			
			mHandler.post(new CmdPlayAudioFile(audioFileInfo, bStartNewList, playbackMode, true));
		}

		@Override
		public void doQueueAudioFileForPlayback(String audioFileInformationJson) throws RemoteException
		{
			final AudioFileInformation audioFileInfo = parseSerializedAudioFileInformationJson(audioFileInformationJson);
			if(audioFileInfo==null)
				return;

			MusicPlayer.QueueAudioFile(audioFileInfo, true);
		}

		@Override
		public void doSetAudioFilePlaybackMode(String serializedPlaybackMode) throws RemoteException
		{
			final PlaybackMode playbackMode = parseSerializedPlaybackMode(serializedPlaybackMode);
			// A mode string that does not parse leaves the current mode unchanged.
			if(playbackMode==null)
				return;

			MusicPlayer.SetAudioFilePlaybackMode(playbackMode, true);
		}

		/**
		 * Invalid entries are dropped and the selected index is kept on the same file. Example:
		 * [A, bad, C, D] with index 2 gives [A, C, D] with index 1, still C. An invalid selected
		 * entry, or an index outside the final list, falls back to 0. An empty or all-invalid
		 * array, or bad JSON, starts nothing.
		 */
		@Override
		public void doStartPlaybackWithAudioFilesList(String audioFileInformationJsonArray, int selectedAudioFileIndex, String serializedPlaybackMode)
				throws RemoteException
		{
			try
			{
				JSONArray json_audioFilesList = new JSONArray(audioFileInformationJsonArray);
				
				final int numFiles = json_audioFilesList.length();
				if(numFiles <= 0)
					return;
				
				int adjustedSelectedIndex = selectedAudioFileIndex;
				
				//Read audioFiles, keeping the selected index pointing at the same file
				final ArrayList<AudioFileInformation> audioFilesList = new ArrayList<AudioFileInformation>();
				for(int i=0;i<numFiles;++i)
				{
					JSONObject json_file = json_audioFilesList.optJSONObject(i);

					AudioFileInformation audioFile = null;

					if(json_file != null)
						audioFile = new AudioFileInformation(json_file);

					if(audioFile==null || !audioFile.isValid())
					{
						if(i < selectedAudioFileIndex)
							--adjustedSelectedIndex;
						else if(i == selectedAudioFileIndex)
							adjustedSelectedIndex = 0;
					}
					else
					{
						audioFilesList.add(audioFile);
					}
				}
				
				if(audioFilesList.isEmpty())
					return;

				if(adjustedSelectedIndex < 0 || adjustedSelectedIndex >= audioFilesList.size())//in case the selected index is invalid
					adjustedSelectedIndex = 0;

				final PlaybackMode playbackMode = parseSerializedPlaybackMode(serializedPlaybackMode);

				mHandler.post(new CmdPlayAudioFilesList(audioFilesList, adjustedSelectedIndex, playbackMode, true));
			}
			catch(JSONException e)
			{
				Log.w(RadioactiveApp.LOG_TAG, "Error parsing audioFilesList:" + audioFileInformationJsonArray, e);
			}
		}

		/**
		 * Queues only the valid entries. Nothing is queued when none are valid or the JSON does
		 * not parse.
		 */
		@Override
		public void doQueueAudioFilesListForPlayback(String audioFileInformationJsonArray) throws RemoteException
		{
			try
			{
				JSONArray json_audioFilesList = new JSONArray(audioFileInformationJsonArray);
				
				final int numFiles = json_audioFilesList.length();
				if(numFiles <= 0)
					return;
				
				//Read audioFiles
				final ArrayList<AudioFileInformation> audioFilesList = new ArrayList<AudioFileInformation>();
				for(int i=0;i<numFiles;++i)
				{
					JSONObject json_file = json_audioFilesList.optJSONObject(i);

					if(json_file != null)
					{
						AudioFileInformation audioFile = new AudioFileInformation(json_file);

						if(audioFile != null && audioFile.isValid())
							audioFilesList.add(audioFile);
					}
				}

				if(audioFilesList.isEmpty())
					return;

				MusicPlayer.QueueAudioFilesList(audioFilesList, true);
			}
			catch(JSONException e)
			{
				Log.w(RadioactiveApp.LOG_TAG, "Error parsing audioFilesList:" + audioFileInformationJsonArray, e);
			}
		}

		@Override
		public void doStartPlaybackWithSelectedAudioFile() throws RemoteException
		{
			mHandler.post(new CmdPlaySelectedAudioFile(true));
		}

		@Override
		public void doStartPlaybackWithNextAudioFile() throws RemoteException
		{
			mHandler.post(new CmdPlayNextAudioFile(true));
		}

		@Override
		public void doStartPlaybackWithPreviousAudioFile() throws RemoteException
		{
			mHandler.post(new CmdPlayPreviousAudioFile(true));
		}

		@Override
		public void enableAdsWizzParsing(final String adsWizzBaseUrl, final int prerollZoneIdForImage, final int midrollZoneIdForImage,
										 final int prerollZoneIdForText, final int midrollZoneIdForText) throws RemoteException {

			// Posted so the parser is configured on the handler thread, in order with the play
			// commands.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					AdswizzProcessor.enableParsing(adsWizzBaseUrl, prerollZoneIdForImage, midrollZoneIdForImage,
							prerollZoneIdForText, midrollZoneIdForText);
				}
			});
		}

		@Override
		public void updateMediaPlayerProgress(int progress) throws RemoteException
		{
			MusicPlayer.UpdateMediaPlayerProgress(progress);
		}
		
	}

    /**
     * Runs when the app's task is removed. The stub is called directly as a local object; the
     * catch only satisfies RemoteException in its signature. The process is then killed through
     * doQuit.
     */
    @SuppressLint("NewApi")
	@Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        
        try {
			m_binder.doStopPlayback();
			m_binder.doQuit();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fetched on a new thread because getAdvertisingIdInfo blocks and may not run on the main
     * thread. Only a non-empty id is stored; a failed commit or a Play services exception is
     * logged and the id stays unset.
     */
    private void fetchAdvertiserId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Info adInfo;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					String id = adInfo.getId();
					if(!StringUtils.IsNullOrEmpty(id)) {
						Editor e = getSharedPreference().edit();
				        if(!e.putString(PREFS_KEY_AD_ID, id).commit())
			            	Log.e(RadioactiveApp.LOG_TAG, "Unable to store Advertiser Id to prefs");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
    
    /**
     * The name is the app name plus "_servicePrefs", for example "X_servicePrefs". From API 11,
     * MODE_MULTI_PROCESS makes the prefs reload when requested, so other processes can see the
     * stored id.
     */
    private SharedPreferences getSharedPreference() {
		String prefsName = RadioactiveApp.shared.getAppName() + "_servicePrefs";
		SharedPreferences prefs;
		if(Build.VERSION.SDK_INT >= 11)
    		prefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
    	else
    		prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs;
	}
}
