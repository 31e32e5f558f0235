/*
 * Runs one audio player at a time from static state. Every public entry point holds the class lock
 * and stops the current player before it starts, queues or selects anything new. Play picks a
 * player class from the stream's format and opens a URL decorated with ad-targeting parameters
 * read from shared preferences. The audio-file methods fill the playlist kept in the shared
 * MusicPlayerStatus, set the selected index and hand off to playSelectedAudioFile, which may wait
 * for the Auxiliary delegate to supply a URL. InitAudio must run first, because
 * getSharedPreference reads the stored Context.
 */
package sg.vallavio.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.api.SocialProfileFacebook;
import sg.vallavio.api.StationLanguage;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.aac.bass.StreamPlayerWithBASS;
import sg.vallavio.audio.mms.MMSStreamPlayer;
import sg.vallavio.audio.nativeplayers.AudioFileStreamPlayer;
import sg.vallavio.audio.nativeplayers.NativeHTTPStreamPlayer;
import sg.vallavio.service.RadioactiveService;
import sg.vallavio.utils.StringUtils;

public class MusicPlayer {
	
	/**
	 * Stored by InitAudio.
	 */
	public static Handler serviceHandler = null;
	
	private static AbstractMusicPlayer sharedPlayer = null;
	/**
	 * Set to 1 when the BASS library loads and to 0 when it fails. InitAudio checks only on SDK 9
	 * and above, so on older systems it keeps its initial 0 and FreeAudioResources skips the BASS
	 * cleanup.
	 */
	public static int PCM_PLAYER_TYPE_USED = 0;
	/**
	 * Dereferenced without a null check when a file needs its URL fetched by a delegate, so it
	 * must be assigned before such files are played.
	 */
	public static MusicPlayer.Auxiliary auxiliary = null;
	
	/**
	 * Null until InitAudio runs, and getSharedPreference calls through it with no check.
	 */
	private static Context serviceContext = null;
	
	/**
	 * The one status object, changed in place by every method; callers get copies through
	 * GetStatus.
	 */
	private final static MusicPlayerStatus status = new MusicPlayerStatus();
	
	/**
	 * Returns true on every path, including when the BASS library fails to load.
	 */
	public static synchronized boolean InitAudio(Context serviceContext, Handler musicServiceHandler) {
		MusicPlayer.serviceContext = serviceContext;
		MusicPlayer.serviceHandler = musicServiceHandler;
		
		if(Build.VERSION.SDK_INT >= 9)
		{
			//Android is Gingerbread or newer
			
			//start and/or check BASS Library for availability
			if(StreamPlayerWithBASS.LoadBASSLibrary())
				PCM_PLAYER_TYPE_USED = 1;	//BASS is Available
			else
				PCM_PLAYER_TYPE_USED = 0;	//BASS is Not Available, will have to use Android Native Player
			
		}
		
		return true;
	}
	
	public static synchronized void FreeAudioResources() {
		
		if(PCM_PLAYER_TYPE_USED == 1)
			StreamPlayerWithBASS.FreeResources();
	}
	
