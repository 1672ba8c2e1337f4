/*
 * Turns an object into bytes with ObjectOutputStream and back with ObjectInputStream, wrapping I/O
 * and class-lookup failures in ServiceException 10000.
 */
package com.calnotor.ocp.common.SerializeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.calnotor.ocp.common.exception.ServiceException;

/** Java serialization to and from bytes (unserialize(serialize(o)) is a deep copy). */
public class SerializeUtil {

	public static byte[] serialize(Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new ServiceException("10000", "serialize {0} failed: {1}", obj.getClass().getName(), e.toString());
		}
		// Read only after the try block has closed the stream, which flushes its buffered data
		// into the byte array.
		return bytes.toByteArray();
	}

	public static Object unserialize(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// The stored classes must be loadable here; otherwise ClassNotFoundException becomes
			// the same 10000 error.
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new ServiceException("10000", "unserialize failed: {0}", e.toString());
		}
	}
}
