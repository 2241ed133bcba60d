package com.brinorix.crystal.process;

import org.apache.log4j.Logger;

/**
 * Stand-in for the conversion of a report file of a third-party report designer into an import
 * XML of this application. The conversion needs the third-party report engine that reads those
 * files; that engine is not part of this build, so this stand-in checks the upload and then
 * refuses the conversion with an exception (the calling action then carries on as if nothing
 * had been uploaded).
 */
public class CrystalProcess {

	private static final Logger logger = Logger.getLogger(CrystalProcess.class);

	/** Signature of the compound-document container the report files are stored in. */
	private static final byte[] CONTAINER_SIGNATURE = { (byte) 0xD0, (byte) 0xCF, (byte) 0x11, (byte) 0xE0,
			(byte) 0xA1, (byte) 0xB1, (byte) 0x1A, (byte) 0xE1 };

	private CrystalProcess() {
	}

	/**
	 * Converts an uploaded report file into an import XML.
	 *
	 * @param reportFile the bytes of the uploaded file
	 * @return the import XML
	 * @throws Exception always: the file is not a report file, or the engine that reads report
	 *             files is not available
	 */
	public static byte[] convert(byte[] reportFile) throws Exception {
		if (reportFile == null || reportFile.length < CONTAINER_SIGNATURE.length) {
			throw new IllegalArgumentException("The uploaded file is empty or too short to be a report file");
		}
		for (int i = 0; i < CONTAINER_SIGNATURE.length; i++) {
			if (reportFile[i] != CONTAINER_SIGNATURE[i]) {
				throw new IllegalArgumentException("The uploaded file is not a report file");
			}
		}
		logger.warn("Report file of " + reportFile.length + " bytes not converted: the report engine is not available");
		throw new UnsupportedOperationException("Report files cannot be converted: the third-party report engine is not available");
	}
}
