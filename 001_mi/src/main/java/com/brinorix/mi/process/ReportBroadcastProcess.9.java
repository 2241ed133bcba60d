package com.brinorix.mi.process;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.PdfLayoutModelReportImpl;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResultType;
import com.brinorix.mi.util.FtpBroadcastResult;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.util.TaskBroadcastResult;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.render.DocxReportRenderer;
import com.brinorix.report.render.XlsRenderer;
import com.brinorix.report.render.options.BroadcastHtmlOutputOptions;
import com.brinorix.report.render.options.DocRenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import javax.servlet.ServletContext;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;

public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {
	static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());
	/**
	 * Changed only inside the synchronized thread callbacks below.
	 */
	private int activeThreads = 0;	
	
	/**
	 * Uploads report content as a file to a specified FTP server.
	 * 
	 * @param action
	 * @param reportBroadcast
	 * @param reportWrapper
	 * @param configDir time zone used to determine the current date
	 * @param servlet
	 * @param defaultOrg
	 * @return
	 * @throws ActionErrorsException
	 */
	@SuppressWarnings("unchecked")
	private static FtpBroadcastResult uploadReportToFtp(DBAction action, ReportBroadcastBean reportBroadcast, ReportWrapperBean reportWrapper, String configDir, ServletContext servlet, Integer defaultOrg) throws ActionErrorsException {
		Integer orgId = reportWrapper.getReportHeader().getIpOrg();
		PersonManager personManager = new PersonManager();
		IpContactManager ipContactManager = new IpContactManager();
		ArrayList<Integer> reportIdsToPreserve = new ArrayList<Integer>();
		
        //Holds a map of additional files to upload (filename, file contents).
    	Map<String,BinaryObject> additionalFiles = new HashMap<String,BinaryObject>();
    	
		//The file name to upload to the FTP server.
		String fileName = null;

		//The final remote location of the uploaded file.
		String remoteFileName = null;
		
    	//Get the current date.
    	Date currentDate = i4DateTime.getCurrentDate(configDir);
	    
    	//Set up date formatter.
		SimpleDateFormat sdf;
		try {
			OrgCache orgCache = OrgCache.getInstance();
			String dateFormat = orgCache.getOrgParm(orgId, "DATEFORMAT");
			
			// Falls back to the default org's date format when this org has none or says SYSTEM.
			// When orgId is the default org, the value is passed on unchanged.
			if ((dateFormat==null || "SYSTEM".equals(dateFormat)) && !defaultOrg.equals(orgId)) 
				dateFormat = orgCache.getOrgParm(defaultOrg, "DATEFORMAT");
			
			sdf = UtilString.makeFormatter("dd", "MMM", "yyyy", dateFormat, "", " ");
		}
		catch(Exception e) {
			// Any failure while reading the org setting or building the formatter falls back to
			// the fixed "dd MMM yyyy" pattern.
			sdf = new SimpleDateFormat("dd MMM yyyy");
			e.printStackTrace();
		}
        
    	//Get locale for the report.
    	LanguageInfoImpl locale = new LanguageInfoImpl(null, false);

		//Build the report context.
		ReportContext context = new ReportContextNonSessionImpl(reportWrapper, null, ReportRunner.RunMode.Broadcast, defaultOrg, orgId, null, "FTP", null, locale, null);

		//Determines if the file name should be suffixed with the current date.
		int usesubjnm = 0;
		if (reportBroadcast.getSubjectLine() != null && "YES".equals(reportBroadcast.getSubjectLine()))
			usesubjnm = 1;
		
		//Reusable byte array.		
		byte[] content = null;
		
		try {
			if ("HTML".equals(reportBroadcast.getBroadcastCode())) {				
				//Remove any CODISPLAY related reports for this broadcast.
				ArrayList<ReportAssociateBean> preList = new ArrayList<ReportAssociateBean>(reportWrapper.getRabList());
				// Walks the list backwards so that removing an entry by index never shifts an
				// entry not yet visited. The copy taken just above lets the full list be restored
				// once rendering is done.
				for (int i=reportWrapper.getRabList().size()-1; i>=0; i--) {
					ReportAssociateBean cb = (ReportAssociateBean)reportWrapper.getRabList().get(i);
					if (("CODISPLAY".equals(cb.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(cb.getRltshpTypeCode())) && !reportIdsToPreserve.contains(cb.getChildReportId()))
						reportWrapper.getRabList().remove(i);
				}
				
				//Generate HTML for the broadcast content.
				String str = MIReportGeneratorProcess.generateBroadcastReportEmailHtml(context, reportBroadcast);
				BroadcastHtmlOutputOptions options = new BroadcastHtmlOutputOptions(context, reportBroadcast);
				
				//Move images to the additionalFiles map, setting the name to that from the HTML output options.
				for (Object o : context.getEmbeddedImages()) {
					BinaryObject b = (BinaryObject)o;
					// Extra files are keyed by the same prefixes the HTML output options use, so
					// their names agree with the links written into the HTML. Two binaries with
					// the same unique key keep only the last one.
					additionalFiles.put(UtilString.safeLinkReplace(options.getImagePrefixURL(), b.getUniqueKey()), b);
				}
				
				//Move binaries to the additionalFiles map, setting the name to that from the HTML output options.
				for (Object o : context.getEmbeddedBinaries()) {
					BinaryObject b = (BinaryObject)o;
					additionalFiles.put(UtilString.safeLinkReplace(options.getBinaryPrefixURL(), b.getUniqueKey()), b);
				}
				
				//Convert HTML string to a byte array.
				content = str.getBytes("UTF-8");
				
				//Restore the original related reports list.
				reportWrapper.setRabList(preList);
				
				fileName = reportBroadcast.getFileName();
				String addExt = ".html";
				// The extension check is case-insensitive. "Sales.HTML" becomes "Sales" plus
				// ".html", while "Sales.htm" keeps ".htm". The optional date goes between the base
				// name and the extension.
				if (fileName.toLowerCase().endsWith(".html"))
					fileName = fileName.substring(0, fileName.length() - ".html".length());
				else if (fileName.toLowerCase().endsWith(".htm")) {
					fileName = fileName.substring(0, fileName.length() - ".htm".length());
					addExt = ".htm";
				}
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate);
				
				fileName = fileName + addExt;
			}
			else if ("PDF".equals(reportBroadcast.getBroadcastCode())) {
				
				//Remove any CODISPLAY related reports for this broadcast.
				ArrayList<ReportAssociateBean> preList = new ArrayList<ReportAssociateBean>(reportWrapper.getRabList());
				for (int i=reportWrapper.getRabList().size()-1; i>=0; i--) {
					ReportAssociateBean cb = (ReportAssociateBean)reportWrapper.getRabList().get(i);
					if (("CODISPLAY".equals(cb.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(cb.getRltshpTypeCode())) && !reportIdsToPreserve.contains(cb.getChildReportId()))
						reportWrapper.getRabList().remove(i);
				}
				
				//Render the PDF.
	    		MIReportProcess reportProcess = new MIReportProcess();
				content = reportProcess.exportPdfBroadcast(context, action);
				
				//Restore the original related reports list.
				reportWrapper.setRabList(preList);
				
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".pdf";
				else
					fileName = fileName + ".pdf";
			}
			else if ("CSV".equals(reportBroadcast.getBroadcastCode())) {
				content = MIReportProcess.renderCsv(context);
				
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".csv";
				else
					fileName = fileName + ".csv";
			}
			else if ("XLS".equals(reportBroadcast.getBroadcastCode())) {
				content = XlsRenderer.render(context);
								
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".xlsx";
				else
					fileName = fileName + ".xlsx";
			}
			else if("DOC".equals(reportBroadcast.getBroadcastCode())){
				DocRenderOptions options = new DocRenderOptions();
				PdfLayoutModelReportImpl model = new PdfLayoutModelReportImpl(context, null, false);
				DocxReportRenderer renderer = new DocxReportRenderer(context, options, model, true);
				content = renderer.renderReport();
				
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".docx";
				else
					fileName = fileName + ".docx";
			}
			else if ("TXT".equals(reportBroadcast.getBroadcastCode())) {
				content = MIReportProcess.renderText(context);
								
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".txt";
				else
					fileName = fileName + ".txt";
			}
		
		} 
		catch (UnsupportedEncodingException e) {
			log.warn(e,e);			 
		}		
		catch(ActionErrorsException aee){
			throw aee;
		}
		catch(Exception e){
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"), e);
		}
		
		try {
			// Create local file object
			StandardFileSystemManager manager = new StandardFileSystemManager();
			manager.init();
			
			FileSystemOptions fso = new FileSystemOptions();
		
		    // Create authenticator to pass in as filesystem option			
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(fso, new StaticUserAuthenticator(null, reportBroadcast.getUserName(), reportBroadcast.getPassword()));
			// Passive mode applies only to FTP connections. The SFTP setting below only applies to
			// SFTP.
			FtpFileSystemConfigBuilder.getInstance().setPassiveMode(fso, true);
			// With strict checking, SFTP connections go through only for hosts whose key is
			// already known.
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fso, "yes");
			
			// Generate string
			StringBuilder builder = new StringBuilder();
			
			String scheme = UriParser.extractScheme(reportBroadcast.getServerAddress());
			
			String address;
			if (scheme == null) {
				scheme = "ftp";
				address = reportBroadcast.getServerAddress();
			}
			else
				address = reportBroadcast.getServerAddress().substring(scheme.length() + "://".length());
			
			// Server directory and file name are joined with '/' and then normalised, so "." and
			// ".." segments are resolved before the URI is built.
			builder.append(address);
			builder.append('/');
			builder.append(reportBroadcast.getServerDirectory());
			builder.append('/');
			builder.append(fileName);
			
			// Normalise path
			UriParser.normalisePath(builder);
			
			// Create string.
			remoteFileName = scheme + "://" + builder.toString();
			
			log.debug("Connecting to " + remoteFileName + " ...");
			
			// Create remote object
			FileObject ftpFileObj = manager.resolveFile(remoteFileName, fso);
			
			log.debug("Connection successful!");
			
			log.debug("Uploading " + fileName + " ...");
			
			// Write to remote file.
            OutputStream outputStream = ftpFileObj.getContent().getOutputStream();				
			outputStream.write(content);
			
			// Close file
			outputStream.close();
			
			log.debug("Upload successful!");
			
			// Write all other files next to the main file
			for (Map.Entry<String,BinaryObject> entry : additionalFiles.entrySet()) {
				String imgNameExport = entry.getKey();
				BinaryObject b = entry.getValue();
				// Extra files are resolved against the main file's parent, so they land in the
				// same remote directory as the main file.
				FileObject siblingObj = ftpFileObj.getParent().resolveFile(imgNameExport);
				
				log.debug("Uploading " + imgNameExport + " ...");
				
	            outputStream = siblingObj.getContent().getOutputStream();					
	            outputStream.write((byte[])b.getBinaryData());
	            
	            // Close file
				outputStream.close();
				
				log.debug("Upload successful!");
				
				// Close file reference.
				siblingObj.close();
			}
			
			// Close remote file.
			log.debug("Disconnecting...");
			ftpFileObj.close();

			// Close manager.
			manager.close();
			log.debug("Disconnection successful!");
		}
		catch (FileSystemException e) {
			//Upload failed.
			log.debug("Upload failed: " + e.getMessage(), e);
			// remoteFileName is still null if the failure happened before the URI was built.
			return new FtpBroadcastResult(BroadcastResultType.OTHER_ERROR, null, remoteFileName, e.getMessage());
		}
		catch (IOException e) {
			//Upload failed.
			log.debug("Upload failed: " + e.getMessage(), e);
			return new FtpBroadcastResult(BroadcastResultType.OTHER_ERROR, null, remoteFileName, e.getMessage());
		}
		
		//Success.
		return new FtpBroadcastResult(BroadcastResultType.SENT, remoteFileName);
	}
	
	/**
	 * Creates a new broadcast task for the specified report.
	 * 
	 * @param action
	 * @param broadcast
	 * @param report
	 * @param recipients
	 * @return
	 * @throws ActionErrorsException
	 */
	private static TaskBroadcastResult createBroadcastTask(DBAction action, ReportBroadcastBean broadcast, ReportWrapperBean report, List<ReportBroadcastRecipientBean> recipients) throws ActionErrorsException {			
		TaskModel.TaskPriority taskPriority;
		try {
			// A null or unknown priority code makes valueOf throw, and MEDIUM is used instead.
			taskPriority = TaskModel.TaskPriority.valueOf(broadcast.getPriorityCode());
		}
		catch (Exception e){
			taskPriority = TaskModel.TaskPriority.MEDIUM;
		}
		
		//Select the assignees and requestors.
		ReportBroadcastRecipientBean assignee = null;
		ReportBroadcastRecipientBean requestor = null;
		
		// If several recipients share a subscription code, the last one in the list wins.
		for (ReportBroadcastRecipientBean recipient : recipients) {
			if ("REQUESTOR".equals(recipient.getSubscriptionCode()))
				requestor = recipient;
			else if ("ASSIGNEE".equals(recipient.getSubscriptionCode()))
				assignee = recipient;
		}

		//Set the requestor; for a group, a random member is picked.
		Integer requestorId = null;
		if (requestor != null) {
			if ("PERSON".equals(requestor.getRecipientTypeCode())) {
				requestorId = requestor.getRecipientId();
			}
			else if ("GROUP".equals(requestor.getRecipientTypeCode())) {
				List accessGroupPeople = MIGroupProcess.getAccessGroupPeople(action, requestor.getRecipientId());
				
				if (!accessGroupPeople.isEmpty()) {
					Random random = new Random();
					
					// nextInt gives an index from 0 to size - 1. An empty group leaves requestorId
					// null.
					int ndx = random.nextInt(accessGroupPeople.size());
					requestorId = (Integer) accessGroupPeople.get(ndx);
				}
			}
		}
		
		//Set the assignee and assignee type.
		String assigneeType = null;
		Integer assigneeId = null;

		// The recipient type is passed through as given, whether it names a person or a group.
		if (assignee != null) {
			assigneeType = assignee.getRecipientTypeCode();
			assigneeId = assignee.getRecipientId();
		}
		
		//Generate the task.
		try {		
			// Create the activity stream task.
			ActivityStreamProcess.createNewTaskForReport(action, null, TaskModel.TaskType.GENERAL, taskPriority, broadcast.getBodyText(), requestorId, assigneeId, assigneeType, report, report.getReportHeader().getIpOrg(),TaskModel.TaskStatus.ASSIGNED);
			
			return new TaskBroadcastResult(BroadcastResultType.SENT, assigneeType, assigneeId);
		}
		catch (Exception e) {
       		log.error("Error: " + e, e);
			return (new TaskBroadcastResult(BroadcastResultType.OTHER_ERROR, null, assigneeType, assigneeId, e.getMessage()));
		}		
	}
	
	@Override
	public synchronized void threadFinished(Thread thread) {
		// Both counters are synchronized on this instance so threads starting and finishing at the
		// same time keep activeThreads consistent.
		activeThreads--;
	}
	
	@Override
	public synchronized void threadStarted(Thread thread) {
		activeThreads++;
	}
	
	/**
	 * Merges broadcast process results.
	 * 
	 * @param b1
	 * @param b2
	 * @return
	 */
	private static BroadcastProcessResult mergeResults(BroadcastProcessResult b1, BroadcastProcessResult b2) {
		// A null result acts as the identity, so merging with null returns the other result
		// unchanged.
		if (b1 == null)
			return b2;
		
		if (b2 == null)
			return b1;
		
		// The merged result succeeds only if both inputs succeeded.
		boolean success = b1.isSuccess() && b2.isSuccess();
		List results;
		
		// The merged list is null only when both lists are null. Otherwise b1's entries come
		// first, then b2's.
		if (b1.getResults() == null && b2.getResults() == null)
			results = null;
		else {
			results = new ArrayList();
			
			if (b1.getResults() != null)
				results.addAll(b1.getResults());
			
			if (b2.getResults() != null)
				results.addAll(b2.getResults());
		}
		
		return new BroadcastProcessResult(success, results);
	}
	
	/**
	 * Determines if a report has an access filter applied to it or any of its sub-queries.
	 * 
	 * @param report
	 * @return
	 */
	private static boolean hasAccessFilter(ReportWrapperBean report) {
		boolean hasFilter = false;
		
		// A filter code made only of whitespace does not count as a filter.
		if (report.getReportHeader().getAccessFilterCode() != null && report.getReportHeader().getAccessFilterCode().trim().length() > 0)
			hasFilter = true;
		
		for (ReportAssociateBean rab : report.getSubQueryList()) {
			// Each sub-query is looked up in the related reports by its child report id. The first
			// sub-query with a non-blank access filter ends the loop.
			ReportWrapperBean rw = (ReportWrapperBean) report.getRelatedReports().get(rab.getChildReportId());
			
			if (rw.getReportHeader().getAccessFilterCode() != null && rw.getReportHeader().getAccessFilterCode().trim().length() > 0) {
				hasFilter = true;
				break;
			}
		}
		
		return hasFilter;
	}

	/**
	 * Builds report broadcast email/task body.
	 * @param broadcast
	 * @param orgId
	 * @param report
	 * @param locale
	 * @return
	 */
	private static String buildBroadcastBody(ReportBroadcastBean broadcast, Integer orgId, ReportWrapperBean report, Locale locale) {
		StringBuilder bodyBuilder = new StringBuilder();
		
		try {
			OrgCache orgCache = OrgCache.getInstance();
			
			//Determine if filter values should be displayed.
			boolean hasBroadcastId = broadcast.getBroadcastId() != null;
			boolean filterTextEmpty = UtilString.isNullOrEmpty(report.getResultSet().getFilterText());
			// Filter values are shown only when the broadcast has an id, the result set has filter
			// text, and the org parameter parses as true.
			boolean shouldDisplayFilter = hasBroadcastId && 
										  !filterTextEmpty &&
										  Boolean.parseBoolean(orgCache.getOrgParm(orgId, "YFBROADCASTDISPLAYFILTERVALUES"));
			
			ReportFormatBean filterDisplayFormatBean = report.getReportFormat("TITLE||FILTERDISPLAY");
			
			// The position comes from the TITLE||FILTERDISPLAY format. Any code other than TOP or
			// BOTTOM shows no filter section.
			boolean displayFilterTop = shouldDisplayFilter && filterDisplayFormatBean != null && "TOP".equals(filterDisplayFormatBean.getFormatCode());
			boolean displayFilterBottom = shouldDisplayFilter && filterDisplayFormatBean != null && "BOTTOM".equals(filterDisplayFormatBean.getFormatCode());
			
			if (displayFilterTop)	
				bodyBuilder.append(buildFilterSectionHtml(report, locale, filterDisplayFormatBean.getFormatCode()));	
			
			//Insert the body text between the optional filter sections.
			bodyBuilder.append(UtilString.makeHtmlSafe(broadcast.getBodyText(), true));
			
			if (displayFilterBottom)	
				bodyBuilder.append(buildFilterSectionHtml(report, locale, filterDisplayFormatBean.getFormatCode()));
			
		}
		catch (Exception e) {
       		// On error, whatever body was built so far is returned, which may be an empty string.
       		log.error("Error: " + e, e);
		}
		
		return bodyBuilder.toString();
	}
	
	/**
	 * Builds the HTML filter section for position TOP or BOTTOM and returns an empty string for
	 * anything else. The rule line goes after the filter text for TOP and before it for BOTTOM, so
	 * it always sits next to the report body.
	 */
	private static String buildFilterSectionHtml(ReportWrapperBean report, Locale locale, String position) {
		StringBuilder htmlBuilder = new StringBuilder();
		
		boolean displayFilterTop = position != null && "TOP".equals(position);
		boolean displayFilterBottom = position != null && "BOTTOM".equals(position);
		
		if ((displayFilterTop) || (displayFilterBottom)) {
			//Line break before a bottom section.
			if (displayFilterBottom)
				htmlBuilder.append("<br />\n");
			
			htmlBuilder.append("<table width=\"480\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\">\n");
			htmlBuilder.append("  <tr>\n");									
			htmlBuilder.append("    <td style=\"font-weight: bold; font-size: 15px; color: #009eec; line-height: 18px;\">\n");
			
			//Line before text on bottom header.
			if (displayFilterBottom)			
				htmlBuilder.append("      <hr style=\"border-right: 0px; border-top: 0px; background: #008BD0; border-left: 0px; width: 100%; border-bottom: 0px; height: 1px;\" />\n");
			
			htmlBuilder.append(UtilString.getResourceString(locale, "mi.text.filters") + "\n");
			htmlBuilder.append("    </td>\n");
			htmlBuilder.append("  </tr>\n");	
			htmlBuilder.append("  <tr>\n");
			htmlBuilder.append("    <td style=\"font-size: 14px; color: #000000; line-height: 15px;\">\n");	
			
			try {
				// Each newline in the filter text becomes an HTML line break. A failure here is
				// logged, and the table is still closed.
				htmlBuilder.append(UtilString.parseText(report.getResultSet().getFilterText(), "\n", "<br />\n"));
			} 
			catch (Exception e) {
				log.warn(e,e);
			}
			
			//Line after text on top header.
			if (displayFilterTop)
				htmlBuilder.append("      <hr style=\"border-right: 0px; border-top: 0px; background: #008BD0; border-left: 0px; width: 100%; border-bottom: 0px; height: 1px;\" />\n");
			
			htmlBuilder.append("    </td>\n");
			htmlBuilder.append("  </tr>\n");
			htmlBuilder.append("</table>\n");
			htmlBuilder.append("<br />\n");
		}
		
		return htmlBuilder.toString();
	}
}
