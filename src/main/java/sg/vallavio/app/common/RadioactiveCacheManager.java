/*
 * Keeps a flat disk cache of files downloaded by URL and decodes cached images into drawables.
 * Paths come from GetFilenameFromUrl and then GetAbsoluteFilenameFromUrl, which returns null until
 * RadioactiveApp.Initialize has set CACHE_DIRECTORY, so every entry point fails softly before
 * that. DownloadFile blocks the calling thread on an HTTP GET. GetFileDrawable reads the same path
 * and memoises the decoded result in RadioactiveDrawableCacheManager.
 */
package sg.vallavio.app.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.http.HttpResponse;
import sg.vallavio.utils.http.HttpUtils;

/**
 * Files downloaded from URLs live in CACHE_DIRECTORY under the hex MD5 of their URL plus the URL's
 * extension, so one URL always maps to one file name (Theme uses it as the theme id).
 */
public class RadioactiveCacheManager {

	private static final int DOWNLOAD_OK 	= 0;
	private static final int DOWNLOAD_CACHED = -1;
	private static final int DOWNLOAD_ERROR 	= 1;

	/** Absolute path ending in "/"; set by RadioactiveApp.Initialize. */
	public static String CACHE_DIRECTORY = null;

	public static String GetFilenameFromUrl(String url) {
		if (StringUtils.IsNullOrEmpty(url)) return null;
		return md5Hex(url) + extensionOf(url);
	}

	public static String GetAbsoluteFilenameFromUrl(String url) {
		String name = GetFilenameFromUrl(url);
		if (name == null || CACHE_DIRECTORY == null) return null;
		return CACHE_DIRECTORY + name;
	}

	public static boolean IsFileExistFromUrl(String url) {
		String path = GetAbsoluteFilenameFromUrl(url);
		// Uses isFile rather than exists so a directory with that name does not count as cached.
		return path != null && new File(path).isFile();
	}

	/**
	 * @return DOWNLOAD_OK (0) when the file was stored, DOWNLOAD_CACHED (-1) when bUseCache is
	 * true and the file is already cached, DOWNLOAD_ERROR (1) otherwise.
	 */
	public static int DownloadFile(String url, boolean bUseCache) {
		String path = GetAbsoluteFilenameFromUrl(url);
		if (path == null) return DOWNLOAD_ERROR;

		File file = new File(path);
		// Without bUseCache, an existing file is downloaded again and replaced.
		if (bUseCache && file.isFile()) return DOWNLOAD_CACHED;

		HttpResponse response = HttpUtils.GET(url, false);
		// Any status other than 200 counts as an error and leaves any previously cached file
		// untouched.
		if (response.status != 200) return DOWNLOAD_ERROR;

		// Written aside and renamed, so readers never see a half-written file.
		File tmp = new File(path + ".part");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(response.content);
		} catch (IOException e) {
			Log.w(RadioactiveApp.LOG_TAG, "Download of " + url + " failed", e);
			tmp.delete();
			return DOWNLOAD_ERROR;
		}
		return tmp.renameTo(file) ? DOWNLOAD_OK : DOWNLOAD_ERROR;
	}

	/**
	 * Decodes an image file. With bUseCache the drawable is memoised in
	 * RadioactiveDrawableCacheManager under its path.
	 */
	public static Drawable GetFileDrawable(String absolutePath, boolean bUseCache) {
		if (StringUtils.IsNullOrEmpty(absolutePath)) return null;

		if (bUseCache) {
			Drawable cached = RadioactiveDrawableCacheManager.getDrawable(absolutePath);
			if (cached != null) return cached;
		}

		if (!new File(absolutePath).isFile()) return null;
		Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
		// decodeFile returns null for content that is not a decodable image, such as a cached text
		// page.
		if (bitmap == null) return null;

		// Needs RadioactiveApp.shared to be set; passing its resources gives the bitmap the
		// display's density.
		Drawable drawable = new BitmapDrawable(RadioactiveApp.shared.getResources(), bitmap);
		// Only successful decodes are memoised, so a missing or broken file is checked again on
		// every call.
		if (bUseCache) RadioactiveDrawableCacheManager.putDrawable(absolutePath, drawable);
		return drawable;
	}

	private static String md5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			// The & 0xff makes each byte unsigned, so -1 prints as "ff"; the 16 digest bytes give
			// 32 hex digits.
			for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required MessageDigest algorithm on the Java platform, so this branch is
			// not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/** ".png" for "http://host/a/b.png?x=1"; "" when the last path segment has no extension. */
	private static String extensionOf(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		// dot > 0 skips names whose only dot is the first character, such as ".hidden". The result
		// is lowercased, so ".PNG" becomes ".png".
		return dot > 0 ? segment.substring(dot).toLowerCase() : "";
	}
}
