package com.brinorix.util.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Combines the scripts or style sheets of a page into one answer, compressed. No setting governs
 * compression or combining: both are always on.
 */
public class CompressorUtil {

	private CompressorUtil() {
	}

	public static boolean isJSCompressionEnabled() {
		return true;
	}

	public static boolean isCSSCompressionEnabled() {
		return true;
	}

	/** Whether pages load one combined resource instead of each file. */
	public static boolean isCombineEnabled() {
		return true;
	}

	/**
	 * Writes the banner and then each file (compressed when asked and a compressor is given).
	 */
	public static void combineAndCompress(List<File> files, boolean compress, String banner, Compressor compressor,
			OutputStream outputStream, String charset) throws IOException {
		Writer out = new OutputStreamWriter(outputStream, charset);
		if (banner != null) out.write(banner);
		for (File f : files) {
			if (!f.isFile()) continue;
			Reader in = new InputStreamReader(new FileInputStream(f), charset);
			try {
				if (compress && compressor != null) {
					compressor.compress(in, out);
				} else {
					char[] buf = new char[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				}
				out.write('\n');
			} finally {
				in.close();
			}
		}
		out.flush();
	}
}
