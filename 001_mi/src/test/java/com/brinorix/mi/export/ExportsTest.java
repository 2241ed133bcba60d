package com.brinorix.mi.export;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.process.MIEmailTemplateProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.WebApp;

/**
 * The export and generator classes as their callers use them: the translation CSV of
 * TranslationProcess, the preview of the email template and the common style sheet of the
 * reports JavaScript API.
 */
public class ExportsTest {

	@Test
	public void translationCsvListsTheTextsOfAView() throws Exception {
		ReportFixture.create();
		ReportViewBean view = ViewCache.getInstance().getReportView(null, ReportFixture.viewId);
		SessionBean user = new SessionBean();
		user.setPrsnBean(new PersonBean());
		user.getPrsnBean().setIpPerson(2);
		user.setOrgBean(new OrganisationDisplayBean());
		user.getOrgBean().setIpOrg(1);
		PDFBean csv = new TranslationProcess().createCSVFile(Arrays.asList("FR"), null, Collections.singletonMap("view", view), null, null,
				null, user, 1);
		String text = new String(csv.getData(), "UTF-8");
		assertTrue(text, text.startsWith("UUID,Text Type,Key,Original Text,FR\n"));
		assertTrue(text, text.contains(",VIEWNAME,,SALES,") && text.contains(",VIEWFIELDNAME,") && text.contains(",Amount,"));
		assertTrue(csv.getFilename(), csv.getFilename().endsWith(".csv"));
	}

	/** The preview of MIEmailTemplateAjaxAction (which stops at the licence check here) on the template MIPreEmailTemplate loads. */
	@Test
	public void emailTemplatePreview() throws Exception {
		WebApp.start();
		MIForm form = new MIForm();
		form.setIpOrg(1);
		assertNull(MIEmailTemplateProcess.loadEmailTemplate(form));
		String html = EmailTemplateGenerator.generateEmailTemplate(form.getEmailTemplate());
		assertTrue(html, html.startsWith("<html>") && html.contains("width=\"600\"") && html.endsWith("</html>"));
	}

	@Test
	public void commonStyleSheetOfTheReportsApi() throws Exception {
		String css = new WebApp.Client().get("/JsAPI?api=reports&cmd=commonCss");
		assertTrue(css, css.contains(".dialblack") && css.contains("?cmd=img&fn=param_button_black.png"));
	}
}
