/*
 * Gives the export engine a buffered stream to one fixed file; each call opens a fresh stream that
 * truncates the file, and the caller must close it.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportOutput;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExportOutputImpl implements ExportOutput {

	private final File file;

	public ExportOutputImpl(File file) {
		this.file = file;
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file));
	}

}
