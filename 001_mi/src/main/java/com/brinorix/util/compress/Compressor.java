package com.brinorix.util.compress;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Makes a script or style sheet smaller without changing what it does.
 */
public interface Compressor {

	public void compress(Reader in, Writer out) throws IOException;
}
