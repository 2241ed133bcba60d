package com.brinorix.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;

/**
 * Files of the web application.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * The content of style sheets of the web application, one after the other, to be written
	 * into a page.
	 *
	 * @param paths paths in the web application, with or without ".css"
	 */
	public static StringBuffer getInlinedCSS(String[] paths, ServletContext context) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (String path : paths) {
			String p = path.endsWith(".css") ? path : path + ".css";
			InputStream in = context.getResourceAsStream(p);
			if (in == null) throw new FileNotFoundException("No style sheet " + p);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				sb.append(new String(out.toByteArray(), StandardCharsets.UTF_8)).append('\n');
			} finally {
				in.close();
			}
		}
		return sb;
	}
}
