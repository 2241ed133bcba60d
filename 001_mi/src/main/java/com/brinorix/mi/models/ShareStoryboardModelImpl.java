/*
 * Adapts a storyboard object and the session into the same ShareModel view used for reports,
 * returning fixed false, null or empty values for report-only features. The constructor caches the
 * distribute and email permissions from the current role's functions and reads the same two email
 * org parameters. Read, edit and delete checks are not cached: each call asks a new
 * StoryboardProcess with the level READ, UPDATE or DELETE. Access and distribution levels use
 * UPDATE and DELETE where the report model uses EDIT.
 */
package com.brinorix.mi.models;

import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Provide storyboard specific information for the content management modal.
 * Not all operations are supported for storyboard objects.
 */
public class ShareStoryboardModelImpl implements ShareModel {
    // Members
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(ShareStoryboardModelImpl.class.getName());

    /** Session */
    private com.brinorix.data.SessionBean sb = null;
    /** User form */
    private com.brinorix.mi.web.form.MIForm form = null;
    /** Storyboard object */
    private StoryboardObject sbo = null;
    /**
     * Stay false unless the current role has the matching function.
     */
    private boolean canEmail = false;
    private boolean canDistribute = false;
    private boolean canSearchForEmailRecipients;
    private boolean sendEmailInBackground;

    // Methods

