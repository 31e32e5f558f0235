/*
 * Describes one file by local path or URL, with a deletion mark, and stores itself as JSON.
 * localFile resolves a URL to its cache copy, which exists and delete use. toJSON and fromJSON
 * round-trip all three fields. Two instances with the same filePath are equal, whatever their flag
 * or mark.
 */
package sg.vallavio.utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

/**
 * A file given by a local path, or by a URL whose copy lives in the cache
 * (RadioactiveCacheManager.GetAbsoluteFilenameFromUrl). exists() and delete() act on that copy.
 */
public class ResourceFile implements IJSONifyableObject {

	private static final String kJSON_filePath		= "filePath";
	private static final String kJSON_isUrl			= "isUrl";
	private static final String kJSON_markDeletion	= "markDeletion";

	public final String filePath;
	public final boolean bFilePathIsUrl;
	// When the file was marked for deletion (ms since the epoch), 0 when it is not marked.
	private long markDeletionTimeStamp = 0;

	public ResourceFile(String urlOrPath, boolean _bFilePathIsUrl) {
		this.filePath = urlOrPath;
		this.bFilePathIsUrl = _bFilePathIsUrl;
	}

	public String getFilePath() {
		return this.filePath;
	}

	/** The file on disk: the cached copy for a URL, the path itself otherwise; null if none. */
	private File localFile() {
		// A path that cannot be resolved gives null, and exists and delete then return false
		// instead of throwing.
		String path = this.bFilePathIsUrl ? RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(this.filePath) : this.filePath;
		return (path != null) ? new File(path) : null;
	}

	public boolean exists() {
		File file = localFile();
		return file != null && file.exists();
	}

	/** @return true when a file was there and is now gone */
	public boolean delete() {
		File file = localFile();
		// False both when there is no file and when the deletion fails.
		return file != null && file.delete();
	}

	public void setMarkDeletionTimeStamp(long timeStamp) {
		this.markDeletionTimeStamp = timeStamp;
	}

	public long getMarkDeletionTimeStamp() {
		return this.markDeletionTimeStamp;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject obj = JSONUtils.createJSONObject(this);
		try {
			obj.put(kJSON_filePath, this.filePath);
			obj.put(kJSON_isUrl, this.bFilePathIsUrl);
			obj.put(kJSON_markDeletion, this.markDeletionTimeStamp);
		} catch (JSONException e) {
			// The object is returned even when a put fails, possibly missing some of the fields.
			e.printStackTrace();
		}
		return obj;
	}

	/** Null when json holds no file path. */
	public static ResourceFile fromJSON(JSONObject json) {
		String path = json.optString(kJSON_filePath);
		// optString gives "" for a missing key, so {"isUrl": true} alone returns null.
		if (path.isEmpty()) return null;

		// A missing isUrl counts as a URL, and a missing mark as 0 (not marked).
		ResourceFile file = new ResourceFile(path, json.optBoolean(kJSON_isUrl, true));
		file.setMarkDeletionTimeStamp(json.optLong(kJSON_markDeletion, 0));
		return file;
	}

	@Override
	public boolean equals(Object o) {
		// Only filePath is compared: the same path with a different isUrl flag or mark is equal,
		// which matches hashCode.
		return (o instanceof ResourceFile) && this.filePath.equals(((ResourceFile) o).filePath);
	}

	@Override
	public int hashCode() {
		return this.filePath.hashCode();
	}
}
