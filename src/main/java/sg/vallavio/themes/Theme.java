/*
 * Represents one downloadable theme identified by its folder name, tracks whether its archive has
 * been downloaded and unpacked into the cache directory, and loads its string table. The
 * constructor derives both flags from what is already on disk, setDownloaded and setUnzipped
 * update them as the archive is fetched and unpacked, and initStringResourceFile is meant to run
 * after unpacking to fill strings from the theme folder. The default theme "_" has no archive: it
 * counts as downloaded and unpacked from the start and builds its strings by merging two bundled
 * assets. Equality and hashing use only the name.
 */
package sg.vallavio.themes;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.FileUtils;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

public class Theme implements IJSONifyableObject {

	// The id folder we gone use if there is no specif theme
	public static final String DEFAULT_THEME_ID = "_";

	/**
	 * Name of the string table looked up inside an unpacked theme folder, appended to
	 * getThemePath.
	 */
	public final static String STRING_RES_FILE	= "strings.json";

	// ================================================================================
	//
	// Static
	//
	// ================================================================================

	public static Theme createDefaultTheme() {
		// The default theme uses its id as the url too, and its strings are loaded at once since
		// there is nothing to download or unpack.
		Theme theme = new Theme(DEFAULT_THEME_ID, DEFAULT_THEME_ID);
		theme.initStringResourceFile();
		return theme;
	}

	// ================================================================================
	//
	// Attributes
	//
	// ================================================================================

	// The folder name of the theme, by convention its the id.
	private String		name;
	// The url
	private final String	url_resource;
	// The cached zip file
	private ResourceFile file;
	// The Json Object describing the strings
	private JSONObject	strings;
	// The state of the downloaded
	private boolean		downloaded;
	// The status of the unzipping (unzip must come after dl'ing)
	private boolean		unzipped;
	// Mark the  default theme
	public final boolean isDefaultTheme;

	// ================================================================================
	//
	// Constructor
	//
	// ================================================================================

	public Theme(String stationId, String _url_resource) {
		this.name = stationId;
		this.isDefaultTheme = DEFAULT_THEME_ID.equals(this.name);
		this.url_resource = _url_resource;
		this.file = new ResourceFile(_url_resource, true);
		// Check that we haven't already Downloaded the file
		if (this.isDefaultTheme) {
			this.downloaded = true;
			this.unzipped = true;
		} else {
			// A theme counts as unpacked when its folder exists in the cache; a null or empty name
			// gives an empty path, which checkFileExists reports as missing.
			this.unzipped = FileUtils.checkFileExists(getThemePath(this.name));
			// Downloaded is implied by unpacked; otherwise it is true only if the cached file for
			// this url is present.
			this.downloaded = this.unzipped || RadioactiveCacheManager.IsFileExistFromUrl(this.getUrl_resource());
		}
	}

	// Return the full path folder of the Theme
	public static String getThemePath(String name) {
		// For example name "abc" gives CACHE_DIRECTORY + "abc/"; the trailing slash lets callers
		// append a file name directly.
		return StringUtils.IsNullOrEmpty(name) ? "" : RadioactiveCacheManager.CACHE_DIRECTORY + name + "/";
	}

	// ================================================================================

	public void updateFromReference(Theme ref) {
		// Takes the reference's name and, when it holds a different ResourceFile, deletes this
		// theme's file before adopting the reference's; url_resource and both flags are kept.
		// Because equals and hashCode use the name, both can change after this call.
		this.name = ref.name;
		if (!this.file.equals(ref.file)) {
			this.file.delete();
			this.file = ref.file;
		}
	}

	// ================================================================================
	//
	// Status
	//
	// ================================================================================

	public boolean isDownloaded() {
		return this.downloaded;
	}

	public boolean isUnzipped() {
		return this.unzipped;
	}

	// ================================================================================
	//
	// IJSONifyableObject
	//
	// ================================================================================

