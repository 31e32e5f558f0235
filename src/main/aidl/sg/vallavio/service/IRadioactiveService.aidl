package sg.vallavio.service;

import sg.vallavio.analytics.datacounter.DataUsage;
import sg.vallavio.service.IRadioactiveServiceCallback;

interface IRadioactiveService
{
	void doQuit();
	void doChangeStation(in byte[] musicStation);
	void doStartPlayback();
	void doPauseAudioFilePlayback();
	void doResumeAudioFilePlayback();
	void doStartPlaybackWithStation(in byte[] musicStation);
	void doStopPlayback();
	void activateStopPlaybackTimer(long durationInMillis);
	void deactivateStopPlaybackTimer();
	void doDownloadAndStoreToCache(String url, boolean bUseCache);
	void doPingUrl(String url);
	void registerCallback(IRadioactiveServiceCallback cb);
	void unregisterCallback(IRadioactiveServiceCallback cb, int timeSpent);
	String Session__getValue(String key);
	void Session__setValue(String key, String value);
	void Session__reset();
	DataUsage DataCounter__getDataUsage(String type);
	void updateAdswizzUrlParams(String adswizzUrlparam);
	void doStartPlaybackWithAudioFile(String audioFileInformationJson, boolean bStartNewList, String serializedPlaybackMode);
	void doQueueAudioFileForPlayback(String audioFileInformationJson);
	void doSetAudioFilePlaybackMode(String serializedPlaybackMode);
	void doStartPlaybackWithAudioFilesList(String audioFileInformationJsonArray, int selectedAudioFileIndex, String serializedPlaybackMode);
	void doQueueAudioFilesListForPlayback(String audioFileInformationJsonArray);
	void doStartPlaybackWithSelectedAudioFile();
	void doStartPlaybackWithNextAudioFile();
	void doStartPlaybackWithPreviousAudioFile();
	void enableAdsWizzParsing(String adsWizzBaseUrl, int prerollZoneIdForImage, int midrollZoneIdForImage, int prerollZoneIdForText, int midrollZoneIdForText);
	void updateMediaPlayerProgress(int progress);
}
