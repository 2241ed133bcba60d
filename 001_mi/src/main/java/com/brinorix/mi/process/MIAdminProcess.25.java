package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.BinaryClassGroupBean;
import com.brinorix.data.BinaryClassGroupItemBean;
import com.brinorix.data.BinaryClassGroupMemberBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.BinaryClassGroupItemManager;
import com.brinorix.manager.BinaryClassGroupManager;
import com.brinorix.manager.BinaryClassGroupMemberManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.content.model.FolderDisplayModel;
import com.brinorix.mi.content.model.FolderDisplayModelImpl;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.models.BinaryGroupMemberItemModel;
import com.brinorix.mi.models.BinaryGroupMemberModel;
import com.brinorix.mi.models.BinaryGroupModel;
import com.brinorix.mi.models.BinaryLoaderModel;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSource;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.BinaryClassLoader;
import com.brinorix.util.BinaryClassLoaderCache;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import com.brinorix.util.VirtualFormFile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

public class MIAdminProcess {

	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	private Map<Integer, ReportHeaderBean> reportHeaders = null;
	private Map<Integer, StoryboardBean> storyboards = null;

	private Map<Integer, ContentManagementBean> contentManagementBeans = null;

	private static void deleteAccessFilterReferences(DBAction dba, List<String> accessFilterCodes, Set<Integer> viewIds,
			Map<Integer, ReportFieldTemplateBean> rftbs) {
		boolean dbProvided = dba != null;
		logger.debug("Entering deleteAccessFilterReferences()");
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			ReportViewManager rmgr = new ReportViewManager();

			// cascaded removal from ReportViewBeans
			ReportViewBean rwb = null;
			List<String> filters = null;
			for (Integer vid : viewIds) {
				rwb = ViewCache.getInstance().getReportView(dba, vid);
				filters = MIReportProcess.parseAccessFilterList(rwb.getDefaultFilterCode());
				if (filters.removeAll(accessFilterCodes)) {
					rwb.setDefaultFilterCode(UtilString.formatAccessFilterList(filters));
					rmgr.updateReportView(dba, rwb);
				}
				ViewCache.getInstance().removeView(dba, rwb.getViewId());
			}

			ReportHeaderManager rhmgr = new ReportHeaderManager();

			// cascaded removal from ReportHeaderBeans
			Set<Integer> reportIdSet = new HashSet<Integer>();
			for (ReportFieldTemplateBean rftb : rftbs.values()) {
				reportIdSet.add(rftb.getViewId());
			}
			reportIdSet = rhmgr.selectReportIdsUsingAccessFiltersForViewIds(dba, reportIdSet);
			ReportDefinitionBean rdb = null;
			ReportHeaderBean rhb = null;
			for (Integer rid : reportIdSet) {
				rdb = ReportDefinitionCache.getInstance().getReportDefinition(dba, rid);
				if (rdb != null) {
					rhb = rdb.getReportHeader();
					filters = MIReportProcess.parseAccessFilterList(rhb.getAccessFilterCode());
					if (filters.removeAll(accessFilterCodes)) {
						rhb.setAccessFilterCode(UtilString.formatAccessFilterList(filters));
						rhmgr.updateReportHeader(dba, rhb);
					}
				}
			}
			if (!dbProvided) {
				dba.commit();
			}
		}
		catch (Exception e) {
			logger.error(e, e);
		}
		finally {
			try {
				if (!dbProvided && dba != null) {
					dba.disconnect();
				}
			}
			catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	public static Set<String> getUsedAccessFilterCodes(DBAction dba, Integer sourceId) throws Exception {
		boolean dbProvided = dba != null;
		ReportSourceFilterManager rsfmgr = null;
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			rsfmgr = new ReportSourceFilterManager();
			return rsfmgr.selectInternalRefTypesForSourceId(dba, sourceId);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (!dbProvided && dba != null) {
				try {
					dba.disconnect();
				}
				catch (Exception e) {
					logger.error(e, e);
				}
			}
		}
	}

