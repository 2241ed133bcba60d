package com.brinorix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a CSV stream: fields separated by a separator (comma by default), quoted
 * with '"' when they hold separators, quotes (doubled) or line breaks.
 */
public class CSVTokeniser {

	private final BufferedReader reader;
	private int separator = ',';
	private String[] nextRecord = null;
	private boolean read = false;

	/**
	 * @param in the stream
	 * @param charset its character set (null: UTF-8); a UTF-8 byte order mark is skipped
	 */
	public CSVTokeniser(InputStream in, String charset) throws IOException {
		Charset cs = (charset == null || charset.trim().length() == 0) ? Charset.forName("UTF-8") : Charset.forName(charset.trim());
		this.reader = new BufferedReader(new InputStreamReader(in, cs));
		reader.mark(1);
		int first = reader.read();
		if (first != '\uFEFF') reader.reset();
	}

	public void setSeparatorChar(int separator) {
		this.separator = separator;
	}

	public boolean hasNext() throws IOException {
		if (!read) {
			nextRecord = readRecord(reader, separator, true);
			read = true;
		}
		return nextRecord != null;
	}

	/**
	 * The next record; null at the end.
	 */
	public String[] next() throws IOException {
		hasNext();
		read = false;
		return nextRecord;
	}

	/**
	 * Reads one record; null at the end of the stream. An empty line gives no fields.
	 *
	 * @param multiline whether a quoted field may hold line breaks
	 */
	static String[] readRecord(BufferedReader reader, int separator, boolean multiline) throws IOException {
		String line = reader.readLine();
		if (line == null) return null;
		List<String> fields = new ArrayList<String>();
		if (line.length() == 0) return new String[0];
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				if (quoted && multiline) {
					String more = reader.readLine();
					if (more == null) break;
					field.append('\n');
					line = more;
					i = 0;
					continue;
				}
				break;
			}
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"' && field.length() == 0) {
				quoted = true;
			} else if (c == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
			i++;
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
}
