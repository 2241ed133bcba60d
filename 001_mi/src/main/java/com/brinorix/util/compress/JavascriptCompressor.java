package com.brinorix.util.compress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Compresses JavaScript conservatively: indentation, empty lines, lines holding only a comment
 * and block comments that start a line (except those starting with "/*!") go; the code itself is
 * left as it is.
 */
public class JavascriptCompressor implements Compressor {

	public void compress(Reader in, Writer out) throws IOException {
		BufferedReader reader = new BufferedReader(in);
		String line;
		boolean inComment = false;
		boolean keepComment = false;
		while ((line = reader.readLine()) != null) {
			String t = line.trim();
			if (inComment) {
				if (keepComment) out.write(line + "\n");
				int end = t.indexOf("*/");
				if (end >= 0) {
					inComment = false;
					if (!keepComment && t.substring(end + 2).trim().length() > 0) {
						out.write(t.substring(end + 2).trim());
						out.write('\n');
					}
				}
				continue;
			}
			if (t.length() == 0) continue;
			if (t.startsWith("//")) continue;
			if (t.startsWith("/*")) {
				keepComment = t.startsWith("/*!");
				if (keepComment) out.write(line + "\n");
				int end = t.indexOf("*/", 2);
				if (end < 0) inComment = true;
				else if (!keepComment && t.substring(end + 2).trim().length() > 0) {
					out.write(t.substring(end + 2).trim());
					out.write('\n');
				}
				continue;
			}
			out.write(t);
			out.write('\n');
		}
	}
}