	public static FolderDisplayModel loadAllFolderDisplay(DBAction dba, SessionBean lsb) {
		boolean dbProvided = dba != null;
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			List<ContentManagementBean> allCategories = loadCategories(dba, lsb.getPersonSearchIpOrg(), null, null);
			if (!lsb.getOrgBean().getIpOrg().equals(lsb.getPersonSearchIpOrg())) {
				allCategories.addAll(loadCategories(dba, lsb.getOrgBean().getIpOrg(), null, null));
			}
			List<ContentManagementBean> topLevelCategories = new ArrayList<ContentManagementBean>();
			for (ContentManagementBean cmb : allCategories) {
				if ("INDEX".equals(cmb.getContentCode())) {
					topLevelCategories.add(cmb);
				}
			}
			ContentManagementBean rootNode = new ContentManagementBean();
			rootNode.setContentTypeCode("ALL");
			rootNode.setContentCode("ALL");
			return new FolderDisplayModelImpl(dba, rootNode, topLevelCategories, lsb, null);
		}
		catch (Exception e) {
			logger.error(e, e);
		}
		finally {
			if (!dbProvided) {
				try {
					dba.disconnect();
				}
				catch (Exception e) {
					logger.error(e, e);
				}
			}
		}
		return null;
	}

	public static void removeReportsFromForm(MIForm dform, Map<Integer, ReportHeaderBean> reports) {
		dform.removeCachedReports(reports.keySet());
		ReportHeaderBean rhb = null;
		for (int r = dform.getRecentReports().size() - 1; r >= 0; r--) {
			rhb = (ReportHeaderBean) dform.getRecentReports().get(r);
			if (reports.containsKey(rhb.getReportId())) {
				dform.getRecentReports().remove(r);
			}
		}
		for (int r = dform.getReportList().size() - 1; r >= 0; r--) {
			rhb = (ReportHeaderBean) dform.getReportList().get(r);
			if (reports.containsKey(rhb.getReportId())) {
				dform.getReportList().remove(r);
			}
		}
		dform.setReloadDashboard(true);
	}

	public static JSONObject uploadBinaryLoaderFile(MIForm dform, HttpServletRequest request, SessionBean lsb)
			throws IOException {
		JSONObject json = new JSONObject();
		String filename;
		if (dform.getUpload() == null || dform.getUpload().getFileName() == null
				|| dform.getUpload().getFileName().trim().length() <= 0 || dform.getUpload().getFileSize() <= 0) {
			json.put("result", "failure");
			dform.setUpload(null);
		}
		else if (!(filename = dform.getUpload().getFileName()).toLowerCase().endsWith(".jar")
				&& !filename.toUpperCase().endsWith("YFP")) { // must be valid file type
			json.put("result", "failure");
			json.put("message", UtilString.getResourceString(request, "error.plugin.filetype"));
			dform.setCsvUpload(null);
		}
		else { // valid group file uploaded
			String groupUUID = request.getParameter("selectedGroupUUID");
			BinaryLoaderModel blm = BinaryLoaderModel.fromJSON(request.getParameter("model"));
			BinaryGroupModel bgm = null;
			if (!UtilString.isNullOrEmpty(groupUUID) && blm.getGroups().containsKey(groupUUID)) {
				bgm = blm.getGroups().get(groupUUID); // existing group
			}

			// double check for duplicates
			if (bgm != null && bgm.getMembers() != null) {
				for (BinaryGroupMemberModel bgmm : bgm.getMembers().values()) {
					if (bgmm.getFileName().equals(filename) && bgmm.getChangeStat() != 3) {
						// duplicate filename for the group
						json.put("groups", new JSONObject(blm.getGroups()));
						json.put("result", "failure");
						json.put("message", UtilString.getResourceString(request, "error.plugin.duplicate"));
						dform.setUpload(null);
						return json;
					}
				}
			}
			BinaryClassLoader bcl = new BinaryClassLoader("New Group", UUID.randomUUID().toString(), null);
			Set<Class<?>> supers = new HashSet<Class<?>>();
			supers.add(AbstractDataSource.class);
			supers.add(Driver.class);
			supers.add(AnalyticalFunction.class);
			supers.add(CustomFormatter.class);
			supers.add(Converter.class);

			Map<String, byte[]> scanResources = new HashMap<String, byte[]>();
			if (filename.toLowerCase().endsWith(".jar")) {
				scanResources.put(filename, dform.getUpload().getFileData());
			}
			else {
				scanResources = readZipEntries(dform.getUpload());
			}
			if (bgm == null) {
				BinaryClassGroupBean bcgb = new BinaryClassGroupBean();
				String groupName = request.getParameter("newName");
				if (!UtilString.isNullOrEmpty(groupName)) {
					bcgb.setBinaryGroupName(groupName);
				}
				groupName = request.getParameter("newDescription");
				if (!UtilString.isNullOrEmpty(groupName)) {
					bcgb.setBinaryGroupDescription(groupName);
				}
				bcgb.setBinaryGroupStatus("OPEN");
				bcgb.setBinaryGroupTypeCode("PLUGIN");
				bcgb.setBinaryUUID(UUID.randomUUID().toString());
				bcgb.setEBChangeStat((byte) 2);
				bcgb.setIpCreator(lsb.getPrsnBean().getIpPerson());
				bcgb.setIpOwner(Const.UNO);
				bcgb.setOwnerTypeCode("ORGANISATION");
				bgm = new BinaryGroupModel(bcgb);
			}
			else {
				if (bgm.getChangeStat() != 2) {
					bgm.setChangeStat((byte) 1);
				}
			}
			Map<String, Class<?>> foundClasses = new HashMap<String, Class<?>>();
			FormFile upload = null;
			BinaryClassGroupMemberBean bcgmb = null;
			int contentFound = 0;
			for (String resourceName : scanResources.keySet()) {
				if (resourceName.toLowerCase().endsWith(".jar") || resourceName.toLowerCase().equals("content.xml")) {
					foundClasses.clear();
					String type = "application/java-archive";
					if (resourceName.toLowerCase().equals("content.xml")) {
						for (BinaryGroupMemberModel bgmm : bgm.getMembers().values()) {
							if (bgmm.getFileName().equals("content.xml")) {
								contentFound = 1;
								break;
							}
						}
						if (contentFound == 1) {
							// only allow one content.xml file
							continue;
						}
						type = "text/xml";
						contentFound = 1;
					}
					else { // scan the jar for plugin classes
						try {
							bcl.scanJar(resourceName, scanResources.get(resourceName), supers, foundClasses);
						}
						catch (UnsupportedClassVersionError e) {
							json.put("alert", e.getMessage());
						}
					}
					upload = new VirtualFormFile(scanResources.get(resourceName), type, resourceName);
					bcgmb = new BinaryClassGroupMemberBean();
					bcgmb.setBinaryId(bgm.getBinaryId());
					bcgmb.setBinaryMemberUUID(UUID.randomUUID().toString());
					bcgmb.setEBChangeStat((byte) 2);
					bcgmb.setFileMimeType(upload.getContentType());
					bcgmb.setFileName(upload.getFileName());
					bcgmb.setFileSize(upload.getFileSize());
					bcgmb.setFileTypeCode(BinaryClassLoaderCache.ResourceType.DATABASE.toString());
					BinaryGroupMemberModel bgmm = new BinaryGroupMemberModel(bcgmb);
					for (String className : foundClasses.keySet()) {
						BinaryClassGroupItemBean bcgib = new BinaryClassGroupItemBean();
						bcgib.setBinaryId(bgm.getBinaryId());
						bcgib.setEBChangeStat((byte) 2);
						bcgib.setItemClassName(className);
						bcgib.setItemInterfaceName(foundClasses.get(className).getCanonicalName());
						bcgib.setMemberItemStatus("OPEN");
						bcgib.setMemberItemType(getMemberItemType(foundClasses.get(className).getCanonicalName()));
						bcgib.setMemberItemUUID(UUID.randomUUID().toString());
						bgmm.getItems().put(bcgib.getMemberItemUUID(), new BinaryGroupMemberItemModel(bcgib));
					}
					bgm.getMembers().put(bcgmb.getBinaryMemberUUID(), bgmm);
					dform.getBinaryLoaderGroupFiles().put(bcgmb.getBinaryMemberUUID(), upload);
				}
			}
			dform.setUpload(null);
			blm.getGroups().put(bgm.getBinaryUUID(), bgm);
			json.put("result", "success");
			json.put("groups", new JSONObject(blm.getGroups()));
			json.put("selectedGroupUUID", bgm.getBinaryUUID());
			json.put("fileName", filename);
		}
		return json;
	}

	private static HashMap<String, byte[]> readZipEntries(FormFile upload) throws IOException {
		HashMap<String, byte[]> data = new HashMap<String, byte[]>();
		ZipInputStream zin = new ZipInputStream(upload.getInputStream());
		ZipEntry ze = null;
		while ((ze = zin.getNextEntry()) != null) {
			String fileName = ze.getName();
			byte[] buffer = new byte[4096];
			int length = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((length = zin.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
			}
			bos.close();
			data.put(fileName, bos.toByteArray());
			bos.flush();
			zin.closeEntry();
		}
		zin.close();
		return data;
	}

	private static String getMemberItemType(String canonicalName) {
		if (AbstractDataSource.class.getCanonicalName().equals(canonicalName)) {
			return "THIRDPARTY";
		}
		return "DRIVER";
	}

	public static ActionErrors saveBinaryLoaderModel(DBAction dba, BinaryLoaderModel blm,
			HashMap<String, FormFile> files, SessionBean lsb) {
		boolean dbProvided = dba != null;
		logger.debug("Entering saveBinaryLoaderModel()");
		if (blm == null) {
			logger.error("Error: Invalid BinaryLoaderModel");
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("Invalid BinaryLoaderModel"));
			return errs;
		}
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			BinaryClassGroupManager bcgmgr = new BinaryClassGroupManager();
			BinaryClassGroupMemberManager bcgmmgr = new BinaryClassGroupMemberManager();
			BinaryClassGroupItemManager bcgimgr = new BinaryClassGroupItemManager();
			boolean memberChanged = false;
			boolean itemChanged = false;
			Integer groupId = null;
			Integer memberId = null;
			Set<String> groupChange = new HashSet<String>();
			Iterator<BinaryGroupModel> iter = blm.getGroups().values().iterator();
			while (iter.hasNext()) {
				BinaryGroupModel bgm = iter.next();
				if (bgm.getChangeStat() == 3) {
					if (!isAlwaysAllowed()) {
						logger.error("Error: Group is being used, can't be removed");
						ActionErrors errs = new ActionErrors();
						errs.add(ActionErrors.GLOBAL_MESSAGE,
								new ActionError("Group is being used, can't be removed"));
						return errs;
					}
					bcgmgr.deleteBinaryClassGroup(dba, bgm.returnGroup());
				}
				else if (bgm.getChangeStat() == 2) {
					if (UtilString.isNullOrEmpty(bgm.getBinaryGroupName())) {
						// unnamed new groups are not saved
						continue;
					}
					bgm.setBinaryId(SeqManager.getNextDocumentId(dba));
					bcgmgr.insertBinaryClassGroup(dba, bgm.returnGroup());
					bgm.setChangeStat((byte) 0);
				}
				else if (bgm.getChangeStat() == 1) {
					bcgmgr.updateBinaryClassGroup(dba, bgm.returnGroup());
					bgm.setChangeStat((byte) 0);
				}
				groupId = bgm.getBinaryId();
				Iterator<BinaryGroupMemberModel> iter2 = bgm.getMembers().values().iterator();
				while (iter2.hasNext()) {
					BinaryGroupMemberModel bgmm = iter2.next();
					byte stat = bgmm.getChangeStat();
					// members of a deleted group are deleted too
					if (bgm.getChangeStat() == 3) {
						stat = 3;
					}
					if (stat == 3) {
						if (!isAlwaysPermitted()) {
							logger.error("Error: Member is being used, can't be removed");
							ActionErrors errs = new ActionErrors();
							errs.add(ActionErrors.GLOBAL_MESSAGE,
									new ActionError("Member is being used, can't be removed"));
							return errs;
						}
						if (bgmm.getFileTypeCode().equals(BinaryClassLoaderCache.ResourceType.DATABASE.toString())) {
							deleteDocument(dba, bgmm.returnMember().getDocumentId());
						}
						bcgmmgr.deleteBinaryClassGroupMember(dba, bgmm.returnMember());
					}
					else if (stat == 2) {
						bgmm.setBinaryMemberId(SeqManager.getNextDocumentId(dba));
						bgmm.setBinaryId(groupId);
						if (bgmm.getFileTypeCode().equals(BinaryClassLoaderCache.ResourceType.DATABASE.toString())) {
							uploadBinaryMemberDocument(dba, bgmm.returnMember(),
									files.get(bgmm.getBinaryMemberUUID()), lsb);
						}
						bcgmmgr.insertBinaryClassGroupMember(dba, bgmm.returnMember());
						bgmm.setChangeStat((byte) 0);
					}
					else if (stat == 1) {
						bcgmmgr.updateBinaryClassGroupMember(dba, bgmm.returnMember());
						bgmm.setChangeStat((byte) 0);
					}
					memberChanged = stat != 0;
					memberId = bgmm.getBinaryMemberId();
					itemChanged = false;
					Iterator<BinaryGroupMemberItemModel> iter3 = bgmm.getItems().values().iterator();
					while (iter3.hasNext()) {
						BinaryGroupMemberItemModel bgmim = iter3.next();
						byte itemStat = bgmim.getChangeStat();
						// items of a deleted member or group are deleted too
						if (stat == 3 || bgm.getChangeStat() == 3) {
							itemStat = 3;
						}
						if (itemStat == 3) {
							if (!isAlwaysEnabled()) {
								logger.error("Error: Item is being used, can't be removed");
								ActionErrors errs = new ActionErrors();
								errs.add(ActionErrors.GLOBAL_MESSAGE,
										new ActionError("Item is being used, can't be removed"));
								return errs;
							}
							bcgimgr.deleteBinaryClassGroupItem(dba, bgmim.returnItem());
							iter3.remove();
						}
						else if (itemStat == 2) {
							bgmim.setMemberItemId(SeqManager.getNextDocumentId(dba));
							bgmim.setBinaryMemberId(memberId);
							bgmim.setBinaryId(groupId);
							bcgimgr.insertBinaryClassGroupItem(dba, bgmim.returnItem());
							bgmim.setChangeStat((byte) 0);
						}
						else if (itemStat == 1) {
							bcgimgr.updateBinaryClassGroupItem(dba, bgmim.returnItem());
							bgmim.setChangeStat((byte) 0);
						}
						itemChanged = itemChanged || itemStat != 0;
					}
					if (stat == 3) {
						iter2.remove();
					}
					if (memberChanged || itemChanged) {
						groupChange.add(bgm.getBinaryUUID());
					}
				}
				if (bgm.getChangeStat() == 3) {
					iter.remove();
				}
			}
			dba.commit();

			// remove from BinaryClassLoaderCache groups as needed
			for (String cstring : groupChange) {
				BinaryClassLoaderCache.getInstance().removeGroup(cstring);
			}
			if (!groupChange.isEmpty()) {
				BinaryClassLoaderCache.getInstance().refreshAvailableClasses();
				for (Integer i : DBConnectionManager.getInstance().getPoolsForGroupUUID(groupChange)) {
					logger.debug("GroupUUID in use: Closing Connection pool: " + i);
					DBConnectionManager.getInstance().closePool(i);
				}
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errs;
		}
		finally {
			try {
				if (!dbProvided && dba != null) {
					dba.disconnect();
				}
			}
			catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}

}
