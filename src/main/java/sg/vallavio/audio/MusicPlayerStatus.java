/*
 * Records what playback is selected and running: the station, whether a station or a file plays,
 * the pause state, and the file playlist with its selected index and repeat mode. Setters store
 * values as given, without checks. The range is checked only when the selected file is read, which
 * gives null for an index outside the playlist. lastPlayingWasFile is changed only by its two
 * explicit setters, apart from the playing flags.
 */
package sg.vallavio.audio;

import java.util.ArrayList;

/**
 * MusicPlayer keeps the one shared instance and hands out copies. A copy shares the station and
 * audio file references with the original (the service advances the shared station's stream
 * through a copy, and MusicPlayer compares files by identity) but has a playlist list of its own.
 */
public class MusicPlayerStatus {

	public static enum PlaybackMode { NoRepeat, RepeatSong, RepeatPlaylist }

	private Station selectedStation = null;
	private boolean bIsPlayingStation = false;
	private boolean bIsPlayingFile = false;
	private boolean bLastPlayingWasFile = false;
	private boolean bIsPlaybackPaused = false;

	/**
	 * audioFilesPlaylist() returns this list itself, so changes made through it alter this
	 * instance but not copies made earlier.
	 */
	private final ArrayList<AudioFileInformation> audioFilesPlaylist;
	/**
	 * Not kept in range: index 3 with two files is allowed, and getSelectedAudioFile then returns
	 * null.
	 */
	private int selectedAudioFileIndexInPlaylist = 0;
	private PlaybackMode audioFilesPlaylistPlaybackMode = PlaybackMode.NoRepeat;

	public MusicPlayerStatus() {
		this.audioFilesPlaylist = new ArrayList<AudioFileInformation>();
	}

	public MusicPlayerStatus(MusicPlayerStatus other) {
		this.selectedStation = other.selectedStation;
		this.bIsPlayingStation = other.bIsPlayingStation;
		this.bIsPlayingFile = other.bIsPlayingFile;
		this.bLastPlayingWasFile = other.bLastPlayingWasFile;
		this.bIsPlaybackPaused = other.bIsPlaybackPaused;
		this.audioFilesPlaylist = new ArrayList<AudioFileInformation>(other.audioFilesPlaylist);
		this.selectedAudioFileIndexInPlaylist = other.selectedAudioFileIndexInPlaylist;
		this.audioFilesPlaylistPlaybackMode = other.audioFilesPlaylistPlaybackMode;
	}

	public void setSelectedStation(Station station) {
		this.selectedStation = station;
	}

	public Station getSelectedStation() {
		return this.selectedStation;
	}

	public void setIsPlayingStation(boolean bIsPlayingStation) {
		this.bIsPlayingStation = bIsPlayingStation;
	}

	public void setLastPlayingWasStation() {
		this.bLastPlayingWasFile = false;
	}

	public void setIsPlayingFile(boolean bIsPlayingFile) {
		this.bIsPlayingFile = bIsPlayingFile;
	}

	public boolean isPlayingFile() {
		return this.bIsPlayingFile;
	}

	public void setLastPlayingWasFile() {
		this.bLastPlayingWasFile = true;
	}

	public boolean lastPlayingWasFile() {
		return this.bLastPlayingWasFile;
	}

	public void setIsPlaybackPaused(boolean bIsPlaybackPaused) {
		this.bIsPlaybackPaused = bIsPlaybackPaused;
	}

	public ArrayList<AudioFileInformation> audioFilesPlaylist() {
		return this.audioFilesPlaylist;
	}

	public AudioFileInformation[] getAudioFilesPlaylist() {
		// A snapshot: the array does not follow later changes to the list.
		return this.audioFilesPlaylist.toArray(new AudioFileInformation[this.audioFilesPlaylist.size()]);
	}

	public int getSelectedAudioFileIndexInPlaylist() {
		return this.selectedAudioFileIndexInPlaylist;
	}

	public void setSelectedAudioFileIndexInPlaylist(int index) {
		this.selectedAudioFileIndexInPlaylist = index;
	}

	public AudioFileInformation getSelectedAudioFile() {
		int index = this.selectedAudioFileIndexInPlaylist;
		// Also covers the empty playlist: index 0 with size 0 gives null.
		if (index < 0 || index >= this.audioFilesPlaylist.size())
			return null;

		return this.audioFilesPlaylist.get(index);
	}

	/**
	 * Null unless a file is playing, so a URL fetched for a file after playback stopped is dropped.
	 */
	public AudioFileInformation getNowPlayingAudioFile() {
		return this.bIsPlayingFile ? getSelectedAudioFile() : null;
	}

	public PlaybackMode getAudioFilesPlaylistPlaybackMode() {
		return this.audioFilesPlaylistPlaybackMode;
	}

	public void setAudioFilesPlaylistPlaybackMode(PlaybackMode playbackMode) {
		// A null mode falls back to NoRepeat, so the getter never returns null.
		this.audioFilesPlaylistPlaybackMode = playbackMode == null ? PlaybackMode.NoRepeat : playbackMode;
	}
}
