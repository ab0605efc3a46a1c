/*
 * Stand-in for the Siemens phone's com.siemens.mp.io.File, its file store: files of the working
 * directory, named by handles that open hands out.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {

	private static final Hashtable open = new Hashtable();
	private static int lastHandle;

	/** Opens name for reading and writing, creating an empty file when there is none. */
	public int open(String name) throws IOException {
		RandomAccessFile file = new RandomAccessFile(name, "rw");
		synchronized (open) {
			open.put(new Integer(++lastHandle), file);
			return lastHandle;
		}
	}

	public int length(int handle) throws IOException {
		return (int) file(handle).length();
	}

	public int read(int handle, byte[] buffer, int offset, int length) throws IOException {
		return file(handle).read(buffer, offset, length);
	}

	public int write(int handle, byte[] buffer, int offset, int length) throws IOException {
		file(handle).write(buffer, offset, length);
		return length;
	}

	public int close(int handle) throws IOException {
		file(handle).close();
		open.remove(new Integer(handle));
		return 0;
	}

	private static RandomAccessFile file(int handle) throws IOException {
		RandomAccessFile file = (RandomAccessFile) open.get(new Integer(handle));
		if (file == null) throw new IOException("file handle " + handle + " is not open");
		return file;
	}
}
