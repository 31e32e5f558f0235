/*
 * Small file helpers: copying a file, deleting a directory tree, reading a file or stream into a
 * String, and checking that a path exists. Errors come back as return values (false, null or an
 * empty string) rather than exceptions.
 */
package sg.vallavio.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

	public static boolean copyFile(File file, File destFile) {
		boolean result = false;
		BufferedInputStream reader = null;
		BufferedOutputStream writer = null;
		// The destination is replaced: an existing file is deleted first, and a failure while
		// copying or closing deletes the partial copy and returns false.
		if (destFile.exists()) {
			destFile.delete();
		}
		try {
			if (!destFile.createNewFile()) {
				throw new IOException("Cannot create new file");
			}
			writer = new BufferedOutputStream(new FileOutputStream(destFile));
			reader = new BufferedInputStream(new FileInputStream(file));
			final byte[] buff = new byte[1024 * 32];
			while (true) {
				// Copies in 32 KiB chunks until read reports the end of the stream.
				final int len = reader.read(buff);
				if (len <= 0) {
					break;
				}
				writer.write(buff, 0, len);
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (destFile.exists()) {
				destFile.delete();
			}
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception exc) {
					result = false;
					destFile.delete();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exc) {
				}
			}
		}
		return result;
	}

	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			// Depth-first: children are removed before the directory itself, and the first failure
			// stops the walk and returns false, leaving the rest in place; a listing that fails
			// also returns false.
			final String[] children = dir.list();
			if (children == null) return false;
			for (int i = 0; i < children.length; ++i) {
				final boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so now it can be smoked
		return dir.delete();
	}

	///////////////////////////////////////////////////////////////////////
	// IO UTIL
	//

	public static String toString(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// Returns null if the file cannot be opened or read; the stream is closed either way.
			return toString(fis);
		} catch (Exception e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	public static String toString(InputStream is) {
		BufferedReader reader = null;
		String s = null;
		try {
			StringBuffer stringBuf = new StringBuffer();
			reader = new BufferedReader(new InputStreamReader(is));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				// Each line, including the last, is followed by \n, so CRLF input comes back with
				// \n line ends; a read error yields "" rather than null, and bytes are decoded
				// with the default charset.
				stringBuf.append(line).append("\n");
			}
			try {
				reader.close();
			} catch (Exception e5) {
			}
			reader = null;
			s = stringBuf.toString();
		} catch (Exception e) {
			s = "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e2) {
				}
			}
		}
		return s;
	}

	///////////////////////////////////////////////////////////////////////
	//
	//

	public static boolean checkFileExists(String filePath) {

		boolean fileExists = false;

		// Null or empty paths, and any error while checking, count as not existing.
		if (!StringUtils.IsNullOrEmpty(filePath)) {

			try {
				File f = new File(filePath);
				fileExists = f.exists();
			} catch (Throwable e) {
			}
		}

		return fileExists;
	}
}
