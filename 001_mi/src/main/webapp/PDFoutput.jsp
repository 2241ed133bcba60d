<%@ page trimDirectiveWhitespaces="true" import="com.brinorix.data.PDFBean" %><%
	/* Streams the file an action left in the request attribute "PDFBean": its bytes, in its
	   content type, as an attachment (download) or inline, under its file name. */
	PDFBean pdf = (PDFBean) request.getAttribute("PDFBean");
	if (pdf == null || pdf.getData() == null) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	} else {
		String type = pdf.getContentType();
		String name = pdf.getFilename();
		if (type == null && name != null) {
			type = application.getMimeType(name);
		}
		response.setContentType(type != null ? type : "application/octet-stream");
		if (name != null) {
			StringBuffer ascii = new StringBuffer();
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				ascii.append(c < 32 || c > 126 || c == '"' || c == '\\' ? '_' : c);
			}
			response.setHeader("Content-Disposition", (pdf.isAttachment() ? "attachment" : "inline")
					+ "; filename=\"" + ascii + "\"; filename*=UTF-8''" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
		}
		response.setContentLength(pdf.getData().length);
		java.io.OutputStream os = response.getOutputStream();
		os.write(pdf.getData());
		os.flush();
	}
	out.clear();
	out = pageContext.pushBody();
%>
