package sg.vallavio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public final class MiscUtils {

	private MiscUtils() { }

	/** Java serialization of object; null for a null object or when it cannot be serialized. */
	public static byte[] objectToBytes(Serializable object) {
		if (object == null) return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Inverse of objectToBytes; null for null or empty input and on any failure. */
	public static Object bytesToObject(byte[] bytes) {
		if (bytes == null || bytes.length == 0) return null;
		try {
			ObjectInputStream in = new AppObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Resolves classes through the app's class loader first, as the caller's may not see them. */
	private static final class AppObjectInputStream extends ObjectInputStream {
		AppObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, MiscUtils.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}
}