	/**
	 * Stops playback and records the new station without starting it; a later Play call starts it.
	 */
	public static synchronized void ChangeStation(Station radioactiveStation, boolean bUserAction)
	{	
		
		Stop(0, bUserAction);
				status.setSelectedStation(radioactiveStation);
	}
	
	
	private static String prepareStreamUrl(Station s, String url)
	{
		String streamUrl = url;
		
		int firstParamIndex = streamUrl.indexOf("?");
		
		// An index of 0 (a URL that begins with "?") is treated the same as having no query, so
		// "?" is appended.
		if(firstParamIndex <= 0)
			streamUrl += "?";
		else
			streamUrl += "&";
			
		streamUrl += "awparams=";
		// With no station the id passed is null, so the tag string has no stationid entry.
		String adTags = prepareAdswizzTargetParams(s != null ? StringUtils.EmptyIfNull(s.id) : null);
		streamUrl += StringUtils.URLEncode(adTags);
		
		if(s != null)
		{
			//Language information for the station, if any
			
			StationLanguage stationLanguageRepository = new StationLanguage();
			JSONArray lang = stationLanguageRepository.getStationLanguage(s.id);
			
			// The leading "&" is encoded together with the rest, so the language settings end up
			// inside the awparams value rather than as separate query parameters.
			if(lang != null)
				streamUrl += StringUtils.URLEncode("&setLanguage=true&lan=" + lang.toString());
		}
		
		// The listenerid parameter is added only when an ad id has been stored under the service
		// preference key.
		String adId = getSharedPreference().getString(RadioactiveService.PREFS_KEY_AD_ID, null);
		
		if(!StringUtils.IsNullOrEmpty(adId))
			streamUrl += "&listenerid=" + StringUtils.URLEncode(adId);
		
		if(s != null)
			streamUrl += getAdditionalAdswizzParams(s.id);
		
		return streamUrl;
		
	}
	
	
	/**
	 * The station id, player id and user agent are URL-encoded. Latitude, longitude, timestamp,
	 * gender and age are appended as they are, so they must already be safe for a query string.
	 */
	private static String getAdditionalAdswizzParams(String stationId)
	{
		StringBuilder additionalAdswizzParams = new StringBuilder();
		
		additionalAdswizzParams.append("&aw_0_1st.stationid=").append(StringUtils.URLEncode(stationId));
		
		 //name of our app 
        additionalAdswizzParams.append("&playerid=").append(StringUtils.URLEncode(RadioactiveApp.shared.getAppName() + "_android"));

        //user agent string of the listener's device 
        additionalAdswizzParams.append("&useragent=").append(StringUtils.URLEncode(System.getProperty("http.agent")));


        //UNIX timestamp with prefix 'aw_0_1st.ts' instead of 'ts'
        additionalAdswizzParams.append("&aw_0_1st.ts=").append(System.currentTimeMillis() / 1000L);

        //send geolocation if available
        String latitude = getSharedPreference().getString("device.lat", "");
        // The default "" means an unset coordinate is skipped; lat and lon are checked separately,
        // so one can be sent without the other.
        if(!StringUtils.IsNullOrEmpty(latitude))
        	additionalAdswizzParams.append("&lat=").append(latitude);
        
        String longitude = getSharedPreference().getString("device.lon", "");
        if(!StringUtils.IsNullOrEmpty(longitude))
        	additionalAdswizzParams.append("&lon=").append(longitude);
        
        
        // Stored profile JSON. If it fails to parse, the JSONException is caught and neither
        // gender nor age is added, but the parameters built before it are kept.
        String user_details_str = getSharedPreference().getString("facebook.user", "");
        if(!StringUtils.IsNullOrEmpty(user_details_str))
        {
        	try {
				JSONObject user_details_json = new JSONObject(user_details_str);
				SocialProfileFacebook userSocialProfile = new SocialProfileFacebook(user_details_json);
				// Any other value, unset included, is sent as other.
				if(userSocialProfile.gender == SocialProfileFacebook.GENDER_MALE)
					additionalAdswizzParams.append("&aw_0_1st.gender=").append("male");
				else if(userSocialProfile.gender == SocialProfileFacebook.GENDER_FEMALE)
					additionalAdswizzParams.append("&aw_0_1st.gender=").append("female");
				else
					additionalAdswizzParams.append("&aw_0_1st.gender=").append("other");
				
				// Age is sent only when a birthdate is present. Gender is still sent without one,
				// as "other" when it matches neither constant.
				if(!StringUtils.IsNullOrEmpty(userSocialProfile.birthdate))
				{
					try {
						//format is MM/DD/YYYY 
						DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/YYYY");
						// A parse failure lands in the broad catch below and only the age is
						// dropped.
						LocalDate birthDay = LocalDate.parse(userSocialProfile.birthdate, formatter);
						LocalDate now = new LocalDate();
						// Counts whole years only. A birthdate one day short of 30 years ago gives
						// 29.
						int yearsOld = Years.yearsBetween(birthDay, now).getYears();
						additionalAdswizzParams.append("&aw_0_1st.age=").append(yearsOld);
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        
		
		return additionalAdswizzParams.toString();
	}
		
	/**
	 * Builds a "key:value;" tag string. For example, station "42", adswizz.urlparams "a:1;" and
	 * stats.tags "t:x" give "stationid:42;a:1;t:x;companionads:true". Stored values are appended
	 * with no delimiter added after them, so they must carry their own separators.
	 */
	private static String prepareAdswizzTargetParams(String stationId)
	{
		StringBuilder sb = new StringBuilder();
		String tagsDelimitter = ";";
		String delimitter = ":";
		
		
		if(!StringUtils.IsNullOrEmpty(stationId))
		{
			sb.append("stationid").append(delimitter).append(stationId).append(tagsDelimitter);
		}
		
		//get custom tags/parameters
		SharedPreferences prefs = getSharedPreference();
		
		// When this is null, only the stationid entry is returned, with no companionads tag.
		if(getSharedPreference() != null)
		{
			String awParams = prefs.getString("adswizz.urlparams",null);
			if(!StringUtils.IsNullOrEmpty(awParams))
				sb.append(awParams);
			
			String appTags = prefs.getString("stats.tags", null);
			
			// Tags stored under stats.tags take precedence, and the RadioactivePrefs player tags
			// are used only when none are stored.
			if(!StringUtils.IsNullOrEmpty(appTags))
				sb.append(appTags);
			else
				sb.append(RadioactivePrefs.shared().getPlayerTags());
			
			sb.append(tagsDelimitter);
			sb.append("companionads").append(delimitter).append("true");
		}
		
		return sb.toString();
	}
	
	/**
	 * Opens the preference file named after the app plus "_servicePrefs". On API 11 and above
	 * MODE_MULTI_PROCESS is used, so values written by another process are reloaded.
	 */
	private static SharedPreferences getSharedPreference()
	{
		String appName = RadioactiveApp.shared.getAppName();
		String preferenceName = appName + "_servicePrefs";
		
		SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= 11)
        	prefs = serviceContext.getSharedPreferences(preferenceName, Context.MODE_MULTI_PROCESS);
        else
        	prefs = serviceContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        
        return prefs;
	}
	
	/**
	 * Status is marked as playing the station before the station and its stream are checked, and a
	 * null for either throws Audio__errInvalidStreamUrl. AAC and OPUS share the BASS player, and
	 * MMS and MMSH share the MMS player. An unknown format throws Audio__errDecoding with
	 * sharedPlayer left null by the earlier Stop.
	 */
	public static synchronized void Play(Station s, boolean bUserAction) throws MusicPlayerException {
		
		Stop(0, bUserAction);
		
		long reportingCode = AudioCoreEventsManager.getCurrentReportingCode();		
		status.setSelectedStation(s);
		status.setIsPlayingStation(true);
    	status.setLastPlayingWasStation();
		
		Stream streamToPlay = null;
		
		if(s != null)
			streamToPlay = s.getStream();
				
		
		if(s == null || streamToPlay == null)
		{		
			Log.e(RadioactiveApp.LOG_TAG, "Stream connect Error - invalid stream");
			throw new MusicPlayerException(RadioactiveApp.StringRes.Audio__errInvalidStreamUrl);
		}
		
		String streamUrl = prepareStreamUrl(s, streamToPlay.url);
    
		AudioCoreEventsManager.updateAppStatus(reportingCode, RadioactiveApp.StringRes.Audio__CheckingStream);
				
		switch(streamToPlay.format)
		{
			case NATIVE_HTTP:
				sharedPlayer = new NativeHTTPStreamPlayer(s, streamUrl, reportingCode, bUserAction);
				break;

			case AAC:
			case OPUS:
				sharedPlayer = new StreamPlayerWithBASS(s, streamUrl, reportingCode, bUserAction);
				break;
			
			case MMS:
			case MMSH:
				sharedPlayer = new MMSStreamPlayer(s, streamUrl, reportingCode, bUserAction);
				break;
				
			default:
				Log.e(RadioactiveApp.LOG_TAG, "Stream Format not recognized : " + streamUrl);
				throw new MusicPlayerException(RadioactiveApp.StringRes.Audio__errDecoding);
				
		}
	}
	
	
	/**
	 * Replaces sharedPlayer without stopping the old one, so callers must have called Stop first.
	 */
	private static void playAudioFile(
		AudioFileInformation audioFileInfo,
		final boolean bUserAction
	) {
		long reportingCode = AudioCoreEventsManager.getCurrentReportingCode();
		AudioCoreEventsManager.updateAppStatus(reportingCode, RadioactiveApp.StringRes.Audio__CheckingStream);
		
		sharedPlayer = new AudioFileStreamPlayer(audioFileInfo, reportingCode, bUserAction);
	}
	
	/**
	 * Does nothing when no file is selected. The playing flags are set before any URL is known, so
	 * status reads as playing while a delegate fetch is pending.
	 */
	private static void playSelectedAudioFile(final boolean bUserAction) {
		AudioFileInformation audioFileInfo = status.getSelectedAudioFile();
		if(audioFileInfo != null) {
			status.setIsPlayingFile(true);
	    	status.setLastPlayingWasFile();
	    	status.setIsPlaybackPaused(false);
	    	
			if(audioFileInfo.isRequiresDelegateToFetchFileUrl()) {
				MusicPlayer.auxiliary.fetchAudioFileUrl(audioFileInfo, new AuxiliaryCallable() {
					@Override
					public void onAudioFileUrlFetched(AudioFileInformation audioFileInfo, String audioUrl) {
						// Results for a file that is no longer the now-playing one are dropped, so
						// a late fetch cannot start a player over a newer selection.
						if(audioFileInfo == status.getNowPlayingAudioFile()) {
							audioFileInfo.setAudioFileUrl(audioUrl);
							playAudioFile(audioFileInfo, bUserAction);
						}
					}
					
					@Override
					public void onAudioFileUrlFetchError( AudioFileInformation audioFileInfo) {
						// Failures for a stale file are dropped in the same way, and only the
						// current file's failure triggers the forced shutdown notice.
						if(audioFileInfo == status.getNowPlayingAudioFile())
							AudioCoreEventsManager.forcedShutdownNotify(
								AudioCoreEventsManager.getCurrentReportingCode(),
								RadioactiveApp.StringRes.Audio__errInvalidStreamUrl
							);
					}
				});
			}
			else
				playAudioFile(audioFileInfo, bUserAction);
		}
	}
	
	/**
	 * True means playback of the selected file was requested, not that audio has started; a URL
	 * fetch may still be pending. An empty playlist returns false after playback has already been
	 * stopped.
	 */
	public static synchronized boolean PlaySelectedAudioFile(boolean bUserAction)
	{
		boolean bIsPlaying = false;
		
		Stop(0, bUserAction);
		
		ArrayList<AudioFileInformation> audioFilePlaylist = status.audioFilesPlaylist();
		if(!audioFilePlaylist.isEmpty()) {
			playSelectedAudioFile(bUserAction);
			bIsPlaying = true;
		} else
			bIsPlaying = false;
		return bIsPlaying;
	}
	
	public static synchronized boolean PlayNextAudioFile(boolean bUserAction)
	{
		// Error id 0 is what the plain stop paths pass to Stop.
		return PlayNextAudioFile(0, bUserAction);
	}
	
	public static synchronized boolean PlayNextAudioFile(
		int errorMessageId,
		boolean bUserAction
	) {
		return PlayNextAudioFile(errorMessageId, null, bUserAction);
	}
	
	/**
	 * Moves forward by playback mode. With NoRepeat at the last index it returns false, leaving
	 * playback stopped and the index unchanged. With RepeatPlaylist on a 3-item list, index 2
	 * wraps to 0. Any other mode keeps the index, so the same file plays again.
	 */
	public static synchronized boolean PlayNextAudioFile(
		int errorMessageId,
		String errorMessageParameter,
		boolean bUserAction
	) {
		boolean bIsPlaying = false;
		
		Stop(errorMessageId, errorMessageParameter, bUserAction);
		
		ArrayList<AudioFileInformation> audioFilePlaylist = status.audioFilesPlaylist();
		if(!audioFilePlaylist.isEmpty()) {
			int selectedAudioFileIndexInPlaylist = status.getSelectedAudioFileIndexInPlaylist();
			switch(status.getAudioFilesPlaylistPlaybackMode()) {
				case NoRepeat:
					// The pre-increment changes the local copy only; status is written at 373 and
					// only if the method has not returned.
					if(++selectedAudioFileIndexInPlaylist >= audioFilePlaylist.size()) {
						return bIsPlaying;
					}
					break;
					
				case RepeatPlaylist:
					if(++selectedAudioFileIndexInPlaylist >= audioFilePlaylist.size())
						selectedAudioFileIndexInPlaylist = 0;
					break;
					
				default:
					break;
			}
			status.setSelectedAudioFileIndexInPlaylist(selectedAudioFileIndexInPlaylist);
			playSelectedAudioFile(bUserAction);
			bIsPlaying = true;
		} else
			bIsPlaying = false;
		
		return bIsPlaying;
	}
	
	public static synchronized boolean PlayPreviousAudioFile(boolean bUserAction)
	{
		return PlayPreviousAudioFile(0, bUserAction);
	}
	
	public static synchronized boolean PlayPreviousAudioFile(
		int errorMessageId,
		boolean bUserAction
	) {
		return PlayPreviousAudioFile(errorMessageId, null, bUserAction);
	}
	
	/**
	 * Mirrors PlayNextAudioFile going backward. Under RepeatPlaylist on a 3-item list, index 0
	 * wraps to 2, and under NoRepeat it returns false and stays stopped.
	 */
	public static synchronized boolean PlayPreviousAudioFile(
		int errorMessageId,
		String errorMessageParameter,
		boolean bUserAction
	) {
		boolean bIsPlaying = false;
		
		Stop(errorMessageId, errorMessageParameter, bUserAction);
		
		ArrayList<AudioFileInformation> audioFilePlaylist = status.audioFilesPlaylist();
		if(!audioFilePlaylist.isEmpty() && audioFilePlaylist.size() >= 1) {
			int selectedAudioFileIndexInPlaylist = status.getSelectedAudioFileIndexInPlaylist();
			switch(status.getAudioFilesPlaylistPlaybackMode()) {
				case NoRepeat:
					if(--selectedAudioFileIndexInPlaylist < 0)
						return bIsPlaying;
					break;
					
				case RepeatPlaylist:
					if(--selectedAudioFileIndexInPlaylist < 0)
						selectedAudioFileIndexInPlaylist = audioFilePlaylist.size() - 1;
					break;
					
				default:
					break;
			}
			status.setSelectedAudioFileIndexInPlaylist(selectedAudioFileIndexInPlaylist);
			playSelectedAudioFile(bUserAction);
			bIsPlaying = true;
		} else
			bIsPlaying = false;
		
		return bIsPlaying;
	}
	
	/**
	 * The file is checked only after Stop, so an invalid file still ends current playback before
	 * the exception. The file is appended and selected as the last entry; for example, an existing
	 * list of 2 puts it at index 2.
	 */
	public static synchronized void PlayAudioFile(
		AudioFileInformation audioFileInfo,
		boolean shouldStartNewPlaylist,
		MusicPlayerStatus.PlaybackMode playbackModeToUse,
		boolean bUserAction
	) throws MusicPlayerException {
		Stop(0, bUserAction);
		
		if(!audioFileInfo.isValid()) {
			Log.e(RadioactiveApp.LOG_TAG, "Invalid Audio File");
			throw new MusicPlayerException(RadioactiveApp.StringRes.Audio__errInvalidStreamUrl);
		}
		
		ArrayList<AudioFileInformation> audioFilePlaylist = status.audioFilesPlaylist();
		if(shouldStartNewPlaylist)
			audioFilePlaylist.clear();
		audioFilePlaylist.add(audioFileInfo);
		status.setSelectedAudioFileIndexInPlaylist(audioFilePlaylist.size() - 1);
		status.setAudioFilesPlaylistPlaybackMode(playbackModeToUse);
				
		playSelectedAudioFile(bUserAction);
	}
	
	/**
	 * A null mode becomes NoRepeat. It affects only the next/previous navigation, not the player
	 * that is running.
	 */
	public static synchronized void SetAudioFilePlaybackMode(MusicPlayerStatus.PlaybackMode playbackModeToUse, boolean bUserAction) {
		status.setAudioFilesPlaylistPlaybackMode(playbackModeToUse == null ? MusicPlayerStatus.PlaybackMode.NoRepeat : playbackModeToUse);
	}
	
	/**
	 * Appends without touching current playback. Invalid files are logged and dropped.
	 */
	public static synchronized void QueueAudioFile(AudioFileInformation audioFileInfo, boolean bUserAction) {
		if(!audioFileInfo.isValid())
			Log.e(RadioactiveApp.LOG_TAG, "Invalid Audio File");
		else {
			ArrayList<AudioFileInformation> audioFilePlaylist = status.audioFilesPlaylist();
			audioFilePlaylist.add(audioFileInfo);
		}
	}
	
	/**
	 * Clears the playlist, keeps only valid files and adjusts the start index. An empty result
	 * throws after the old playlist and playback are already gone. A start still out of range
	 * falls back to 0; for example, start 5 with 3 valid files plays index 0.
	 */
	public static synchronized void PlayAudioFilesList(
		ArrayList<AudioFileInformation> audioFilesList,
		int startingIndex,
		MusicPlayerStatus.PlaybackMode playbackModeToUse,
		boolean bUserAction
	) throws MusicPlayerException {
		Stop(0, bUserAction);
		
		ArrayList<AudioFileInformation> audioFilePlaylist = status.audioFilesPlaylist();
		audioFilePlaylist.clear();
		
		int adjustedStartingIndex = startingIndex;
		for(int index = 0, size = audioFilesList.size(); index < size; index++) {
			AudioFileInformation audioFileInfo = audioFilesList.get(index);
			if(!audioFileInfo.isValid()) {
				// Moves the start index to make up for invalid entries that are skipped. For
				// example, over A, B, C with A invalid and start 2, the playlist becomes B, C and
				// the start becomes 1, still pointing at C. When the entry at the start position is
				// itself invalid, the start resets to 0.
				if(index < startingIndex)
					--adjustedStartingIndex;
				else if(index == startingIndex)
					adjustedStartingIndex = 0;
			} else
				audioFilePlaylist.add(audioFileInfo);
		}
		
		if(audioFilePlaylist.isEmpty()) {
			Log.e(RadioactiveApp.LOG_TAG, "Invalid Audio Files list");
			throw new MusicPlayerException(RadioactiveApp.StringRes.Audio__errInvalidStreamUrl);
		}
		
		status.setAudioFilesPlaylistPlaybackMode(playbackModeToUse == null ? MusicPlayerStatus.PlaybackMode.NoRepeat : playbackModeToUse);
		
		if(adjustedStartingIndex < 0 || adjustedStartingIndex >= audioFilePlaylist.size())
			adjustedStartingIndex = 0;
		status.setSelectedAudioFileIndexInPlaylist(adjustedStartingIndex);
				
		playSelectedAudioFile(bUserAction);
	}
	
	/**
	 * Invalid entries are dropped silently, with no log, unlike QueueAudioFile.
	 */
	public static synchronized void QueueAudioFilesList(
		ArrayList<AudioFileInformation> audioFilesList,
		boolean bUserAction
    ) {
		ArrayList<AudioFileInformation> audioFilePlaylist = status.audioFilesPlaylist();
		for(AudioFileInformation audioFileInfo : audioFilesList) {
			if(audioFileInfo.isValid())
				audioFilePlaylist.add(audioFileInfo);
		}
	}
	
	public static synchronized void Stop(int errorMessageId, boolean bUserAction)
	{
		Stop(errorMessageId, null, bUserAction);
	}
	
	/**
	 * Passes the error id and parameter to event reporting, shuts down any player and clears the
	 * playing and paused flags. The selected station, file and playlist are kept, so the next and
	 * previous methods still work after a stop.
	 */
	public static synchronized void Stop(int errorMessageId, String errorMessageParameter, boolean bUserAction)
	{
		Log.i(RadioactiveApp.LOG_TAG, "MusicPlayer stopping...");
		
		AudioCoreEventsManager.stopEventsReporting(errorMessageId, errorMessageParameter);
		if(sharedPlayer != null)
		{
			sharedPlayer.die(bUserAction);
			sharedPlayer = null;
		}
		
		status.setIsPlayingStation(false);
		status.setIsPlayingFile(false);
		status.setIsPlaybackPaused(false);
	
		Log.i(RadioactiveApp.LOG_TAG, "MusicPlayer stopping...DONE");
	}
	
	/**
	 * Non-positive values are ignored, and stream players never receive progress updates.
	 */
	public static synchronized void UpdateMediaPlayerProgress(int progress) {
		Log.i(RadioactiveApp.LOG_TAG, "MusicPlayer progress updating..." + progress);
		
		if(progress > 0 && sharedPlayer instanceof AudioFileStreamPlayer)
			((AudioFileStreamPlayer)sharedPlayer).updateCurrentProgress(progress);
	}
	
	/**
	 * Has no effect unless an audio-file player is running. The paused flag is set before the
	 * player is told to pause.
	 */
	public static synchronized void PauseAudioFilePlayback() {
		Log.i(RadioactiveApp.LOG_TAG, "MusicPlayer pausing audio file playback...");
		
		if(sharedPlayer instanceof AudioFileStreamPlayer) {
			status.setIsPlaybackPaused(true);
			((AudioFileStreamPlayer)sharedPlayer).pause();
		}
	}
	
	public static synchronized void ResumeAudioFilePlayback() {
		Log.i(RadioactiveApp.LOG_TAG, "MusicPlayer resuming audio file playback...");
		
		if(sharedPlayer instanceof AudioFileStreamPlayer) {
			status.setIsPlaybackPaused(false);
			((AudioFileStreamPlayer)sharedPlayer).resume();
		}
	}
	
	/**
	 * Returns a new instance from MusicPlayerStatus's copy constructor rather than the shared
	 * object.
	 */
	public static synchronized MusicPlayerStatus GetStatus()
	{
		return new MusicPlayerStatus(status);
	}
	
	public static synchronized boolean IsPlaying()
	{
		// A player that exists but is shut down or not yet ready counts as not playing.
		return sharedPlayer != null && sharedPlayer.isNotShutdown() && sharedPlayer.isReady();
	}
	
	////////////////////////
	//Sub-types
	////////////////////////
	
	public interface Auxiliary {
		/**
		 * The implementation must report back through the callable using the same
		 * AudioFileInformation object, because the callbacks compare it by reference with the
		 * now-playing file.
		 */
		public void fetchAudioFileUrl(
			AudioFileInformation audioFileInfo,
			AuxiliaryCallable callable
		);
	}
	
	/**
	 * Receives the outcome of a fetchAudioFileUrl request.
	 */
	public interface AuxiliaryCallable {
		public void onAudioFileUrlFetched(
			AudioFileInformation audioFileInfo, 
			String audioUrl
		);
		
		/**
		 * For the now-playing file, this leads to a forced shutdown notice with
		 * Audio__errInvalidStreamUrl.
		 */
		public void onAudioFileUrlFetchError(AudioFileInformation audioFileInfo);
	}

	
}
