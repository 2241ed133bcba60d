/*
 * Opens a BIRT report document from in-memory bytes by staging them in a temporary file; close
 * releases the document and deletes that file.
 */
package com.brinorix.mi.birt;

import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;

class IReportDocWrapper {
	private File f = null;
	private IReportDocument ird = null;
	
	protected IReportDocWrapper(IReportEngine re, byte[] data) throws Exception {
		// The engine opens report documents by path, so the bytes go to a temporary file first
    	f = File.createTempFile("birt", ".tmp");
    	f.deleteOnExit();
    	FileOutputStream fos = new FileOutputStream(f);
    	// This flag lets the finally block delete a partly written file when write throws.
    	boolean written = false;
    	try {
    		fos.write(data);
    		written = true;
    	} finally {
    		fos.close();
    		if (!written) {
    			f.delete();
    		}
    	}
    	
    	ird = re.openReportDocument(f.getCanonicalPath());
    }
	
	public IReportDocument getDocument() {
		return ird;
	}
	
	public void close() {
		ird.close();
		f.delete();
		
		// Once these fields are cleared, getDocument returns null and a repeated close fails on
		// the null document.
		ird = null;
		f = null;
	}
}
