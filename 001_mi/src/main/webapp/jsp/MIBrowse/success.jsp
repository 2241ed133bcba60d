<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The browse page (MIPreBrowse, MIBrowse): the same list as the browse entry page. --%>
<jsp:include page="/jsp/MIBrowseEntry/list.jsp"/>
