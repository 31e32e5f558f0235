/*
 * Turns a station and its current song into the texts the sharing screens show, with one public
 * method per theme key. Every text method goes through fill, which looks the key up in the given
 * ThemesManager and substitutes the placeholders in a fixed order. The URL methods skip templates
 * and return the app's Facebook URL directly. Nothing is cached, so each call reads the current
 * theme text and the current fields of station and song.
 */
package sg.vallavio.app.sharing;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.themes.ThemesManager;

/**
 * A station and its song as something to share. Every text is a theme template (share_* keys)
 * with the placeholders {station}, {title}, {artist}, {status} and {url} filled in; none is null.
 */
public class SharedItem {

	/**
	 * Either may be null; fill and shared_img_url then put in empty strings.
	 */
	public final Station station;
	public final Song song;

	public SharedItem(Station _station, Song _song) {
		this.station = _station;
		this.song = _song;
	}

	// {status} last, so a user's status stays as typed.
	private String fill(ThemesManager themesManager, String key, String status) {
		// Each replace runs on the output of the one before, so a value that itself holds a later
		// placeholder (a title containing "{url}", say) is expanded too. With station "Jazz FM",
		// song null and the template "{title} on {station}", the result is " on Jazz FM".
		return themesManager.getText(key)
				.replace("{station}", this.station != null ? this.station.name : "")
				.replace("{title}", this.song != null ? emptyIfNull(this.song.title) : "")
				.replace("{artist}", this.song != null ? emptyIfNull(this.song.artist) : "")
				.replace("{url}", homepageUrl())
				.replace("{status}", emptyIfNull(status));
	}

	/**
	 * A {status} in such a template becomes empty.
	 */
	private String fill(ThemesManager themesManager, String key) {
		return fill(themesManager, key, null);
	}

	private static String emptyIfNull(String s) {
		return s != null ? s : "";
	}

	private static String homepageUrl() {
		return RadioactiveApp.shared.getFacebookAppUrl();
	}

	public String msg_posted(ThemesManager themesManager) {
		return fill(themesManager, "share_msg_posted");
	}

	/**
	 * The only text that takes the user's own status; a null status becomes empty.
	 */
	public String getShareMessage(String status, ThemesManager themesManager) {
		return fill(themesManager, "share_message", status);
	}

	/** The starting text of the status dialog: Facebook gets its own status, other networks the common one. */
	public String getShareStatus(ThemesManager themesManager, ShareAPI api) {
		return (api == ShareAPI.FACEBOOK) ? fb_status(themesManager) : fill(themesManager, "share_status");
	}

	public String twitter_alternate_status(ThemesManager themesManager) {
		return fill(themesManager, "share_twitter_alternate_status");
	}

	public String statusDlg_title(ThemesManager themesManager) {
		return fill(themesManager, "share_statusDlg_title");
	}

	public String statusDlg_msg(ThemesManager themesManager) {
		return fill(themesManager, "share_statusDlg_msg");
	}

	public String email_subject(ThemesManager themesManager) {
		return fill(themesManager, "share_email_subject");
	}

	public String email_body(ThemesManager themesManager) {
		return fill(themesManager, "share_email_body");
	}

	public String fb_status(ThemesManager themesManager) {
		return fill(themesManager, "share_fb_status");
	}

	public String fb_title(ThemesManager themesManager) {
		return fill(themesManager, "share_fb_title");
	}

	public String fb_caption(ThemesManager themesManager) {
		return fill(themesManager, "share_fb_caption");
	}

	public String fb_description(ThemesManager themesManager) {
		return fill(themesManager, "share_fb_description");
	}

	public String fb_homepage(ThemesManager themesManager) {
		return fill(themesManager, "share_fb_homepage");
	}

	/**
	 * Ignores its argument: the URL is the same under every theme, and renren_url and
	 * renren_actionLink return the same URL.
	 */
	public String fb_homepage_url(ThemesManager themesManager) {
		return homepageUrl();
	}

	/**
	 * Empty, not null, when there is no song or the song has no cover.
	 */
	public String shared_img_url() {
		return (this.song != null) ? emptyIfNull(this.song.cover_url) : "";
	}

	public String shared_img_href() {
		return "";
	}

	public String renren_name(ThemesManager themesManager) {
		return fill(themesManager, "share_renren_name");
	}

	public String renren_description(ThemesManager themesManager) {
		return fill(themesManager, "share_renren_description");
	}

	public String renren_url(ThemesManager themesManager) {
		return homepageUrl();
	}

	public String renren_caption(ThemesManager themesManager) {
		return fill(themesManager, "share_renren_caption");
	}

	public String renren_actionName(ThemesManager themesManager) {
		return fill(themesManager, "share_renren_actionName");
	}

	public String renren_actionLink(ThemesManager themesManager) {
		return homepageUrl();
	}
}
