/*
 * Holds one podcast episode's metadata in public final fields, filled once by the constructor.
 * LoadFromJSON builds an instance from a JSON object. It reads eleven string keys and parses the
 * "date" key with DateUtils.ParseSQLTime.
 */
package views.podcast;

import java.util.Date;

import org.json.JSONObject;

import sg.vallavio.utils.DateUtils;

public class XPodcastItem {
	public final String title;
	public final String description;
	public final String guid;
	public final Date date;
	public final String link;
	public final String author;
	public final String subtitle;
	public final String summary;
	public final String duration;
	public final String thumbnailUrl;
	public final String mediaUrl;
	public final String mediaType;
	
	public XPodcastItem(String _title, String _description, String _guid, Date _date, String _link, String _author, String _subtitle, String _summary, String _duration, String _thumbnailUrl, String _mediaUrl, String _mediaType) {
		title = _title;
		description = _description;
		guid = _guid;
		date = _date;
		link = _link;
		author = _author;
		subtitle = _subtitle;
		summary = _summary;
		duration = _duration;
		thumbnailUrl = _thumbnailUrl;
		mediaUrl = _mediaUrl;
		mediaType = _mediaType;
	}
	
	
	/**
	 * Every key is read with getString, which throws when a key is absent, so a single missing
	 * field makes the whole item fail. The exception is printed and null is returned, so callers
	 * must check for null. Three JSON keys differ from their field names: "thumbnail", "media" and
	 * "type".
	 */
	public static XPodcastItem LoadFromJSON(JSONObject obj) {
		try {
			String _title = obj.getString("title");
			String _description = obj.getString("description");
			String _guid = obj.getString("guid");
			Date _date = DateUtils.ParseSQLTime(obj.getString("date"));
			String _link = obj.getString("link");
			String _author = obj.getString("author");
			String _subtitle= obj.getString("subtitle");
			String _summary= obj.getString("summary");
			String _duration = obj.getString("duration");
			String _thumbnailUrl = obj.getString("thumbnail");
			String _mediaUrl = obj.getString("media");
			String _mediaType = obj.getString("type");
			
			return new XPodcastItem(_title, _description, _guid, _date, _link, _author, _subtitle, _summary, _duration, _thumbnailUrl, _mediaUrl, _mediaType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
