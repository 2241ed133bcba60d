<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- View wizard: the fragment MIViewDragAjaxAction (action=refreshWizard) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIProcessViewWizard">
<h3>View wizard</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Rvb" value="${f.rvb}"/>
<mi:any label="View elements" value="${f.viewElements}"/>
<mi:any label="Join list" value="${f.joinList}"/>
<mi:any label="Selected element" value="${f.selectedElement}"/>
</div>