	@Override
	public JSONObject toJSON() {
		// Starts from the object JSONUtils builds for this theme and adds one entry keyed by the
		// theme name with the url as value; a JSONException is only printed, so the object is
		// returned without that entry.
		JSONObject obj = JSONUtils.createJSONObject(this);
		try {
			obj.put(this.name, this.url_resource);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public boolean deleteZipFile() {
		return this.file.delete();
	}

	// ================================================================================
	//
	// IObject
	//
	// ================================================================================

	@Override
	public String toString() {
		return toJSON().toString();
	}

	@Override
	public int hashCode() {
		// Hashes the name only, consistent with equals.
		return this.getName().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Theme)) {
			return false;
		}
		return this.getName().equals(((Theme) o).getName());
	}

	// ================================================================================
	//
	// Getters/Setters
	//
	// ================================================================================

	public String getName() {
		return this.name;
	}

	public String getUrl_resource() {
		return this.url_resource;
	}

	public ResourceFile getFile() {
		return this.file;
	}

	public JSONObject getStrings() {
		return this.strings;
	}

	public void setDownloaded(boolean download) {
		this.downloaded = download;
	}

	public void setUnzipped(boolean _unzipped) {
		this.unzipped = _unzipped;
	}

	// ================================================================================
	//
	// Other
	//
	// ================================================================================

	public static String getIdFromUrl(String url) {
		return RadioactiveCacheManager.GetFilenameFromUrl(url);
	}

	// ================================================================================
	//
	// To be called after unzipping
	//
	// ================================================================================

	public void initStringResourceFile() {
		// Resets strings first so a reload never keeps the previous table; on return strings is
		// always a non-null, possibly empty, object whatever fails.
		this.strings = null;
		if (this.isDefaultTheme) {
			Resources res = RadioactiveApp.shared.getResources();
			AssetManager mgr = res.getAssets();
			InputStream is = null;
			try {
				is = mgr.open("strings.common.json");
				this.strings = new JSONObject(FileUtils.toString(is));
			} catch (Exception e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					} finally {
						is = null;
					}
				}
			}
			if (this.strings == null) {
				this.strings = new JSONObject();
			}
			// Overlays the bundled strings.json on the common table: a top-level member that is a
			// JSON object is added whole when the common table has no object under that key,
			// otherwise merged member by member with the overlay winning. For example common
			// {"menu":{"a":"x","b":"y"}} with overlay {"menu":{"b":"z"}} gives
			// {"menu":{"a":"x","b":"z"}}. Non-object top-level values are skipped, and a failure
			// midway keeps what was merged so far.
			try {
				is = mgr.open("strings.json");
				JSONObject extended_strings = new JSONObject(FileUtils.toString(is));
				JSONArray names = extended_strings.names();
				final int num_names = names.length();
				for (int i = 0; i < num_names; ++i) {
					String field_name = names.optString(i);
					if (field_name != null) {
						JSONObject field_value = extended_strings.optJSONObject(field_name);
						JSONObject common_field_value = strings.optJSONObject(field_name);
						if (field_value != null) {
							if (common_field_value == null) {
								strings.put(field_name, field_value);
							} else {
								JSONArray field_names = field_value.names();
								final int num_field_names = field_names.length();
								for (int j = 0; j < num_field_names; ++j) {
									String m_field_name = field_names.getString(j);
									Object m_field_value = field_value.opt(m_field_name);
									if (m_field_value != null) {
										common_field_value.put(m_field_name, m_field_value);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
			}
		} else if (this.unzipped) {
			// A non-default theme reads strings.json from its unpacked folder only; before
			// unpacking, or when the file is absent, strings ends up empty, and a parse error is
			// logged and also leaves it empty.
			final String fullStringResourceFilePath = getThemePath(this.name) + STRING_RES_FILE;
			File stringsFile = new File(fullStringResourceFilePath);
			if (stringsFile.exists()) {
				try {
					this.strings = new JSONObject(FileUtils.toString(stringsFile));
				} catch (JSONException e) {
					Log.e(RadioactiveApp.LOG_TAG, "Error Loading Resource File", e);
				}
			}
		}
		// Final fallback so getStrings does not return null after this call.
		if (this.strings == null) {
			this.strings = new JSONObject();
		}
	}
}
