package com.brinorix.mi.custom.converter;

import com.brinorix.mi.interfaces.Converter;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Clob;

import org.apache.log4j.Logger;

/**
 * Read the file named by the value into a byte array.
 */
public class FilenameDataConverter extends Converter {
	private static final String cvsId =
			"$Id: FilenameDataConverter.java,v 1.1 2011/02/11 05:28:44 kim Exp $";
    private static final Logger log =
            Logger.getLogger(FilenameDataConverter.class.getName());
	/** getName - see super class for details */
	public String getName() {
		return UtilString.getResourceString("mi.text.converter.fndata.name");
	}
	
	/** getDescription - see super class for details */
	public String getDescription() {
		return UtilString.getResourceString("mi.text.converter.fndata.desc");
	}
	
	/** acceptsNativeType - see super class for details */
	public boolean acceptsNativeType(int sqlDataType) {
		return (sqlDataType == 2);
	}
	
	/** getReturnType - see super class for details */
	public int getReturnType() {
		return 7;
	}

	/** convertObject - see super class for details */
	public Object convertObject(Object obj) throws Exception {
		if (obj == null) {
			return null;
		}
		String filename = null;
		if (obj instanceof Clob) {
			filename = ResultSetUtil.readChars((Clob) obj);
		}
		else {
			filename = obj.toString();
		}
		String ctype = "application/octet-stream";

		// Copy file to output stream
		try	{
			File f = new File(filename);

			FileInputStream fis = new FileInputStream(f);
			try {

			ByteArrayOutputStream baos = null;
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[32500];
			for (int rcvd; (rcvd = fis.read(buf)) >= 0; ) {
				baos.write(buf, 0, rcvd);
				}
			return baos.toByteArray();
			}
			finally {
				fis.close();
			}
		}
		catch (Exception e)	{
			log.warn("Error reading file: " + e);
			return null;
		}
	}

	/** convertObjectReverse - see super class for details */
	public Object convertObjectReverse(Object nativeObj) throws Exception {
		throw new UnsupportedOperationException();
	}
}
