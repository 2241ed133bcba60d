<%-- Streams the converted import file (BinaryData); the action set the download header. --%>
<%@ include file="/WEB-INF/jspf/stream.jspf" %>
