/*
 * Renders a binary value for a report cell. A value that is not a byte array first becomes the
 * UTF-8 bytes of its text. Plain-text output gets only the byte count. Web output embeds the whole
 * value as a base64 data URI, either as an image source or as a download link, as chosen by the
 * BINARYFORMAT parameter that setupParameters registers with LINK as its default.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.util.Base64;

/**
 * Shows binary data (BINARYFORMAT): as an image (IMAGE) or as a link that downloads the data
 * (LINK), in web pages; in text as the size of the data.
 */
public class BinaryFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Binary";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 7;
	}

	public boolean returnsHtml() {
		return true;
	}

	protected void setupParameters() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("BINARYFORMAT");
		p.setDisplayName("Binary Format");
		p.setDescription("How the data is shown");
		p.setDataType(2);
		p.setDisplayType(7);
		p.addOption("IMAGE", "Image");
		p.addOption("LINK", "Link");
		p.setDefaultValue("LINK");
		addParameter(p);
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		// A text value is measured by its UTF-8 encoding, so a one-letter value such as é counts
		// as 2 bytes.
		byte[] data = value instanceof byte[] ? (byte[]) value : value.toString().getBytes("UTF-8");
		String size = data.length + " bytes";
		if (renderType != RENDER_HTML) {
			return size;
		}

		// The type is guessed from the leading bytes; when they are not recognised, the generic
		// octet-stream type still gives a well-formed URI.
		String mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
		if (mimeType == null) mimeType = "application/octet-stream";
		String uri = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(data);
		// Any value other than IMAGE, unset included, falls through to the link.
		if ("IMAGE".equals(getParameterValue("BINARYFORMAT"))) {
			return "<img src=\"" + uri + "\" alt=\"" + UtilString.makeHtmlSafe(size) + "\"/>";
		}
		return "<a href=\"" + uri + "\" download=\"data\">" + UtilString.makeHtmlSafe(size) + "</a>";
	}
}
