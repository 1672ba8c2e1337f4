package com.calnotor.ocp.common.entity;

import java.io.InputStream;

/** One uploaded file handed to an import: its original name and its content. */
public class FileImportObject {

	/**
	 * Its extension decides which Excel reader FileImportSrvl uses (.xlsx or the other).
	 */
	private String filename;

	/**
	 * The stream is handed over open, and this class neither reads it nor closes it.
	 */
	private InputStream stream;

	public FileImportObject() {
	}

	public FileImportObject(String filename, InputStream stream) {
		this.filename = filename;
		this.stream = stream;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}
}
