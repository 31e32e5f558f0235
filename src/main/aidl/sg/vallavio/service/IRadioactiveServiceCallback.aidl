package sg.vallavio.service;

// Station, Song and AdswizzParserResult travel as MiscUtils.objectToBytes bytes.
oneway interface IRadioactiveServiceCallback
{
	void onServiceReady();
	void onStartPlayback(in byte[] station);
	void onStopPlayback();
	void onStationChanged(in byte[] station);
	void onSongUpdate(in byte[] song);
	void onAdsWizzAdAvailable(in byte[] ad);
	void onFileDownloadOperationCompleted(String url, boolean bSuccess);
	void onCriticalError(String errorName);
}