    public ShareStoryboardModelImpl(com.brinorix.data.SessionBean sb, com.brinorix.mi.web.form.MIForm form, StoryboardObject sbo) {
        this.sb = sb;
        this.form = form;
        this.sbo = sbo;
        this.canDistribute = sb.getCurrRole().hasFunction("DISTRIBUTESTORYBOARD");
        this.canEmail = sb.getCurrRole().hasFunction("EMAILSTORYBOARD");

        // Additional settings
        try {
            OrgCache orgCache = OrgCache.getInstance();
            // Same rule as for reports: anything but exactly "no" enables search, and only exactly
            // "yes" enables background sending.
            this.canSearchForEmailRecipients = !"no".equals(orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "EMAILSEARCH"));
            this.sendEmailInBackground = "yes".equals(orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "EMAILBACKGROUND"));
        } catch (Exception e) {
            // Any email flag not yet assigned when the lookup throws stays false.
            log.warn("Error: " + e, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getContentId() {
        return sbo.getStoryboardId();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Storyboards do not have an embed option.
     */
    @Override
    public Map<String, String> getEmbedLinks() {
        // Returns an empty map rather than null, so callers can iterate it directly.
        return new HashMap<String, String>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getExternalUrls() {
        Map<String, String> links = new HashMap<String, String>();
        StoryboardProcess sp = new StoryboardProcess();
        // Holds a single link under the empty-string key, built from the storyboard UUID, the
        // form's primary org and the storyboard's own org.
        links.put("", sp.getExternalRunURL(sbo.getStoryboardUUID(), form.getIpPrimaryOrg(), sbo.getStoryboardBean().getIpOrg()));
        return links;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public Boolean getHasPromptFilters() {
        return false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public Boolean getIsDrillDownApplied() {
        return false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public Boolean getHasBookmarks() {
        // Returns null rather than false; callers must allow null here and in getBookmarks,
        // getSnapshots, getLoaded and getPromptFilters.
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public Boolean getIsDrillAnywhereApplied() {
        return false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public Boolean getIsSnapshot() {
        return false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public List<Map<String, String>> getBookmarks() {
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public List<Map<String, String>> getSnapshots() {
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public Boolean getCanAccessExternalAPI() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getCanAccessExternalURL() {
        // Always true, with no session function check, unlike the report model.
        return true;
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
        return sbo.getStoryboardBean().getTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getExportTypes() {
        HashMap<String, String> exportTypes = new HashMap<String, String>();
        // Only PDF depends on a role function; LINK is always offered, and no other format is.
        if (sb.getCurrRole().hasFunction("EXPORTPDF")) {
            exportTypes.put("PDF", "mi.text.pdf");
        }
        exportTypes.put("LINK", "mi.text.link");
        return exportTypes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType() {
        return "STORYBOARD";
    }

    /**
     * {@inheritDoc}
     * <p>
     * Not available for storyboards.
     */
    @Override
    public Boolean getLoaded() {
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Filtering not implemented for storyboards.
     */
    @Override
    public List<Map<String, String>> getPromptFilters() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> getAccessLevelList() {
        List<Map<String, Object>> values = new java.util.ArrayList<Map<String, Object>>();
        // Entries for both people and groups arrive as PersonSearchBean; for groups, getIpPerson
        // supplies the group id.
        for (PersonSearchBean psb : sbo.getPrivateAccessList()) {
            Map<String, Object> accessUser = new HashMap<String, Object>();
            accessUser.put("subjectId", psb.getIpPerson());
            accessUser.put("accessLevel", psb.getAccessLevel());

            if ("PERSON".equals(psb.getSubjectType())) {
                if (psb != null) {
                    accessUser.put("subjectType", "PERSON");
                    accessUser.put("subjectName", psb.getFullName());
                    accessUser.put("subjectDesc", psb.getJobTitle());
                    // The storyboard owner's entry is relabelled OWNER, whatever access level it
                    // was stored with.
                    if (sbo.getStoryboardBean().getIpOwner().equals(psb.getIpPerson())) {
                        accessUser.put("accessLevel", "OWNER");
                    }
                }
            }
            else {
                try {
                    // If the group lookup fails, the error is logged and the entry keeps subjectId,
                    // accessLevel and its GROUP type.
                    AccessGroupBean agb = MIGroupProcess.loadGroup(null, psb.getIpPerson());
                    accessUser.put("subjectType", "GROUP");
                    accessUser.put("subjectName", agb.getShortDescription());
                    accessUser.put("subjectDesc", agb.getLongDescription());
                } catch (Exception e) {
                    log.warn("Error loading group " + psb.getIpPerson() + ": " + e, e);
                    accessUser.put("subjectType", "GROUP");
                }
            }
            values.add(accessUser);
        }
        // The default entry grants the current user DELETE and sets a separate owner flag, where
        // the report model uses the OWNER access level.
        if (values.isEmpty()) {
            // Add a default entry based on the session bean
            Map<String, Object> accessUser = new HashMap<String, Object>();
            PersonBean prsnBean = sb.getPrsnBean();
            Map<String, String> userConfigMap = sb.getUserConfigMap();
            accessUser.put("subjectId", prsnBean.getIpPerson());
            accessUser.put("accessLevel", "DELETE");
            accessUser.put("subjectType", "PERSON");
            accessUser.put("subjectName", prsnBean.getFormattedFullName());
            accessUser.put("subjectDesc", userConfigMap.get("JOBTITLE"));
            accessUser.put("owner", true);
            values.add(accessUser);
        }
        return values;
    }

    /**
     * {@inheritDoc}
     * Any storyboard not owned by the organisation is treated as private.
     */
    @Override
    public Boolean getIsPrivate() {
        // Any owner type code other than ORGANISATION, including null, counts as private.
        return !"ORGANISATION".equals(sbo.getStoryboardBean().getOwnerTypeCode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DistributeContentSecurityModel getDistributeSecuritySettings() {
        return com.brinorix.mi.models.DistributeContentSecurityModel.createModelFromSessionAndStoryboard(sb, sbo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, String>> getAvailableDistributeLevels() {
        // Storyboards offer three levels, READ, UPDATE and DELETE, which match the levels the
        // access checks below ask for.
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        Map<String,String> accessLevel = new HashMap<String, String>();
        accessLevel.put("value", "READ");
        accessLevel.put("description", UtilString.getResourceString("mi.text.read"));
        values.add(accessLevel);
        accessLevel = new HashMap<String, String>();
        accessLevel.put("value", "UPDATE");
        accessLevel.put("description", UtilString.getResourceString("mi.text.update"));
        values.add(accessLevel);
        accessLevel = new HashMap<String, String>();
        accessLevel.put("value", "DELETE");
        accessLevel.put("description", UtilString.getResourceString("mi.text.delete"));
        values.add(accessLevel);
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getUserCanDelete() {
        StoryboardProcess process = new StoryboardProcess();
        try {
            // An ActionErrorsException is reported as no access; any other exception propagates to
            // the caller.
            return process.doesUserHaveStoryboardAccess(null, sbo, sb, "DELETE");
        } catch (ActionErrorsException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getUserCanEdit() {
        StoryboardProcess process = new StoryboardProcess();
        try {
            return process.doesUserHaveStoryboardAccess(null, sbo, sb, "UPDATE");

        } catch (ActionErrorsException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getUserCanRead() {
        StoryboardProcess process = new StoryboardProcess();
        try {
            return process.doesUserHaveStoryboardAccess(null, sbo, sb, "READ");
        } catch (ActionErrorsException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getIsOwner() {
        // Compares owners directly whether or not the storyboard is private, unlike the report
        // model.
        return (sbo.getStoryboardBean().getIpOwner().equals(sb.getPrsnBean().getIpPerson()));
    }

    @Override
    public boolean isCanSearchForEmailRecipients() {
        // Both email settings return the values read once in the constructor.
        return canSearchForEmailRecipients;
    }

    @Override
    public boolean isSendEmailInBackground() {
        return sendEmailInBackground;
    }
}
