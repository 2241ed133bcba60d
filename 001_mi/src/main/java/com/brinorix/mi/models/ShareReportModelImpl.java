/*
 * Adapts a report wrapper bean and the session into the ShareModel view that the content
 * management modal reads. The constructor saves sb, form and rwb and then runs loadPermissions
 * once, so the permission flags are fixed at construction. The link, list and export getters
 * rebuild fresh maps and lists from the wrapper on every call. Link and item keys share the
 * formats "SNAPSHOT|id", "BOOKMARK|id" and "FILTER|id", so entries from different getters can be
 * matched by key.
 */
package com.brinorix.mi.models;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Provide report specific information for the content management modal.
 * Not all operations are supported for report objects.
 */
public class ShareReportModelImpl implements ShareModel {
    // Members
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(ShareReportModelImpl.class.getName());

    /** Session */
    private com.brinorix.data.SessionBean sb = null;
    /** User form */
    private com.brinorix.mi.web.form.MIForm form = null;
    /** Report wrapper bean */
    private com.brinorix.mi.data.ReportWrapperBean rwb = null;
    /**
     * Set by loadPermissions during construction, so they are non-null once the constructor
     * returns; getIsOwner unboxes isPrivate.
     */
    private Boolean canAccessExternalAPI = null;
    private Boolean canAccessExternalURL = null;
    private Boolean canDistribute = null;
    private Boolean canEmail = null;
    private Boolean isPrivate = null;
    /**
     * Primitive defaults of false stand if the org parameter lookup in loadPermissions throws.
     */
    private boolean canSearchForEmailRecipients;
    private boolean sendEmailInBackground;

    // Methods

    public ShareReportModelImpl(com.brinorix.data.SessionBean sb, com.brinorix.mi.web.form.MIForm form, com.brinorix.mi.data.ReportWrapperBean rwb) {
        this.sb = sb;
        this.rwb = rwb;
        this.form = form;
        // Must run after the three fields are assigned, because loadPermissions reads sb, rwb and
        // form.
        loadPermissions();
    }

