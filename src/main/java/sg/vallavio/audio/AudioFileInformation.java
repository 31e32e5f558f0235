/*
 * Parses one playlist entry from JSON and holds its URL, which may be set after construction. The
 * isNull checks keep a JSON null out of the fields, where optString would give the text "null".
 */
package sg.vallavio.audio;

import org.json.JSONObject;

import sg.vallavio.utils.StringUtils;

/**
 * JSON: {"id":..,"title":..,"url":..,"requiresDelegate":false}. A file that requires the delegate
 * gets its URL later through MusicPlayer.Auxiliary.fetchAudioFileUrl.
 */
public class AudioFileInformation {

	private final String id;
	private final String title;
	private String audioFileUrl;
	private final boolean bRequiresDelegateToFetchFileUrl;

	public AudioFileInformation(JSONObject json) {
		this.id = json.isNull("id") ? null : json.optString("id");
		this.title = json.isNull("title") ? null : json.optString("title");
		this.audioFileUrl = json.isNull("url") ? null : json.optString("url");
		this.bRequiresDelegateToFetchFileUrl = json.optBoolean("requiresDelegate", false);
	}

	/**
	 * An entry fetched through the delegate is valid before it has any URL; otherwise a missing or
	 * empty url makes it invalid.
	 */
	public boolean isValid() {
		return this.bRequiresDelegateToFetchFileUrl || !StringUtils.IsNullOrEmpty(this.audioFileUrl);
	}

	public boolean isRequiresDelegateToFetchFileUrl() {
		return this.bRequiresDelegateToFetchFileUrl;
	}

	/**
	 * Synchronized with the setter, so readers on other threads see a URL that is set later.
	 */
	public synchronized String getAudioFileUrl() {
		return this.audioFileUrl;
	}

	public synchronized void setAudioFileUrl(String audioFileUrl) {
		this.audioFileUrl = audioFileUrl;
	}

	@Override
	public String toString() {
		return "AudioFile[" + this.id + "] " + this.title + " (" + getAudioFileUrl() + ")";
	}
}
