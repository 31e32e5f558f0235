/*
 * Turns Serializable objects into byte arrays and back with Java serialization, the form in which
 * service and clients pass stations, songs and ads across the binder. Both directions return null
 * and print the stack trace on failure instead of throwing.
 */
package sg.vallavio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
			// close flushes the buffered stream into bytes; taking the array before it could give
			// incomplete data.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Inverse of objectToBytes; null for null input and on any failure. */
	public static Object bytesToObject(byte[] bytes) {
		if (bytes == null) return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			// Classes come from the app's class loader, as the caller's may not see them.
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
				return Class.forName(desc.getName(), false, MiscUtils.class.getClassLoader());
			}
		}) {
			// The caller casts the result, so a different type shows up there as a
			// ClassCastException.
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