    private void loadPermissions() {
        boolean draft = rwb.getReportHeader().isDraft();
        boolean corporate = !"ADHOC".equals(rwb.getReportHeader().getRoleCode()) && "CORPORATE".equals(rwb.getReportHeader().getExternalAccessCode());
        // Only the exact external access code "PERSONAL" makes the report private, which in turn
        // makes getIsOwner compare owners.
        isPrivate = "PERSONAL".equals(rwb.getReportHeader().getExternalAccessCode());
        // Either hide function in the session removes external URL access.
        this.canAccessExternalURL = !sb.hasFunction("HIDEADVANCEDDETAILS") && !sb.hasFunction("HIDEEXTLINKS");
        // Embed links also need the wrapper to allow the external API for the form's primary org.
        this.canAccessExternalAPI = !sb.hasFunction("HIDEEMBEDLINKS") && rwb.canUseExternalApi(form.getIpPrimaryOrg());
        // A draft report can never be distributed, whatever functions the current role has.
        this.canDistribute = !draft && sb.getCurrRole().hasFunction("DISTRIBUTEREPORT");
        this.canEmail = sb.getCurrRole().hasFunction("REPORTEMAIL");

        // Additional settings
        try {
            final OrgCache orgCache = OrgCache.getInstance();
            // Any value other than exactly "no", including a missing (null) parameter, enables
            // recipient search; background sending needs exactly "yes". For example, with neither
            // parameter set, search is true and background is false.
            this.canSearchForEmailRecipients = !"no".equals(orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "EMAILSEARCH"));
            this.sendEmailInBackground = "yes".equals(orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "EMAILBACKGROUND"));
        } catch (Exception e) {
            // A failure leaves any email flag that was not yet assigned at false; the permission
            // flags above are already set by then.
            log.warn("Error: " + e, e);
        }
    }

    /**
     * Returns true only when BIRT is supported and the engine reports an emitter for the format;
     * any Throwable during the lookup counts as unsupported.
     */
    private boolean canExportBirt(String outputFormat) {
        if (!com.brinorix.mi.util.BirtEngineLoader.isBirtSupported()) {
            return false;
        }
        try {
            return com.brinorix.mi.util.BirtEngineLoader.getBirtEngine().getEmitterInfo(outputFormat) != null;
        } catch (Throwable e) {
            // Treat any failure looking up the emitter as unsupported
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getContentId() {
        return rwb.getReportId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getEmbedLinks() {
        Map<String, String> links = new HashMap<String, String>();
        // DEFAULT and CURRENT differ only in the boolean passed to getExternalApiURL; every link
        // uses the session org and the default chart.
        links.put("DEFAULT", rwb.getExternalApiURL(sb.getOrgBean().getIpOrg(), false, null, rwb.getDefaultChartId()));
        links.put("CURRENT", rwb.getExternalApiURL(sb.getOrgBean().getIpOrg(), true, null, rwb.getDefaultChartId()));
        // Each snapshot and bookmark adds its own link keyed by its instance id; a repeated id
        // overwrites the earlier entry.
        for (com.brinorix.mi.data.ReportInstanceBean rib : rwb.getSnapshots()) {
            links.put("SNAPSHOT|" + rib.getReportInstanceId(), rwb.getExternalApiURL(sb.getOrgBean().getIpOrg(), false, rib, rwb.getDefaultChartId()));
        }
        for (com.brinorix.mi.data.ReportInstanceBean rib : rwb.getBookmarks()) {
            links.put("BOOKMARK|" + rib.getReportInstanceId(), rwb.getExternalApiURL(sb.getOrgBean().getIpOrg(), false, rib, rwb.getDefaultChartId()));
        }
        return links;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getExternalUrls() {
        Map<String, String> links = new HashMap<String, String>();
        links.put("DEFAULT", rwb.getExternalRunURL(sb, false, false, null));
        links.put("CURRENT", rwb.getExternalRunURL(sb, false, true, null));
        for (com.brinorix.mi.data.ReportInstanceBean ri : rwb.getSnapshots()) {
            links.put("SNAPSHOT|" + ri.getReportInstanceId(), rwb.getExternalRunURL(sb, false, false, ri));
        }
        for (com.brinorix.mi.data.ReportInstanceBean bmark : rwb.getBookmarks()) {
            links.put("BOOKMARK|" + bmark.getReportInstanceId(), rwb.getExternalRunURL(sb, false, false, bmark));
        }
        return links;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getHasPromptFilters() {
        return rwb.hasPromptFilters();
    }

    @Override
    public Boolean getIsDrillDownApplied() {
        // Needs both the DRILLDOWN drill code and at least one entry in the drill-down map.
        return ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode()) && rwb.getDrillDownMap().size() > 0);
    }

    @Override
    public Boolean getHasBookmarks() {
        return (rwb.getBookmarks().size() > 0);
    }

    @Override
    public Boolean getIsDrillAnywhereApplied() {
        return ("DRILLANYWHERE".equals(rwb.getReportHeader().getDrillCode()) && rwb.getDrillAnywhereObject() != null);
    }

    @Override
    public Boolean getIsSnapshot() {
        // True only when a last-run instance exists and its status code is SNAPSHOT.
        return (rwb.getLastRunInstance() != null && ("SNAPSHOT".equals(rwb.getLastRunInstance().getReportStatusCode())));
    }

    /**
     * {@inheritDoc}
     * The keys for the list elements will be of the format:.  key=BOOKMARK|id
     */
    @Override
    public List<Map<String, String>> getBookmarks() {
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        for (com.brinorix.mi.data.ReportInstanceBean rib : rwb.getBookmarks()) {
            Map<String, String> bookmark = new HashMap<String, String>();
            bookmark.put("key", "BOOKMARK|" + rib.getReportInstanceId());
            bookmark.put("id", rib.getReportInstanceId().toString());
            bookmark.put("uuid", rib.getPublishUUID());
            bookmark.put("name", rib.getInstanceName());
            values.add(bookmark);
        }
        return values;
    }

    /**
     * {@inheritDoc}
     * The keys for the list elements will be of the format:.  key=SNAPSHOT|id
     * Only one snapshot will be present at a time.
     */
    @Override
    public List<Map<String, String>> getSnapshots() {
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        Map<String, String> snapshot = new HashMap<String, String>();
        // Requires a last-run instance; with none, this dereference throws NullPointerException,
        // so the list always holds exactly one entry.
        snapshot.put("key", "SNAPSHOT|" + rwb.getLastRunInstance().getReportInstanceId());
        snapshot.put("id", rwb.getLastRunInstance().getReportInstanceId().toString());
        snapshot.put("uuid", rwb.getLastRunInstance().getPublishUUID());
        snapshot.put("name", rwb.getLastRunInstance().getInstanceName());
        values.add(snapshot);
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getCanAccessExternalAPI() {
        return this.canAccessExternalAPI;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getCanAccessExternalURL() {
        return this.canAccessExternalURL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getCanDistribute() {
        return this.canDistribute;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getCanEmail() {
        return this.canEmail;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentName() {
        // The display name comes from the translation cache, keyed by the header's publish UUID,
        // with the stored report name also passed in.
        return TranslationCache.getInstance(sb).getReportName(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getExportTypes() {
        HashMap<String, String> exportTypes = new HashMap<String, String>();
        ReportHeaderBean rhb = rwb.getReportHeader();
        final boolean isJasper = "JASPER".equals(rhb.getActionFamilyCode());
        final boolean isBirt = "BIRT".equals(rhb.getActionFamilyCode());
        // CSV needs the role function, wrapper support, a non-Jasper report, a csv emitter when
        // the report is BIRT, and a REPORT or REPORTANDCHART template. For example, a BIRT report
        // with any other template gets no CSV entry.
        if (sb.getCurrRole().hasFunction("EXPORTCSV") && rwb.canBeExportedToCsv() && !isJasper && (!isBirt || canExportBirt("csv")) &&
                    ("REPORT".equals(rhb.getReportTemplateCode()) || "REPORTANDCHART".equals(rhb.getReportTemplateCode()))) {
            exportTypes.put("CSV", "mi.text.csv");
        }
        if (sb.getCurrRole().hasFunction("EXPORTDOC") && rwb.canBeExportedToDoc() && !isJasper && (!isBirt || canExportBirt("doc"))) {
            exportTypes.put("DOC", "mi.text.docx");
        }
        // Unlike CSV and DOC, PDF and XLS are allowed for Jasper reports.
        if (sb.getCurrRole().hasFunction("EXPORTPDF") && rwb.canBeExportedToPdf() && (!isBirt || canExportBirt("pdf"))) {
            exportTypes.put("PDF", "mi.text.pdf");
        }
        if (sb.getCurrRole().hasFunction("EXPORTEXCEL") && rwb.canBeExportedToXls() && (!isBirt || canExportBirt("xls"))) {
            exportTypes.put("XLS", "mi.text.xlsx");
        }
        // The TXT entry depends only on the EXPORTRTF role function and, for BIRT reports, on an
        // rtf emitter.
        if (sb.getCurrRole().hasFunction("EXPORTRTF") && (!isBirt || canExportBirt("rtf"))) {
            exportTypes.put("TXT", "mi.text.txt");
        }
        // LINK and HTML are offered unconditionally.
        exportTypes.put("LINK", "mi.text.link");
        exportTypes.put("HTML", "mi.text.html");
        return exportTypes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType() {
        return "REPORT";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getLoaded() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, String>> getPromptFilters() {
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        for (PromptFilter pf : MIReportProcess.getPromptFilters(rwb, new LanguageInfoImpl(null, false))) {
            Map<String, String> promptFilter = new HashMap<String, String>();
            // Omitted filters and filters whose first value is null produce no entry; the map
            // created above is simply discarded.
            if (pf.isOmitted()) {
                // Don't include removed filters
            } else {
                String rawValue = pf.getValue1();
                if (rawValue == null) {
                    // Skip filters without a value
                } else {
                    if (pf.isBetween()) {
                        // Between filters join both bounds with a backslash and a pipe. For
                        // example, value1 "10" and value2 "20" give the value 10\|20.
                        rawValue += "\\|" + pf.getValue2();
                    }
                    promptFilter.put("key", "FILTER|" + pf.getFilterId());
                    promptFilter.put("id", pf.getFilterId().toString());
                    promptFilter.put("value", rawValue);
                    promptFilter.put("uuid", pf.getFilterUUID());
                    promptFilter.put("name", pf.getDescription());
                    values.add(promptFilter);
                }
            }
        }
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> getAccessLevelList() {
        List<Map<String, Object>> values = new java.util.ArrayList<Map<String, Object>>();
        // Each entry always has subjectId and accessLevel, and a group entry its GROUP type.
        // subjectName and subjectDesc are added only when the person or group lookup succeeds.
        for (AccessLevelBean lb : rwb.getPrivateReportAccessList()) {
            // Skip entries marked as deleted
            if (lb.getEBChangeStat() == EntityBean.EBC_DELETE) {
                continue;
            }
            Map<String, Object> accessUser = new HashMap<String, Object>();
            accessUser.put("subjectId", lb.getAccessGroupId());
            accessUser.put("accessLevel", lb.getAccessLevelCode());

            // If the person lookup throws or returns null, the entry keeps only subjectId and
            // accessLevel, with no subjectType.
            if ("PERSON".equals(lb.getAccessSubjectCode())) {
                PersonSearchBean psb = null;
                try {
                    psb = PersonProcess.loadPersonSearchBean(null, lb.getAccessGroupId());
                } catch (Exception e) {
                    // Ignore
                }
                if (psb != null) {
                    accessUser.put("subjectType", "PERSON");
                    accessUser.put("subjectName", psb.getFullName());
                    accessUser.put("subjectDesc", psb.getJobTitle());
                    // The report owner's entry is relabelled OWNER, whatever access level it was
                    // stored with.
                    if (rwb.getReportHeader().getIpOwner().equals(psb.getIpPerson())) {
                        accessUser.put("accessLevel", "OWNER");
                    }
                }
            }
            else {
                try {
                    com.brinorix.ip.data.AccessGroupBean agb = com.brinorix.mi.process.MIGroupProcess.loadGroup(null, lb.getAccessGroupId());
                    accessUser.put("subjectType", "GROUP");
                    accessUser.put("subjectName", agb.getShortDescription());
                    accessUser.put("subjectDesc", agb.getLongDescription());
                } catch (Exception e) {
                    log.warn("Error loading group " + lb.getAccessGroupId() + ": " + e, e);
                    accessUser.put("subjectType", "GROUP");
                }
            }
            values.add(accessUser);
        }
        // With no live entries, whether the list is empty or every entry is deleted, the current
        // user is shown as OWNER, with the job title taken from the user config map.
        if (values.isEmpty()) {
            // Add a default entry based on the session bean
            Map<String, Object> accessUser = new HashMap<String, Object>();
            PersonBean prsnBean = sb.getPrsnBean();
            Map<String, String> userConfigMap = sb.getUserConfigMap();
            accessUser.put("subjectId", prsnBean.getIpPerson());
            accessUser.put("subjectType", "PERSON");
            accessUser.put("subjectName", prsnBean.getFormattedFullName());
            accessUser.put("subjectDesc", userConfigMap.get("JOBTITLE"));
            accessUser.put("accessLevel", "OWNER");
            values.add(accessUser);
        }
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getIsPrivate() {
        return this.isPrivate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DistributeContentSecurityModel getDistributeSecuritySettings() {
        return com.brinorix.mi.models.DistributeContentSecurityModel.createModelFromSessionAndReport(sb, rwb);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, String>> getAvailableDistributeLevels() {
        // Reports offer the two levels READ and EDIT, with descriptions from the resource strings.
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        Map<String,String> accessLevel = new HashMap<String, String>();
        accessLevel.put("value", "READ");
        accessLevel.put("description", UtilString.getResourceString("mi.text.read"));
        values.add(accessLevel);
        accessLevel = new HashMap<String, String>();
        accessLevel.put("value", "EDIT");
        accessLevel.put("description", UtilString.getResourceString("mi.text.edit"));
        values.add(accessLevel);
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getUserCanDelete() {
        return rwb.getReportHeader().userHasDeleteAccess(sb);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getUserCanEdit() {
        return rwb.userHasEditAccess(sb, form);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getUserCanRead() {
        return rwb.getReportHeader().userHasReadAccess(sb);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getIsOwner() {
        // Non-private reports report ownership as true for every user; private ones compare the
        // header owner with the session person.
        if (isPrivate) {
            return (rwb.getReportHeader().getIpOwner().equals(sb.getPrsnBean().getIpPerson()));
        }
        return true;
    }

    @Override
    public boolean isCanSearchForEmailRecipients() {
        // Both email settings return the values read once in loadPermissions.
        return canSearchForEmailRecipients;
    }

    @Override
    public boolean isSendEmailInBackground() {
        return sendEmailInBackground;
    }
}
