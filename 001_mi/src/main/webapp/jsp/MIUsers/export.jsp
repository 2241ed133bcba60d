<%@ page contentType="text/csv; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.brinorix.data.PersonSearchBean" %>
<%-- Users - Export (MIUsersAction:export): the users of the search results as a CSV file. --%>
<%
	response.setHeader("Content-Disposition", "attachment; filename=\"users.csv\"");
	out.println("First name,Last name,User id,Email,Role");
	com.brinorix.mi.web.form.MIForm f = (com.brinorix.mi.web.form.MIForm) session.getAttribute("MIForm");
	if (f != null && f.getSearchResults() != null) {
		for (Object o : f.getSearchResults()) {
			PersonSearchBean p = (PersonSearchBean) o;
			String[] v = { p.getFirstName(), p.getLastName(), p.getUsername(), p.getEmailAddress(), p.getRoleCode() };
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < v.length; i++) {
				String s = v[i] == null ? "" : v[i];
				line.append(i > 0 ? "," : "").append(s.matches(".*[,\"\\r\\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s);
			}
			out.println(line);
		}
	}
%>
