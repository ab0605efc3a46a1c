/*
 * Handler for the phone's resource: URLs (resource:a\res\NAME), which MicroEmulator lacks: it
 * serves a/res/NAME from the class path, read whole into memory so that every read returns all
 * the bytes asked for.
 */
package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, InputConnection {

	private byte[] data;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String path = name.substring(name.indexOf(':') + 1).replace('\\', '/');
		InputStream in = Connection.class.getClassLoader().getResourceAsStream(path);
		if (in == null) throw new IOException("no resource " + path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		in.close();
		data = bytes.toByteArray();
		return this;
	}

	public InputStream openInputStream() {
		return new ByteArrayInputStream(data);
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	public void close() {
	}
}
