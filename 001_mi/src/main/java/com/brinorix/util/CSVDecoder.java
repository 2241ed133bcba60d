package com.brinorix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.struts.upload.FormFile;

/**
 * Reads the records of an uploaded CSV file (comma separated, '"' quoted).
 */
public class CSVDecoder implements java.util.Iterator<Object> {

	private final BufferedReader reader;
	private final boolean multiline;
	private final boolean trim;
	private final boolean skipEmptyLines;
	private String[] nextRecord = null;
	private boolean read = false;

	/**
	 * @param in the content
	 * @param utf8 whether it is UTF-8 (else the server's character set)
	 */
	public CSVDecoder(InputStream in, boolean utf8) throws IOException {
		this(in, utf8, false, false, false);
	}

	/**
	 * @param multiline whether a quoted field may hold line breaks
	 */
	public CSVDecoder(InputStream in, boolean utf8, boolean multiline) throws IOException {
		this(in, utf8, multiline, false, false);
	}

	/**
	 * @param trim whether spaces around fields are removed
	 * @param skipEmptyLines whether empty lines are left out (else they give records without
	 *            fields)
	 */
	public CSVDecoder(InputStream in, boolean utf8, boolean multiline, boolean trim, boolean skipEmptyLines) throws IOException {
		Charset cs = utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
		this.reader = new BufferedReader(new InputStreamReader(in, cs));
		this.multiline = multiline;
		this.trim = trim;
		this.skipEmptyLines = skipEmptyLines;
		reader.mark(1);
		int first = reader.read();
		if (first != '\uFEFF') reader.reset();
	}

	public CSVDecoder(FormFile file, boolean utf8) throws IOException {
		this(file.getInputStream(), utf8);
	}

	public CSVDecoder(FormFile file, boolean utf8, boolean multiline) throws IOException {
		this(file.getInputStream(), utf8, multiline);
	}

	public CSVDecoder(FormFile file, boolean utf8, boolean multiline, boolean trim, boolean skipEmptyLines) throws IOException {
		this(file.getInputStream(), utf8, multiline, trim, skipEmptyLines);
	}

	private String[] readNext() {
		try {
			while (true) {
				String[] r = CSVTokeniser.readRecord(reader, ',', multiline);
				if (r == null) return null;
				if (r.length == 0 && skipEmptyLines) continue;
				if (trim) {
					for (int i = 0; i < r.length; i++) {
						r[i] = r[i].trim();
					}
				}
				return r;
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the CSV file: " + e.getMessage(), e);
		}
	}

	public boolean hasNext() {
		if (!read) {
			nextRecord = readNext();
			read = true;
		}
		return nextRecord != null;
	}

	/**
	 * The next record (String[]); null at the end.
	 */
	public Object next() {
		hasNext();
		read = false;
		return nextRecord;
	}
}
