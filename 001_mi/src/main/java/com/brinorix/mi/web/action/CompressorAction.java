/*
 * Gives Struts actions shared helpers that collect files under the web application root and stream
 * them to the client as one JavaScript or CSS response. Subclasses first fill a list with
 * addExistingFiles, then pass it to the JS or CSS method, which picks a banner and an optional
 * compressor from the CompressorUtil settings. CompressorUtil.combineAndCompress then writes
 * everything to the response or to a given stream in UTF-8.
 */
package com.brinorix.mi.web.action;

import com.brinorix.util.compress.CSSCompressor;
import com.brinorix.util.compress.Compressor;
import com.brinorix.util.compress.CompressorUtil;
import com.brinorix.util.compress.JavascriptCompressor;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;

/**
 * Action to combine and serve the requested resources
 */
public abstract class CompressorAction extends Action {
    /**
     * Used only to warn about requested files that are missing on disk.
     */
    private static final Logger logger = Logger.getLogger(CompressorAction.class);

    /**
     * Add files that exist into a list
     */
    protected void addExistingFiles(List<File> files, String[] filenames) {
        // Find root directory of application
        String rootPath = getServlet().getServletContext().getRealPath("/");

        // Add existing files to list of files
        for ( String filename : filenames ) {
            // The name is appended as-is to the real path of "/", so names must be relative to the
            // application root.
            File file = new File(rootPath + filename);

            // Missing files are logged and skipped rather than failing the request.
            if ( file.exists() ) {
                // Don't add files already in the list
                if ( !files.contains(file) ) {
                    // The duplicate check uses File.equals (path comparison), so each file keeps
                    // the position of its first occurrence.
                    files.add(file);
                }
            } else {
                logger.warn("File '" + filename + "' not found.");
            }
        }
    }

    /**
     * Process javascript files
     */
    protected void combineAndCompressJSFiles(List<File> files, HttpServletResponse response) throws Exception {
        String banner;
        // When compression is disabled the compressor stays null and files are only concatenated
        // behind the plain banner.
        boolean compress = CompressorUtil.isJSCompressionEnabled();
        JavascriptCompressor compressor = null;
        String charset = "UTF-8";

        // Determine type of the output
        if ( compress ) {
            banner = "/*! Combined & minified JavaScript */\n";
            compressor = new JavascriptCompressor();
        } else {
            banner = "/*! Combined JavaScript */\n";
        }

        // The charset in the header matches the one passed to combineAndCompress, so the browser
        // decodes the bytes as written.
        response.setContentType("text/javascript; charset=" + charset);

        CompressorUtil.combineAndCompress(files, compress, banner, compressor, response.getOutputStream(), charset);
    }

    /**
     * Process CSS files
     */
    protected static void combineAndCompressCSSFiles(List<File> files, OutputStream outputStream) throws Exception {
        String banner;
        boolean compress = CompressorUtil.isCSSCompressionEnabled();
        CSSCompressor compressor = null;

        // Determine type of the output
        if ( compress ) {
            banner = "/*! Combined & minified CSS */\n";
            compressor = new CSSCompressor();
        } else {
            banner = "/*! Combined CSS */\n";
        }

        CompressorUtil.combineAndCompress(files, compress, banner, compressor, outputStream, "UTF-8");
    }

    /**
     * Sets the CSS content type before the stream is obtained, then delegates to the stream
     * overload.
     */
    protected static void combineAndCompressCSSFiles(List<File> files, HttpServletResponse response) throws Exception {
        response.setContentType("text/css; charset=UTF-8");

        combineAndCompressCSSFiles(files, response.getOutputStream());
    }

    /**
     * Returns the CompressorUtil combine setting directly for subclasses to consult.
     */
    protected boolean redirectToResource() {
        return CompressorUtil.isCombineEnabled();
    }
}
