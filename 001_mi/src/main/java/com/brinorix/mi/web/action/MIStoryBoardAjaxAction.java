/*
 * Serves the storyboard editor's Ajax requests and supplies storyboard report contexts to the
 * report-output machinery it inherits. handleAction reads the "action" request parameter and runs
 * one branch, which either returns directly (a JSP redirect, JSON or text) or sets result and
 * ajaxMethodContent and falls through to a final text reply. The overridden report-output hooks
 * turn a report key into a context. A key "slideId-contentId" resolves through the
 * StoryboardObject held by the session's "MIForm". A key "slideId-contentId-lookupId" resolves to
 * a drill-through context kept in the form's report context map. The session's "MIForm" and
 * "SessionData" attributes are the shared state; many branches must load slide content through
 * loadSlideComponents before they read it.
 */
package com.brinorix.mi.web.action;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputListModelApplyImpl;
import com.brinorix.mi.models.filter.FilterOutputListModelStoryboardImpl;
import com.brinorix.mi.models.filter.FilterOutputModel;
import com.brinorix.mi.models.filter.PromptListCommunicator;
import com.brinorix.mi.models.filter.ReportFilterDataSource;
import com.brinorix.mi.models.filter.ReportFilterDataSourceImp;
import com.brinorix.mi.models.filter.ReportFilterModel;
import com.brinorix.mi.models.filter.ReportFilterModelFactory;
import com.brinorix.mi.models.filter.StoryboardGlobalFilterDataSourceImp;
import com.brinorix.mi.models.util.ViewModelUtils;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIFilterPromptProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIStoryboardThemeProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.process.UserReportAccessCheckProcess;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.background.BackgroundCancellationException;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ReportLevelFilterPromptViewModel;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.render.options.DrillPopupHtmlOutputOptions;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.StoryboardHtmlOutputOptions;
import com.brinorix.report.render.options.StoryboardRenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.HttpUtils;
import com.brinorix.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request works on the StoryboardObject returned by the form's getSso(). Slides are looked
 * up either by position (getSlide) or by id (getSlideById), and several branches try a position
 * first and then fall back to an id.
 */
public class MIStoryBoardAjaxAction extends AbstractReportOutputAjaxAction {
    private static final Logger logger = Logger.getLogger(MIStoryBoardAjaxAction.class);
    private static final String filtersModelKey = "FiltersModel";

    /**
     * Splits a report key at its first two dashes into two or three integers. For example,
     * "12-345" gives [12, 345] and "12-345-67" gives [12, 345, 67]. Null, a key with no dash, or a
     * non-numeric slide or content part gives null. The three-element form is what the other hooks
     * treat as a drill-through key.
     */
    private Integer[] parseReportKey(String reportKey) {
        if (reportKey == null) {
            return null;
        }
        int dash1 = reportKey.indexOf('-');

        // Without a dash there is no slide/content split, so the key cannot be parsed at all.
        if (dash1 < 0) {
            return null;
        }
        int dash2 = reportKey.indexOf('-', dash1 + 1);
        Integer slideId = null;
        Integer contentId = null;
        Integer lookupId = null;
        try {
            // A non-numeric slide part, or an empty one as in "-5-3" where the first dash is at
            // index 0, leaves slideId null. The check further down then returns null.
            slideId = Integer.valueOf(reportKey.substring(0, dash1));
        } catch (Exception e) {

        }
        // contentId is assigned before lookupId is parsed. So "12-345-x", or "12-345-6-7" where
        // "6-7" fails to parse, still yields the two-element [12, 345] rather than null.
        try {
            if (dash2 < 0) {
                contentId = Integer.valueOf(reportKey.substring(dash1 + 1));
            } else {
                contentId = Integer.valueOf(reportKey.substring(dash1 + 1, dash2));
                lookupId = Integer.valueOf(reportKey.substring(dash2 + 1));
            }
        } catch (Exception e) {

        }
        // The array length encodes the key kind: two elements for a storyboard slide report and
        // three for a drill-through popup. Callers branch on length == 3.
        if (slideId == null || contentId == null) {
            return null;
        } else if (lookupId == null) {
            return new Integer[] {
                    slideId,
                    contentId
            };
        } else {
            return new Integer[] {
                    slideId,
                    contentId,
                    lookupId
            };
        }
    }

    /**
     * For a two-part key, asks the StoryboardObject for the context with the content id first and
     * the slide id second, which is the reverse of the key's order. For "12-345" it calls
     * getReportContext(345, 12). A three-part key is looked up in the form's report context map
     * under the whole key string. An unparseable key gives null.
     */
    @Override
    protected ReportContext getContext(HttpSession session, String reportKey) {
        Integer[] reportKeyData = parseReportKey(reportKey);
        if (reportKeyData == null) {
            return null;
        }
        MIForm form = (MIForm) session.getAttribute("MIForm");
        if (reportKeyData.length == 3) {
            return form.getReportContextMap().get(reportKey);
        }
        return form.getSso().getReportContext(reportKeyData[1], reportKeyData[0]);
    }

    /**
     * Only drill-through keys (three parts) can be stored, in the form's report context map under
     * the full key string. A two-part key throws UnsupportedOperationException. An unparseable key
     * is silently ignored.
     */
    @Override
    protected void setContext(HttpSession session, String reportKey, ReportContext context) {
        Integer[] reportKeyData = parseReportKey(reportKey);
        if (reportKeyData == null) {
            return;
        }
        if (reportKeyData.length == 3) {
            MIForm form = (MIForm) session.getAttribute("MIForm");
            form.getReportContextMap().put(reportKey, context);
        } else {
            throw new UnsupportedOperationException("setContext() only supported for drill through");
        }
    }

    /**
     * Drill-through keys get plain RenderOptions. Slide keys get StoryboardRenderOptions built
     * from the session, the storyboard, the slide id (element 0) and the content id (element 1).
     */
    @Override
    protected RenderOptions getRenderOptions(HttpServletRequest request, String reportKey) {
        Integer[] reportKeyData = parseReportKey(reportKey);
        if (reportKeyData == null) {
            return null;
        }
        if (reportKeyData.length == 3) {
            return new RenderOptions();
        }
        MIForm form = (MIForm) request.getSession().getAttribute("MIForm");
        StoryboardObject sso = form.getSso();
        return new StoryboardRenderOptions(request.getSession(), sso, reportKeyData[0], reportKeyData[1]);
    }

    /**
     * Drill-through keys render as a drill popup. Slide keys render with storyboard HTML options
     * built around the context that getContext resolves for the same key.
     */
    @Override
    protected HtmlOutputOptions getOutputOptions(HttpServletRequest request, String reportKey) {
        Integer[] reportKeyData = parseReportKey(reportKey);
        if (reportKeyData == null) {
            return null;
        }
        if (reportKeyData.length == 3) {
            return new DrillPopupHtmlOutputOptions(request, reportKey);
        }
        ReportContext context = this.getContext(request.getSession(), reportKey);
        return new StoryboardHtmlOutputOptions(request, context, reportKey);
    }

    /**
     * Any call fails with UnsupportedOperationException; this action has no single "current
     * display" report key.
     */
    @Override
    protected void setCurrentDisplayReportKey(HttpSession session, String reportKey) {
        throw new UnsupportedOperationException();
    }

    /**
     * Any call fails with UnsupportedOperationException, like the setter above.
     */
    @Override
    protected String getCurrentDisplayReportKey(HttpSession session) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the middle element of the key for both key kinds. For example, "12-345" and
     * "12-345-67" both give 345; an unparseable key gives null.
     */
    @Override
    protected Integer getReportIdForReportKey(String reportKey) {
        Integer[] reportKeyData = parseReportKey(reportKey);
        if (reportKeyData == null) {
            return null;
        }
        return reportKeyData[1];
    }

    /**
     * Builds the drill-through report for a click in a storyboard report. dataObject must carry an
     * int "r" (getInt throws if it is missing) and may carry a layer array "l". The drilled report
     * is cached in the original report's related-reports map, so it is loaded from the database
     * only on the first drill to that report id.
     */
    @Override
    protected String setupDrillPopup(HttpServletRequest request, ReportContext originalReportContext,
            String filtersModelName, JSONObject dataObject) throws Exception {
        Integer reportId = dataObject.getInt("r");
        JSONArray layers = dataObject.optJSONArray("l");
        HttpSession session = request.getSession();
        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
        ReportWrapperBean originalReport = originalReportContext.getReport();

        ReportWrapperBean drillReport = originalReport.getRelatedReports().get(reportId);
        if (drillReport == null) {
            drillReport = loadReport(reportId, sessionBean);
            originalReport.getRelatedReports().put(reportId, drillReport);
        }
        // Setup for drill-through is repeated on every call because the layers can differ per
        // click. Clearing the result set afterwards forces the drilled report to run again with
        // the new setup instead of reusing earlier rows.
        MIReportProcess.setupReportForDrillThrough(originalReportContext, drillReport, layers);
        drillReport.setResultSet(null);
        drillReport.setParent(originalReportContext.getReport());

        // The new key is the filters model name plus "-reportId". When the name is a slide key
        // such as "12-345" and the report id is 678, this gives "12-345-678". That is a three-part
        // key, which is the only kind setContext accepts. The context is non-session and wraps the
        // original context, so it keeps the original's run mode.
        String reportKey = filtersModelName + "-" + reportId;
        this.setContext(session, reportKey, new ReportContextNonSessionImpl(originalReportContext, drillReport,
                originalReportContext.getReportRunMode()));
        return reportKey;
    }

    /**
     * Background listeners live in the storyboard's listener map, keyed by the listener's UUID
     * string. The report key is not used, so a single map serves every slide report of the
     * storyboard.
     */
    @Override
    protected QueueListener getBackgroundListener(HttpSession session, String reportKey, String uuid) {
        MIForm form = (MIForm) session.getAttribute("MIForm");
        return form.getSso().getListenerMap().get(uuid);
    }

    /**
     * Stores the listener under getUUID().toString(), the same string form that
     * getBackgroundListener and unregisterBackgroundListener receive as uuid.
     */
    @Override
    protected void registerBackgroundListener(HttpSession session, String reportKey, QueueListener listener) {
        MIForm form = (MIForm) session.getAttribute("MIForm");
        form.getSso().getListenerMap().put(listener.getUUID().toString(), listener);
    }

    /**
     * Removing an unknown uuid leaves the map unchanged.
     */
    @Override
    protected void unregisterBackgroundListener(HttpSession session, String reportKey, String uuid) {
        MIForm form = (MIForm) session.getAttribute("MIForm");
        form.getSso().getListenerMap().remove(uuid);
    }

    /**
     * Dispatches on the "action" parameter. A branch ends by returning an AjaxResult (a redirect
     * to a JSP fragment, JSON or text), by throwing ActionErrorsException carrying the
     * ActionErrors of a failed step, or by setting result and ajaxMethodContent. In the last case
     * control falls to the single createResult at the end. The content type defaults to "text/xml"
     * for branches that set result without changing it.
     */
    @Override
    protected AjaxResult handleAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String result = null;
        String ajaxMethodContent = "text/xml";
        ActionErrors errors = null;
        HttpSession session = request.getSession();
        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
        MIForm mif = (MIForm) form;
        String ajaxMethod = request.getParameter("action");
        logger.debug("==> Requested action: " + ajaxMethod);
        // With no action parameter, no branch below matches, so the request ends with an empty
        // text/plain reply.
        if (ajaxMethod == null) {
            result = "";
            ajaxMethodContent = "text/plain";
        }
        // Cleared on every request. Branches such as regenerateSnapShots and the access-list
        // actions set it again for the JSP they redirect to.
        mif.setAjaxMessage(null);
        if ("addSlide".equals(ajaxMethod)) {
            StoryboardObject sso = mif.getSso();
            String inputData = request.getParameter("subAction"); //title|text|slideTypeCode|contentOnly|slidePosition|themeName|quoteText(may be null)|displayTitle|displaySubtitle
            // String.split drops trailing empty fields, so "T|x|CONTENT|contentOnly|3||" yields
            // five elements. The parse of data[4] needs at least five; the optional quote, title
            // and subtitle flags beyond that are read only when present.
            String[] data = inputData.split("\\|");
            String slideTitle = data[0];

            // Titles of 80 characters or more are cut to their first 79. For example, a
            // 100-character title keeps 79.
            if (slideTitle.length() >= 80) {
                slideTitle = slideTitle.substring(0, 79);
            }
            String slideText = data[1];
            String slideType = data[2];
            String contentOnly = data[3];
            String quoteText = null;
            boolean displayTitle = false;
            boolean displaySubtitle = false;
            // Fields 6 to 8 are optional. An absent quote stays null, and absent display flags
            // stay false, which is then stored as "false" for IMAGE and CONTENT slides.
            if (data.length > 6) {
                quoteText = data[6];
            }
            if (data.length > 7) {
                displayTitle = Boolean.parseBoolean(data[7]);
            }
            if (data.length > 8) {
                displaySubtitle = Boolean.parseBoolean(data[8]);
            }
            // Quote slides keep their full text; every other type has its text cut to 79
            // characters once it reaches 80.
            if (!"QUOTE".equals(slideType)) {
                if (slideText.length() >= 80) {
                    slideText = slideText.substring(0, 79);
                }
            }
            List<SlideObject> slides = mif.getSso().getSlides();
            // A storyboard may hold at most one table of contents and one title page. Every
            // existing slide is scanned, and adding a second of either kind throws a
            // duplicate-slide error naming the type.
            if ("TABLECONTENTS".equals(slideType) || "TITLEPAGE".equals(slideType)) {
                boolean tableContents = false;
                boolean titlePage = false;
                for (SlideObject slide : slides) {
                    String typeCode = slide.getSlideBean().getSlideTypeCode();
                    if ("TABLECONTENTS".equals(typeCode)) {
                        tableContents = true;
                    }
                    if ("TITLEPAGE".equals(typeCode)) {
                        titlePage = true;
                    }
                }
                if (tableContents && "TABLECONTENTS".equals(slideType)) {
                    logger.error("Error: Slide type " + slideType + " has already been added. Please choose a different slide type.");
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.duplicate.slide", slideType));
                    throw new ActionErrorsException(errors);
                }
                if (titlePage && "TITLEPAGE".equals(slideType)) {
                    logger.error("Error: Slide type " + slideType + " has already been added. Please choose a different slide type.");
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.duplicate.slide", slideType));
                    throw new ActionErrorsException(errors);
                }
            }
            /* Figure out which section the slide should go in */

            Integer slidePosition = Integer.parseInt(data[4]); //This is the current slide position
            // The length is increased before the slide exists, so the new last position can be
            // read back as the slot for the new slide. For example, a five-slide storyboard
            // becomes length 6, and the slide is created at position 6.
            sso.incrementStoryboardLength();

            StoryboardThemeBean sectionTheme = null;
            // When a theme name is supplied, its section theme's id replaces the section id that
            // getNewSectionId derives from the current position.
            if (data.length > 5) {
                String themeName = data[5];
                sectionTheme = sso.getSbtb().getSectionTheme(themeName);
            }

            Integer lastPosition = sso.getStoryboardLength(); //The new slide is added at the very end

            StoryboardProcess process = new StoryboardProcess();
            int themeId = sso.getNewSectionId(slidePosition);
            if (sectionTheme != null) {
                themeId = sectionTheme.getThemeId();
            }
            // Parent id 0 marks a top-level slide. addAssociatedContent passes the parent slide's
            // id here instead, together with theme 0.
            errors = process.addSlide(sso, 0, themeId, lastPosition, slideType, slideTitle, "", slideText, sessionBean.getPrsnBean().getIpPerson(),
                    sessionBean.getPersonSearchIpOrg());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }

            //Move it from the end to the current slide position
            errors = process.changeSlideOrder(sso, null, lastPosition, slidePosition, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());
            // After the move from the last position to the chosen one, the new slide is expected
            // at slidePosition, which is why the next lookup uses that position.
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            SlideObject slide = sso.getSlide(slidePosition);

            // A quote is stored only for QUOTE slides with non-blank quote text; whitespace-only
            // text is skipped.
            if (quoteText != null && quoteText.trim().length() > 0 && "QUOTE".equals(slideType)) {
                errors = process.updateAttributeToQuote(slide, quoteText, sessionBean);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }
            // IMAGE and CONTENT slides always get both display properties, so later reads find
            // explicit "true" or "false" values.
            if ("IMAGE".equals(slideType) || "CONTENT".equals(slideType)) {
                errors = process.addSlideProperty(slide, "DISPLAYTITLE", displayTitle ? "true" : "false", null);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
                errors = process.addSlideProperty(slide, "DISPLAYSUBTITLE", displaySubtitle ? "true" : "false", null);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }

            // A new section title shifts section boundaries, so section membership is recomputed
            // for the whole storyboard.
            if ("SECTIONTITLE".equals(slideType)) {
                process.changeSlideSections(sso);
            }

            // The layout code chooses the components. "contentOnly" gives a full-width image,
            // "textOnly" gives full-width text, and any other value gives an image in the left
            // half plus text in the right half.
            if ("CONTENT".equals(slideType)) {
                if ("contentOnly".equals(contentOnly)) {
                    errors = process.addContentToSlide(slide, 0, "IMAGE", "LEFT", "FULL");
                } else if ("textOnly".equals(contentOnly)) {
                    errors = process.addContentToSlide(slide, 0, "TEXT", "LEFT", "FULL");
                } else {
                    errors = process.addContentToSlide(slide, 0, "IMAGE", "LEFT", "HALF");
                    errors = process.addContentToSlide(slide, 0, "TEXT", "RIGHT", "HALF");
                }
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }

            return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideSelect.jsp", false);
        } else if ("addAssociatedContent".equals(ajaxMethod)) {
            // Associated content slides hang off a parent slide and are numbered from 1 within
            // that parent, separately from the main slide order.
            StoryboardObject sso = mif.getSso();
            String inputData = request.getParameter("subAction"); //title|text|contentLayout|parentSlideId
            String[] data = inputData.split("\\|");
            String slideTitle = data[0];

            String slideText = data[1];
            String contentOnly = data[2];
            Integer parentSlideId = Integer.parseInt(data[3]);
            StoryboardProcess process = new StoryboardProcess();
            // The new slide goes after the parent's existing associated slides. For example, a
            // parent with two already gets position 3.
            Integer slidePosition = sso.getNumberAssociatedContentSlides(parentSlideId) + 1;
            errors = process.addSlide(sso, parentSlideId, 0, slidePosition, "ASSOCIATEDCONTENT", slideTitle, "", slideText, sessionBean.getPrsnBean().getIpPerson(),
                    sessionBean.getPersonSearchIpOrg());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // The slide is fetched back by parent id and in-parent position, because addSlide
            // reports only errors.
            SlideObject slide = sso.getAssociatedContentSlide(parentSlideId, slidePosition);
            if ("contentOnly".equals(contentOnly)) {
                errors = process.addContentToSlide(slide, 0, "IMAGE", "LEFT", "FULL");
            } else if ("textOnly".equals(contentOnly)) {
                errors = process.addContentToSlide(slide, 0, "TEXT", "LEFT", "FULL");
            } else {
                errors = process.addContentToSlide(slide, 0, "IMAGE", "LEFT", "HALF");
                errors = process.addContentToSlide(slide, 0, "TEXT", "RIGHT", "HALF");
            }
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // Components are loaded now, with a fresh context, so that ContentSlide.jsp can render
            // the new slide straight away; it is also made the form's current slide.
            errors = loadSlideComponents(slide, mif, sessionBean, request, session, true);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            mif.setCurrentSlideId(slide.getSlideId());
            if (slide != null) {
                String jsp = "/includes/storyboard/ContentSlide.jsp?slideId=" + slide.getSlideId();
                return AjaxResult.createRedirect(jsp, false);
            } else {
                result = "";
            }
        } else if ("addTemplate".equals(ajaxMethod)) {
            // The template becomes a new slide appended after the current last position (length +
            // 1).
            Integer templateId = Integer.parseInt(request.getParameter("subAction"));
            StoryboardProcess process = new StoryboardProcess();
            errors = process.addSlideTemplate(mif.getSso(), templateId, mif.getSso().getStoryboardLength() + 1, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // Loads the components of the slide now at the storyboard's last position, which is
            // where the template was appended.
            errors = loadSlideComponents(mif.getSso().getSlide(mif.getSso().getStoryboardLength()), mif, sessionBean, request, session, true);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideSelect.jsp", false);
        } else if ("removeTemplate".equals(ajaxMethod)) {
            // After a template is removed, the template list is rebuilt against the form's report
            // list so the menu JSP shows the current set.
            Integer templateId = Integer.parseInt(request.getParameter("subAction"));
            StoryboardProcess process = new StoryboardProcess();
            errors = process.removeSlideTemplate(mif.getSso(), templateId);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            errors = process.loadTemplates(mif.getSso(), mif.getReportList());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardTemplateMenu.jsp", false);
        } else if ("loadTitleJsp".equals(ajaxMethod)) {
            //Loads a JSP which allows user to input a title and subtitle for the slide
            String slideType = request.getParameter("slideType");
            // Missing optional parameters are normalised: extraInformation becomes "" and
            // associated becomes "false". All values, with the section id, are passed on to the
            // title/subtitle JSP as query parameters.
            String extraInformation = request.getParameter("extraInformation");
            if (extraInformation == null) {
                extraInformation = "";
            }
            String associated = request.getParameter("associated");
            if (associated == null) {
                associated = "false";
            }
            String currentSlidePosition = request.getParameter("currentSlidePosition");
            // Section id 0 is sent when no current position is given; otherwise the section of the
            // slide at that position is used.
            Integer currentSectionId = 0;
            if (currentSlidePosition != null && !currentSlidePosition.equals("")) {
                Integer position = Integer.parseInt(currentSlidePosition);
                currentSectionId = mif.getSso().getSlide(position).getSectionId();
            }
            if ("true".equals(associated)) {
                Integer slideId = Integer.parseInt(request.getParameter("parentSlideId"));
                // The limit is checked with a strict greater-than. A parent whose associated slide
                // count equals Const.ASSOCIATEDCONTENTMAX still passes, and only a larger count
                // raises the maximum-associated error.
                if (mif.getSso().getNumberAssociatedContentSlides(slideId).intValue() > Const.ASSOCIATEDCONTENTMAX.intValue()) {
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.maxassociated"));
                    throw new ActionErrorsException(errors);
                }
            }
            String jsp = "/includes/storyboard/addTitleSubtitle.jsp?slideType=" + slideType + "&extraInformation=" + extraInformation + "&associated=" + associated + "&currentSectionId=" + currentSectionId;
            return AjaxResult.createRedirect(jsp, false);
        } else if ("loadSlide".equals(ajaxMethod) || "loadAssociatedSlide".equals(ajaxMethod)
                || "preloadAssociatedContent".equals(ajaxMethod)) {
            // The subAction number is used first as a slide position and, if no slide is there, as
            // a slide id. A value that is a valid position therefore wins over a slide id with the
            // same number.
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            // Only plain loadSlide is range-checked: a position below 1 or past the storyboard
            // length returns "fail" as text. The associated-slide variants rely on the id fallback
            // instead.
            if ((slideId > mif.getSso().getStoryboardLength() || slideId < 1) && "loadSlide".equals(ajaxMethod)) {
                return AjaxResult.createResult("fail", "text/plain");
            }
            SlideObject slide = mif.getSso().getSlide(slideId);
            if (slide == null) {
                slide = mif.getSso().getSlideById(slideId);
            }
            if (slide == null) {
                logger.error("Error: Unable to load slide with id " + slideId);
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload.slide", slideId));
                throw new ActionErrorsException(errors);
            }

            // Components are loaded with a context reload before the slide becomes current and its
            // JSP is chosen.
            errors = loadSlideComponents(slide, mif, sessionBean, request, session, true);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            mif.setCurrentSlideId(slide.getSlideId());
            // The JSP follows the slide type. CONTENT, ASSOCIATEDCONTENT, TEMPLATE and QUOTE use
            // ContentSlide.jsp; TITLEPAGE, IMAGE and SECTIONTITLE use TitleSlide.jsp;
            // TABLECONTENTS uses TableContents.jsp. Any other type gets an empty text reply.
            if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())
                    || "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode())
                    || "TEMPLATE".equals(slide.getSlideBean().getSlideTypeCode())
                    || "QUOTE".equals(slide.getSlideBean().getSlideTypeCode())) {
                return AjaxResult.createRedirect("/includes/storyboard/ContentSlide.jsp?slideId=" + slide.getSlideId(), false);
            } else if ("TITLEPAGE".equals(slide.getSlideBean().getSlideTypeCode())
                    || "IMAGE".equals(slide.getSlideBean().getSlideTypeCode())) {
                return AjaxResult.createRedirect("/includes/storyboard/TitleSlide.jsp?slideId=" + slide.getSlideId(), false);
            } else if ("SECTIONTITLE".equals(slide.getSlideBean().getSlideTypeCode())) {
                return AjaxResult.createRedirect("/includes/storyboard/TitleSlide.jsp?slideId=" + slide.getSlideId(), false);
            } else if ("TABLECONTENTS".equals(slide.getSlideBean().getSlideTypeCode())) {
                return AjaxResult.createRedirect("/includes/storyboard/TableContents.jsp?slideId=" + slide.getSlideId(), false);
            } else {
                result = "";
                ajaxMethodContent = "text/plain";
            }
        } else if ("loadFilterOutput".equals(ajaxMethod)) {
            // The slide is resolved by position first, then by id. When neither matches, the reply
            // is JSON built from an empty string instead of a filter model.
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            SlideObject slide = mif.getSso().getSlide(slideId);
            if (slide == null) {
                slide = mif.getSso().getSlideById(slideId);
            }
            if (slide == null) {
                return AjaxResult.createJSONResult("");
            }
            FilterOutputListModelStoryboardImpl model = null;
            // The storyboard filter list model is serialised through org.json's bean constructor,
            // so its public getters become the JSON fields.
            model = new FilterOutputListModelStoryboardImpl(mif.getSso(), slide, sessionBean);
            if (model != null) {
                return AjaxResult.createJSONResult(new JSONObject(model));
            }
        } else if ("applyFilters".equals(ajaxMethod)) {
            // Applies the posted filter values and drops cached report data, so the affected
            // reports run again on their next render.
            applyFilterModelToStoryboard(request, mif, sessionBean, true);
            return AjaxResult.createResult("success", "text/html");
        } else if ("updateCache".equals(ajaxMethod)) {
            // Same filter application as applyFilters, but cached report data is kept. The reply
            // lists updated filter models for the child filter ids given as a JSON integer array
            // in "childFilters".
            applyFilterModelToStoryboard(request, mif, sessionBean, false);
            String json = request.getParameter("childFilters");
            Gson gson = new Gson();
            // Gson needs the TypeToken to keep the ArrayList<Integer> element type when parsing
            // the "childFilters" array.
            ArrayList<Integer> childIds = (ArrayList<Integer>) gson.fromJson(json, new TypeToken<ArrayList<Integer>>() {
            }
                    .getType());
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            return AjaxResult.createResult(StoryboardProcess.getUpdatedFilterModels(mif.getSso(), sessionBean, childIds, slideId).toString(), "application/json");
        } else if ("globalRunReports".equals(ajaxMethod)) {
            // Replies with the slide orders of report slides whose reports use a globally linked
            // filter, joined by "|", for example "2|5". The first pass makes sure each candidate's
            // REPORT component has content; the second pass inspects the prompt filters.
            result = "";
            ArrayList<SlideObject> globalRunReports = new ArrayList<SlideObject>();
            // Only CONTENT, ASSOCIATEDCONTENT and TEMPLATE slides can carry a REPORT component.
            // Components without content are loaded without a context reload before their report
            // is read in the second pass.
            for (SlideObject slide : mif.getSso().getSlides()) {
                if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())
                        || "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode()) || "TEMPLATE".equals(slide.getSlideBean().getSlideTypeCode())) {
                    SlideComponentObject reportSlide = slide.getSlideComponentObject("REPORT");
                    if (reportSlide != null) {
                        if (reportSlide.getContent() == null) {
                            errors = loadSlideComponents(slide, mif, sessionBean, request, session, false);
                            if (errors != null) {
                                throw new ActionErrorsException(errors);
                            }
                        }
                        globalRunReports.add(slide);
                    }
                }
            }
            // A report counts when any of its prompt filters is a linked child (a key of
            // childToParent) or a linked parent (a key of parentToChild).
            for (SlideObject slide : globalRunReports) {
                if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())
                        || "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode()) || "TEMPLATE".equals(slide.getSlideBean().getSlideTypeCode())) {
                    SlideComponentObject reportSlide = slide.getSlideComponentObject("REPORT");
                    if (reportSlide != null) {
                        ReportContext context = (ReportContext) reportSlide.getContent();
                        for (ReportFilterBean fb : context.getReport().getPromptFilters()) {
                            if (mif.getSso().getChildToParentFilterLink().keySet().contains(fb.getFilterId())
                                    || mif.getSso().getParentToChildFilterLink().containsKey(fb.getFilterId())) {
                                // The break after appending means each slide's order is written at
                                // most once, however many of its filters are linked.
                                if (result.length() > 0) {
                                    result += "|";
                                }
                                result += slide.getSlideBean().getSlideOrder();
                                break;
                            }
                        }
                    }
                }
            }
            ajaxMethodContent = "text/html";
        } else if ("refreshCachedFilters".equals(ajaxMethod)) {
            // Refreshes cached filter data and replies with the slide's filter list model as JSON.
            // A slide matched by neither position nor id gets an empty text reply.
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            SlideObject slide = mif.getSso().getSlide(slideId);
            if (slide == null) {
                slide = mif.getSso().getSlideById(slideId);
            }

            if (null != slide) {
                // A report slide refreshes only its own report, looked up by content id and slide
                // id.
                if (slide.isReportSlide()) {
                    MIReportProcess.refreshReportCachedFilters(mif.getSso().getReportWrapperBean(slide.getContentId(), slide.getSlideId()));
                } else if (slide.getSlideOrder() == 1) {
                    // On the first slide (when it is not a report slide), every report that has a
                    // filter or parameter filter for any linked parent id is refreshed. A report
                    // matching two parent ids is refreshed twice.
                    for (Integer filterId : mif.getSso().getParentToChildFilterLink().keySet()) {
                        for (ReportWrapperBean reportWrapperBean : mif.getSso().getReports()) {
                            if (reportWrapperBean.getFilterBean(filterId) != null || reportWrapperBean.getParamFilterBean(filterId) != null) {
                                MIReportProcess.refreshReportCachedFilters(reportWrapperBean);
                            }

                        }
                    }
                }
                FilterOutputListModelStoryboardImpl model = new FilterOutputListModelStoryboardImpl(mif.getSso(), slide, sessionBean);
                return AjaxResult.createJSONResult(new JSONObject(model));
            }

            result = "";

            ajaxMethodContent = "text/plain";
        } else if ("promptCondition".equals(ajaxMethod)) {
            MIFilterPromptProcess mfpp = new MIFilterPromptProcess();
            // The form's working report wrapper is switched to the storyboard's wrapper for the
            // requested report only when none is set or it belongs to another report. The display
            // report id is set in either case.
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            if (mif.getRwb() == null || !reportId.equals(mif.getRwb().getReportId())) {
                mif.setRwb(mif.getSso().getReportWrapperBean(reportId));
                mif.setDisplayReportId(reportId);
            }
            mif.setDisplayReportId(reportId);
            // The filter prompt is built for the filter named in subAction, and its view model is
            // put into the request as "FilterPromptViewModel" for the prompt JSP.
            mfpp.generateFilterPrompt(mif, request.getParameter("subAction"), sessionBean);
            request.setAttribute("FilterPromptViewModel", ReportLevelFilterPromptViewModel.createInstance(mif, sessionBean));
            return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
        } else if ("promptValues".equals(ajaxMethod)) {
            // The shared prompt helper builds the reply first. Afterwards the selected filter's
            // prompt state on the working report is reset.
            AjaxResult promptResult = new ReportFilterPrompt(request, mif, sessionBean).reportPromptValuesAction(false);
            mif.getRwb().resetPromptFilter(mif.getFilter().getFilterId());
            return promptResult;
        } else if ("toggleFavourite".equals(ajaxMethod)) { //Toggle a storyboard favourite
            // Toggles the storyboard's favourite flag for the current user and replies with empty
            // text.
            StoryboardProcess process = new StoryboardProcess();
            errors = process.toggleStoryboardFavourite(mif.getSso(), sessionBean);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            result = "";
            ajaxMethodContent = "text/plain";
        } else if ("reorder".equals(ajaxMethod)) { //This reorders a slide
            StoryboardProcess process = new StoryboardProcess();
            // Both values are slide positions: subAction is where the slide is and subSubAction is
            // where it goes.
            Integer startPosition = Integer.parseInt(request.getParameter("subAction"));
            Integer endPosition = Integer.parseInt(request.getParameter("subSubAction"));
            errors = process.reorderSlide(mif.getSso(), null, startPosition, endPosition,
                    sessionBean.getPrsnBean().getIpPerson(),
                    sessionBean.getPersonSearchIpOrg());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            mif.getSso().getSlide(endPosition);
            // Sections are recomputed after the move because a slide can cross a section boundary.
            process.changeSlideSections(mif.getSso());
            return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideSelect.jsp", false);
        } else if ("invokeFilterViewMethod".equals(ajaxMethod)) {
            // Applies a filter view-model method call described by the request; see
            // invokeFilterViewMethod.
            return this.invokeFilterViewMethod(request);
        } else if ("deleteSlide".equals(ajaxMethod) || "deleteAssociatedSlide".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            // The slide is found by id, so subAction is an id here, not a position.
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            SlideObject slide = mif.getSso().getSlideById(slideId);
            //Slides positioned past the end of the storyboard are not deleted here
            if ("deleteSlide".equals(ajaxMethod) && slide.getSlideBean().getSlideOrder() > mif.getSso().getStoryboardLength()) {
                return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideSelect.jsp", false);
            }
            // Both delete actions refuse to run while the storyboard length is below 2, so the
            // last main slide is kept. Deleting an associated slide is refused under the same
            // condition.
            if (mif.getSso().getStoryboardLength() < 2) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.delete.last.slide"));
                throw new ActionErrorsException(errors);
            }
            if ("deleteSlide".equals(ajaxMethod)) {
                // A main slide is first moved to the last position and sections are recomputed,
                // and only then deleted. The slides after it have already closed the gap before
                // the length is decreased. For example, deleting position 2 of 5 moves it to 5,
                // deletes it, and leaves length 4.
                Integer newPosition = mif.getSso().getStoryboardLength();
                errors = process.changeSlideOrder(mif.getSso(), null, slide.getSlideBean().getSlideOrder(), newPosition,
                        sessionBean.getPrsnBean().getIpPerson(),
                        sessionBean.getPersonSearchIpOrg());
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
                errors = process.changeSlideSections(mif.getSso());
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }
            errors = process.deleteSlide(null, mif.getSso(), slide, true, sessionBean.getPrsnBean().getIpPerson());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // Only main slides count toward the storyboard length. Associated slides are instead
            // renumbered within their parent after a deletion.
            if ("deleteSlide".equals(ajaxMethod)) {
                mif.getSso().decrementStoryboardLength();
            } else {
                process.reorderAssociatedSlides(slide.getSlideBean().getParentSlideId(), mif.getSso(),
                        sessionBean.getPrsnBean().getIpPerson(),
                        sessionBean.getPersonSearchIpOrg());
            }

            return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideSelect.jsp", false);
        } else if ("propertyChange".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            // subAction is the slide id and subSubAction a property string in the "NAME=value|"
            // form used elsewhere in this action. Outside edit mode nothing is written and the
            // reply is still empty text.
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            String value = request.getParameter("subSubAction");
            SlideObject slide = mif.getSso().getSlideById(slideId);
            if (mif.getSso().isEditMode()) {
                errors = process.updateSlideProperties(mif.getSso().getStoryboardBean().getVersionId(), slide, value);
            }
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            result = "";
            ajaxMethodContent = "text/plain";
        } else if ("contentPositionChange".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            // Passes the posted position value to the process for the slide with the given id; the
            // reply is empty text.
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            String value = request.getParameter("subSubAction");
            SlideObject slide = mif.getSso().getSlideById(slideId);
            process.changeSlideContentPositions(slide, value);
            result = "";
            ajaxMethodContent = "text/plain";
        } else if ("changeContent".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            String value = request.getParameter("subSubAction");
            SlideObject slide = mif.getSso().getSlideById(slideId);
            // For a value of the form "REPORT|id", the report is refused when the storyboard
            // already holds that report id, so each report appears on at most one slide.
            String[] contentData = value.split("\\|");
            if (contentData.length > 1 && "REPORT".equals(contentData[0])) {
                Integer reportId = Integer.parseInt(contentData[1]);
                boolean alreadyAdded = false;
                for (Integer id : mif.getSso().getReportIds()) {
                    if (reportId.equals(id)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (alreadyAdded) {
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.report.already.added"));
                    throw new ActionErrorsException(errors);
                }
            }
            errors = process.changeSlideContent(mif.getSso(), slide, value, sessionBean);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // The slide is marked unloaded so loadSlideComponents reloads its content from the
            // changed definition instead of keeping the old component.
            slide.setSlideLoaded(false);
            errors = loadSlideComponents(slide, mif, sessionBean, request, session, true);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            result = "";
            ajaxMethodContent = "text/plain";
        } else if ("getReportTypePanel".equals(ajaxMethod)) {
            // The popup report wrapper is built from the report header in the form's report list
            // plus that report's bookmarks. The decision-type JSP reads it through the form's
            // popupRwb.
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            SlideObject slide = mif.getSso().getSlideById(slideId);
            Integer reportId = slide.getContentId();
            mif.setDisplayReportId(reportId);
            ReportHeaderBean rhb = mif.getReport(reportId);

            ReportWrapperBean rwb = new ReportWrapperBean();
            rwb.setReportHeader(rhb);

            errors = BookmarkProcess.loadReportBookmarks(null, rwb, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());

            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            mif.setPopupRwb(rwb);
            SlideComponentObject sco = mif.getSso().getSlideById(slideId).getSlideComponentObject("REPORT");
            SlidePropertyBean spb = sco.getComponentProperty("REPORTTYPE");
            // The slide's REPORT component's REPORTTYPE property supplies the current type; "LIVE"
            // is used when that property is absent.
            String reportType = "LIVE";
            if (spb != null) {
                reportType = spb.getFormatValue();
            }
            String jsp = "/includes/reportDecisionType.jsp?reportType=" + reportType;
            return AjaxResult.createRedirect(jsp, false);

        } else if ("setReportType".equals(ajaxMethod)) {
            String reportType = request.getParameter("reportType");
            String typeId = request.getParameter("reportTypeId");
            // Stores the chosen report type and type id on the slide found by id, and replies with
            // an empty result.
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            StoryboardProcess process = new StoryboardProcess();
            errors = process.setReportType(reportType, typeId, mif.getSso().getSlideById(slideId));
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            return AjaxResult.emptyResult();
        } else if ("changeText".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            // The posted text is cleaned by the storyboard process and then made XML-safe before
            // it is stored.
            String text = UtilString.xmlSafeString(StoryboardProcess.cleanSlideText(request.getParameter("subSubAction")));
            SlideObject slide = mif.getSso().getSlideById(slideId);
            errors = process.updateSlideText(mif.getSso(), slide, text, null, sessionBean);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // The slide is reloaded from its updated definition, without a context reload, so its
            // report context is kept.
            slide.setSlideLoaded(false);
            errors = loadSlideComponents(slide, mif, sessionBean, request, session, false);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            result = "";
            ajaxMethodContent = "text/plain";
        } else if ("getSlideId".equals(ajaxMethod)) {
            //Used to get the id for associated content slides
            Integer slidePosition = Integer.parseInt(request.getParameter("subAction"));
            String associatedNumberString = request.getParameter("subSubAction");
            // -1 stands for "not an associated slide". It is kept when subSubAction is missing or
            // the literal "undefined", and the slide is then taken by position.
            Integer associatedNumber = -1;
            if (associatedNumberString != null && !"undefined".equals(associatedNumberString)) {
                associatedNumber = Integer.parseInt(request.getParameter("subSubAction"));
            }
            SlideObject slide = null;
            if (associatedNumber != -1) {
                slide = mif.getSso().getAssociatedContentSlide(slidePosition, associatedNumber);
            } else {
                slide = mif.getSso().getSlide(slidePosition);
            }
            result = slide.getSlideId().toString();
            ajaxMethodContent = "text/plain";
        } else if ("loadTemplates".equals(ajaxMethod)) {
            // Reloads the template list against the form's report list and shows the template
            // menu.
            StoryboardProcess process = new StoryboardProcess();
            errors = process.loadTemplates(mif.getSso(), mif.getReportList());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardTemplateMenu.jsp", false);
        } else if ("openSettingsPanel".equals(ajaxMethod)) {
            // The posted slideId is passed through as the panel JSP's slideId parameter.
            String slidePosition = request.getParameter("slideId");
            return AjaxResult.createRedirect("/includes/storyboard/storyboardSettingsPanel.jsp?slideId=" + slidePosition, false);
        } else if ("openGlobalSettingsPanel".equals(ajaxMethod)) {
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsPanel.jsp", false);
        } else if ("editGlobalFilters".equals(ajaxMethod)) {
            // The filter-link editor starts with no parent or target report selected. Every report
            // slide's content is loaded so the filter JSP can list each report's prompt filters.
            mif.getSso().setSlideFilterLinkReport(null);
            mif.getSso().setSlideFilterLinkToReport(null);
            for (SlideObject slide : mif.getSso().getSlides()) {
                if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())
                        || "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode()) || "TEMPLATE".equals(slide.getSlideBean().getSlideTypeCode())) {
                    SlideComponentObject reportSlide = slide.getSlideComponentObject("REPORT");
                    if (reportSlide != null && reportSlide.getContent() == null) {
                        errors = loadSlideComponents(slide, mif, sessionBean, request, session, false);
                        if (errors != null) {
                            throw new ActionErrorsException(errors);
                        }
                    }
                }
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("editRefreshData".equals(ajaxMethod)) {
            // Only content-type slides that are not yet loaded are loaded, with a context reload,
            // before the refresh-data panel is shown.
            for (SlideObject slide : mif.getSso().getSlides()) {
                if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())
                        || "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode()) || "TEMPLATE".equals(slide.getSlideBean().getSlideTypeCode())) {
                    if (!slide.isSlideLoaded()) {
                        errors = loadSlideComponents(slide, mif, sessionBean, request, session, true);
                        if (errors != null) {
                            throw new ActionErrorsException(errors);
                        }
                    }
                }
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsRefreshData.jsp", false);
        } else if ("regenerateSnapShots".equals(ajaxMethod)) {
            // Each checked entry has the form "reportId|originSlideId|destSlideId|snapshotId", and
            // each needs at least four fields. The success message is set even when no entries
            // were checked.
            if (mif.getChk() != null) {
                for (String data : mif.getChk()) {
                    logger.debug("Process Report/Instance: " + data);
                    Integer reportId = null;
                    Integer originSlideIdInteger = null;
                    Integer snapShotIdInteger = null;
                    Integer destSlideIdInteger = null;
                    String[] values = data.split("\\|");
                    reportId = Integer.parseInt(values[0]);
                    originSlideIdInteger = Integer.parseInt(values[1]);
                    destSlideIdInteger = Integer.parseInt(values[2]);
                    snapShotIdInteger = Integer.parseInt(values[3]);
                    Integer newSnapShotId = null;
                    // A new snapshot is taken from the origin slide's report. When no id comes
                    // back, the destination slide is left untouched.
                    newSnapShotId = MIReportProcess.createSnapShot((DBAction) null, reportId, sessionBean, originSlideIdInteger);
                    if (newSnapShotId != null) {
                        SlideObject destSlide = mif.getSso().getSlideById(destSlideIdInteger);
                        SlideComponentObject sco = destSlide.getSlideComponentObject("REPORT");
                        StoryboardProcess process = new StoryboardProcess();
                        // The destination's REPORT component is pointed at the new snapshot id
                        // through its REPORTTYPEID property.
                        errors = process.updateSlideComponentProperty("REPORTTYPEID", newSnapShotId.toString(), destSlide, sco);
                        if (errors != null) {
                            throw new ActionErrorsException(errors);
                        }
                        ReportContext reportContext = (ReportContext) sco.getContent();
                        ReportWrapperBean rwb = reportContext.getReport();
                        errors = BookmarkProcess.loadReportBookmarks(null, rwb, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());
                        if (errors != null) {
                            throw new ActionErrorsException(errors);
                        }
                        // Bookmarks are reloaded first so that setupReportForBookmark can find the
                        // new snapshot among them.
                        errors = BookmarkProcess.setupReportForBookmark(null, rwb, newSnapShotId);
                        if (errors != null) {
                            throw new ActionErrorsException(errors);
                        }
                        // The component's content is replaced with a fresh session context in
                        // Report run mode, so the next render uses the snapshot setup.
                        sco.setContent(new ReportContextSessionImpl(rwb, sessionBean.getRemoteHost(), ReportRunner.RunMode.Report, sessionBean));
                    }
                }
            } else {
                logger.debug("No reports to process.");
            }
            mif.setAjaxMessage(UtilString.getResourceString("mi.text.refreshdata.success"));
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsRefreshData.jsp", false);
        } else if ("setEditingLinkReport".equals(ajaxMethod)) {
            // Selects the parent report whose filters are being linked and clears any previously
            // chosen target report.
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            mif.getSso().setSlideFilterLinkReport(mif.getSso().getReportWrapperBean(reportId));
            mif.getSso().setSlideFilterLinkToReport(null);
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("addVideoUrl".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            // subAction is the slide id and subSubAction the video address to store.
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            String videoUrl = request.getParameter("subSubAction");
            SlideObject slide = mif.getSso().getSlideById(slideId);
            errors = process.changeVideoUrl(mif.getSso(), slide, videoUrl);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            result = "";
            ajaxMethodContent = "text/plain";
        } else if ("addVideoPopup".equals(ajaxMethod)) {
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            return AjaxResult.createRedirect("/includes/storyboard/addVideoPopup.jsp?slideId=" + slideId, false);
        } else if ("duplicateSlide".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            // subSubAction gives the position for the copy. The copy's title is the original
            // title, a space, and the localised copy suffix.
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            Integer newSlidePosition = Integer.parseInt(request.getParameter("subSubAction"));
            SlideObject slide = mif.getSso().getSlideById(slideId);
            errors = process.duplicateSlide(mif.getSso(), slide, newSlidePosition,
                    sessionBean.getPersonSearchIpOrg(),
                    sessionBean.getPrsnBean().getIpPerson(),
                    null,
                    null,
                    null,
                    null,
                    false,
                    slide.getTitle() + " " + UtilString.getResourceString("mi.text.report.copy.suffix"), true, true);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // The duplicate is a new main slide, so the storyboard length grows by one.
            mif.getSso().incrementStoryboardLength();
            return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideSelect.jsp", false);
        } else if ("changeTheme".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            StoryboardObject sso = mif.getSso();
            Integer themeId = Integer.parseInt(request.getParameter("subAction"));
            StoryboardThemeBean newTheme = null;
            // The theme is looked up among the themes loaded into the form. When the id is not
            // among them, newTheme stays null, while the storyboard bean still takes the new id.
            for (StoryboardThemeBean themeBean : mif.getAvailableThemes()) {
                if (themeBean.getThemeId().equals(themeId)) {
                    newTheme = themeBean;
                    break;
                }
            }
            mif.getSso().getStoryboardBean().setThemeId(themeId);
            errors = process.changeTheme(sso, newTheme);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            // The colour-to-theme map is cleared so loadTheme rebuilds it for the new theme.
            mif.getSso().getSbtb().setColourToThemeMap(null);
            errors = process.loadTheme(mif.getSso(), mif.getAvailableThemes());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            ajaxMethodContent = "text/plain";
            result = "";
        } else if ("setupInitial".equals(ajaxMethod) || "createNewVersion".equals(ajaxMethod)) {
            // Loads the organisation's themes into the form. The first theme is the default for a
            // new storyboard, which requires at least one theme (an empty list throws
            // IndexOutOfBoundsException). A new version keeps the current theme instead.
            ArrayList<StoryboardThemeBean> themes = new ArrayList<StoryboardThemeBean>();
            errors = MIStoryboardThemeProcess.getThemesForOrg(null, mif.getIpOrg(), themes);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            mif.setAvailableThemes(themes);
            Integer defaultThemeId = themes.get(0).getThemeId();
            if ("createNewVersion".equals(ajaxMethod)) {
                defaultThemeId = mif.getSso().getSbtb().getThemeId();
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardNew.jsp?defaultThemeId=" + defaultThemeId + "&requestingAction=" + ajaxMethod, false);
        } else if ("saveInitial".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            StoryboardObject sso = mif.getSso();
            // The first slide is taken as the title slide: it gets the storyboard title, and its
            // SUBTITLE component receives the form's initial subtitle.
            String title = mif.getSso().getStoryboardBean().getTitle();
            String subtitle = mif.getInitialSlideSubTitle();
            SlideObject slide = sso.getSlide(1);
            slide.getSlideBean().setTitle(title);
            SlideComponentObject sco = slide.getSlideComponentObject("SUBTITLE");
            TextEntityBean teb = new TextEntityBean();
            // The subtitle is saved into a new TextEntityBean, which then becomes the component's
            // content.
            errors = process.saveSubtitle(null, slide, sco.getComponentId(), subtitle, teb, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            sco.setContent(teb);
            // The bean is marked for update so that saveStoryboard writes the storyboard record.
            mif.getSso().getStoryboardBean().setEBChangeStat(EntityBean.EBC_UPDATE);
            errors = process.saveStoryboard(mif.getSso(), false, false, null, sessionBean);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            //Confirm the theme change
            sso = mif.getSso();
            StoryboardThemeBean newTheme = null;
            for (StoryboardThemeBean themeBean : mif.getAvailableThemes()) {
                if (themeBean.getThemeId().equals(mif.getSso().getStoryboardBean().getThemeId())) {
                    newTheme = themeBean;
                    break;
                }
            }
            // The theme id already on the storyboard bean is confirmed by applying the matching
            // form theme, and then the colour map is rebuilt as in changeTheme.
            errors = process.changeTheme(sso, newTheme);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            mif.getSso().getSbtb().setColourToThemeMap(null);
            errors = process.loadTheme(mif.getSso(), mif.getAvailableThemes());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            ajaxMethodContent = "text/plain";
            // Replies with the XML-escaped storyboard title.
            result = UtilString.escapeText(mif.getSso().getStoryboardBean().getTitle(), "xml");
        } else if ("getSaveStoryboardPanel".equals(ajaxMethod)) {
            // Tags are loaded for the storyboard, and every unloaded report slide is loaded before
            // the save-as panel opens.
            StoryboardProcess.loadStoryboardTags(mif.getSso().getStoryboardId(), mif.getIpPrimaryOrg(), mif.getIpOrg());
            loadAllReportSlides(mif, sessionBean);
            return AjaxResult.createRedirect("/includes/storyboard/storyboardSaveAs.jsp", false);
        } else if ("setFilterLinked".equals(ajaxMethod)) {
            // Unlinking removes the filter as a parent and drops the reverse link of each of its
            // children. Linking registers it as a parent with an empty child list. Either way the
            // links are saved at once.
            Integer filterId = Integer.parseInt(request.getParameter("filterId"));
            Boolean enable = Boolean.valueOf(Boolean.parseBoolean(request.getParameter("linked")));
            if (!enable) {
                ArrayList<Integer> temp = mif.getSso().getParentToChildFilterLink().get(filterId);
                mif.getSso().getParentToChildFilterLink().remove(filterId);
                if (temp != null) {
                    for (Integer childId : temp) {
                        mif.getSso().getChildToParentFilterLink().remove(childId);
                    }
                }
            } else {
                // put replaces any child list already held for this parent id.
                mif.getSso().getParentToChildFilterLink().put(filterId, new ArrayList());
            }
            StoryboardProcess process = new StoryboardProcess();
            process.saveFilterLinks(mif.getSso(), null, true);
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("setLinkToReport".equals(ajaxMethod)) {
            // Compares the parent report chosen by setEditingLinkReport with the target report
            // named here, which must have been chosen first. Existing links between the two are
            // rebuilt as parent-id to child-id strings in currentRptLinks.
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            StoryboardObject sso = mif.getSso();
            ReportWrapperBean rwb1 = sso.getSlideFilterLinkReport();
            ReportWrapperBean rwb2 = sso.getReportWrapperBean(reportId);
            sso.setSlideFilterLinkToReport(rwb2);
            // Pending edits from an earlier target are discarded before the links for this pair
            // are collected.
            sso.getCurrentRptLinks().clear();
            sso.getRemovedLinks().clear();
            // A link is collected when a linked child filter is a prompt filter of the target and
            // its parent is one of the parent report's prompt filters.
            for (ReportFilterBean rfb : rwb1.getPromptFilters()) {
                for (Integer childId : sso.getChildToParentFilterLink().keySet()) {
                    if (rwb2.getPromptFilter(childId) != null) {
                        if (rfb.getFilterId().equals(sso.getChildToParentFilterLink().get(childId))) {
                            sso.getCurrentRptLinks().put(sso.getChildToParentFilterLink().get(childId) == null ? null : sso.getChildToParentFilterLink().get(childId).toString(), childId.toString());
                        }
                    }
                }
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("setFilterLink".equals(ajaxMethod)) {
            Integer parentId = Integer.parseInt(request.getParameter("filterId"));
            // "0" marks a parent that has been chosen for linking but has no child filter yet.
            mif.getSso().getCurrentRptLinks().put(parentId.toString(), "0");
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("clearFilterLink".equals(ajaxMethod)) {
            Integer parentId = Integer.parseInt(request.getParameter("filterId"));
            StoryboardObject sso = mif.getSso();
            // The child id currently linked, which may be null or "0", is queued for removal. The
            // parent entry stays in currentRptLinks with a null value.
            sso.getRemovedLinks().add(sso.getCurrentRptLinks().get(parentId.toString()));
            sso.getCurrentRptLinks().put(parentId.toString(), null);
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("updateFilterLink".equals(ajaxMethod)) {
            Integer parentId = Integer.parseInt(request.getParameter("filterId"));
            Integer childId = Integer.parseInt(request.getParameter("linkVal"));
            // Links the parent filter to the chosen child filter in the pending edits, replacing
            // any earlier choice.
            mif.getSso().getCurrentRptLinks().put(parentId.toString(), childId.toString());
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("saveFilterLinks".equals(ajaxMethod)) {
            StoryboardObject so = mif.getSso();
            // Queued removals are applied first. Entries that do not parse as integers, including
            // null, throw NumberFormatException and are skipped.
            for (String removeId : so.getRemovedLinks()) {
                try {
                    Integer childId = Integer.parseInt(removeId);
                    if (so.getChildToParentFilterLink().containsKey(childId)) {
                        Integer parentId = so.getChildToParentFilterLink().get(childId);
                        so.getChildToParentFilterLink().remove(childId);
                        ArrayList<Integer> tempList = so.getParentToChildFilterLink().get(parentId);
                        // childId is an Integer, so List.remove(Object) is chosen and the value is
                        // removed, not the element at that index.
                        tempList.remove(childId);
                    }
                } catch (java.lang.NumberFormatException e) {

                }
            }
            // Every pending link whose parent and child parse as integers is added to both maps,
            // and the child is appended to the parent's list only once. A null child value is
            // skipped by the catch, while the "0" placeholder parses to child id 0.
            for (String keyAsString : so.getCurrentRptLinks().keySet()) {
                try {
                    Integer parentId = Integer.parseInt(keyAsString);
                    Integer childId = Integer.parseInt(so.getCurrentRptLinks().get(keyAsString));
                    so.getChildToParentFilterLink().put(childId, parentId);
                    if (so.getParentToChildFilterLink().get(parentId) == null) {
                        so.getParentToChildFilterLink().put(parentId, new ArrayList());
                    }
                    if (!so.getParentToChildFilterLink().get(parentId).contains(childId)) {
                        so.getParentToChildFilterLink().get(parentId).add(childId);
                    }
                } catch (java.lang.NumberFormatException e) {

                }
            }
            StoryboardProcess process = new StoryboardProcess();
            process.saveFilterLinks(so, null, true);
            so.setSlideFilterLinkToReport(null);
            // Once links are saved, the target report is cleared and the first slide's
            // SAVEDGLOBALFILTER property is reset to a blank value.
            process.updateSlideProperties(so.getStoryboardBean().getVersionId(), so.getSlide(1), "SAVEDGLOBALFILTER= |");
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsFilter.jsp", false);
        } else if ("editGlobalAccess".equals(ajaxMethod)) {
            // Access edits are made on a temporary copy of the private access list. Only
            // saveShareUsers writes them back.
            mif.getTempAccessList().clear();
            for (PersonSearchBean psb : mif.getSso().getPrivateAccessList()) {
                mif.getTempAccessList().add(psb);
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsAccess.jsp", false);
        } else if ("getSlidePanel".equals(ajaxMethod)) {

            return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideSelect.jsp", false);
        } else if ("getStoryboardHistory".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            // Loads the storyboard's related storyboards for the history panel.
            errors = process.selectRelatedStoryboards(mif.getSso(), sessionBean);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardHistoryPanel.jsp", false);
        } else if ("updateSlide".equals(ajaxMethod)) { //Updates various slide properties/content - title, subtitle, type
            result = "";
            ajaxMethodContent = "text/plain";
            // subAction has the form
            // "slideId|reportDataType|sectionTheme|slideTag|imageDisplay[|quote|showTitle|showSubtitle]",
            // and subSubAction has the form "title[|subtitle]". Because split drops trailing empty
            // fields, the caller must send a non-empty fifth field for index 4 to exist.
            String[] fullParameters = request.getParameter("subAction").split("\\|");
            String[] titleParameters = request.getParameter("subSubAction").split("\\|");
            Integer slideId = Integer.parseInt(fullParameters[0]);
            String title = titleParameters[0];
            String subtitle = null;
            if (titleParameters.length > 1) {
                subtitle = titleParameters[1];
            }
            String reportDataType = fullParameters[1].trim();
            String sectionTheme = fullParameters[2].trim();
            String slideTag = fullParameters[3].trim();
            String imageDisplay = fullParameters[4].trim();
            String quoteText = "";
            if (fullParameters.length > 5) {
                quoteText = fullParameters[5].trim();
            }
            String showTitle = "false";
            String showSubtitle = "false";
            // The display flags are read only when both are present (more than seven fields);
            // otherwise both stay "false".
            if (fullParameters.length > 7) {
                showTitle = fullParameters[6].trim();
                showSubtitle = fullParameters[7].trim();
            }
            SlideObject slide = mif.getSso().getSlideById(slideId);
            StoryboardProcess process = new StoryboardProcess();
            // Title and subtitle are always written. Each following field is applied only when it
            // is non-blank, so a blank field leaves that part of the slide unchanged.
            process.updateSlide(slide, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg(), title, subtitle);

            if (!UtilString.isNullOrEmpty(sectionTheme)) { //Change the section theme
                errors = process.changeThemeSection(mif.getSso(), slide.getSlideBean().getSlideOrder(), sectionTheme);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }
            // A title page's title is also the storyboard title. It is written to the storyboard
            // record, and the title becomes the reply so the page header can update.
            if ("TITLEPAGE".equals(slide.getSlideBean().getSlideTypeCode())) {
                //Update the db representation as well
                mif.getSso().getStoryboardBean().setTitle(title);
                StoryboardBean sb = mif.getSso().getStoryboardBean();
                sb.setTitle(title);
                StoryboardProcess.updateStoryboardMetadata(sessionBean, sb, null, false);
                result = title;
            }
            if (!UtilString.isNullOrEmpty(reportDataType)) { //Change the report data type
                errors = process.updateSlideComponentProperty("REPORTDATATYPE", reportDataType, slide, slide.getSlideComponentObject("REPORT"));
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
                errors = loadSlideComponents(slide, mif, sessionBean, request, session, true);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }
            // The slide tag selects which content components (text and/or image) the slide keeps.
            if (!UtilString.isNullOrEmpty(slideTag)) { //updates the content components (text and/or image) of a content slide
                process.changeSlideComponents(slide.getStoryboardId(), slide, slideTag);
            }
            if (!UtilString.isNullOrEmpty(imageDisplay)) {
                errors = process.updateSlideComponentProperty("IMAGEDISPLAY", imageDisplay, slide, slide.getSlideComponentObject("IMAGE"));
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
                errors = loadSlideComponents(slide, mif, sessionBean, request, session, true);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }
            if ("IMAGE".equals(slide.getSlideBean().getSlideTypeCode()) || "CONTENT".equals(slide.getSlideBean().getSlideTypeCode())) {
                // For IMAGE and CONTENT slides both flags are written together, for example
                // "DISPLAYTITLE=true|DISPLAYSUBTITLE=false".
                String propertyString = "DISPLAYTITLE=" + showTitle + "|" + "DISPLAYSUBTITLE" + "=" + showSubtitle;
                errors = process.updateSlideProperties(mif.getSso().getStoryboardBean().getVersionId(), slide, propertyString);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }
            // quoteText starts as an empty string, so this runs on every update, with "" when no
            // sixth field was sent.
            if (quoteText != null) {
                process.updateAttributeToQuote(slide, quoteText, sessionBean);
            }
        } else if ("getFilterPanelType".equals(ajaxMethod)) { //Determines which filter panel type the slide uses
            // The slide is resolved by position first, then by id. Only a non-report TITLEPAGE
            // slide at order 1 uses the "TITLE" panel; every other slide uses "REPORT". The reply
            // is plain text.
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            SlideObject slide = mif.getSso().getSlide(slideId);
            ajaxMethodContent = "text/html";
            if (slide == null) {
                slide = mif.getSso().getSlideById(slideId);
            }
            if (slide.isReportSlide()) {
                result = "REPORT";
            } else if ("TITLEPAGE".equals(slide.getSlideBean().getSlideTypeCode()) && Integer.valueOf(1).equals(slide.getSlideBean().getSlideOrder())) {
                result = "TITLE";
            } else {
                result = "REPORT";
            }
            ajaxMethodContent = "text/plain";
        } else if ("addPersonAccess".equals(ajaxMethod)) {
            // The person is taken from the form's last search results. They are added when no
            // entry with the same person id and subject type is in the temporary list yet.
            Integer ipPerson = Integer.parseInt(request.getParameter("personId"));
            String subjectType = request.getParameter("type");
            for (PersonSearchBean psb : mif.getSearchBoxResults()) {
                if (ipPerson.equals(psb.getIpPerson())) {
                    boolean personFound = false;
                    for (PersonSearchBean psb2 : mif.getTempAccessList()) {
                        if (psb2.getIpPerson().equals(psb.getIpPerson()) && psb2.getSubjectType().equals(psb.getSubjectType())) {
                            personFound = true;
                            break;
                        }
                    }
                    if (!personFound) {
                        // New entries get UPDATE access on organisation-owned storyboards and READ
                        // access otherwise.
                        if ("ORGANISATION".equals(mif.getSso().getStoryboardBean().getOwnerTypeCode())) {
                            psb.setAccessLevel("UPDATE");
                        } else {
                            psb.setAccessLevel("READ");
                        }
                        mif.getTempAccessList().add(psb);
                        break;
                    } else if ("ORGANISATION".equals(mif.getSso().getStoryboardBean().getOwnerTypeCode())) {
                        // On an organisation-owned storyboard, re-adding someone already listed
                        // raises their first entry with that person id from READ to UPDATE; other
                        // levels are left alone.
                        for (PersonSearchBean psb2 : mif.getTempAccessList()) {
                            if (psb2.getIpPerson().equals(psb.getIpPerson())) {
                                if ("READ".equals(psb2.getAccessLevel())) { //If it's upgrading them
                                    psb2.setAccessLevel("UPDATE");
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsAccess.jsp", false);
        } else if ("changeUserPermission".equals(ajaxMethod)) { //Change the permissions of a user
            // The target is the entry with the same person id and subject type. Edits are refused
            // when the list has one entry, or when the target is the only entry marked DELETE. For
            // example, in [A READ, B DELETE], B cannot be edited, while A can.
            Integer ipPerson = Integer.parseInt(request.getParameter("personId"));
            String subjectType = request.getParameter("type");
            String permission = request.getParameter("permission");
            if (mif.getTempAccessList().size() > 1) { //Don't allow the last person to be edited
                PersonSearchBean psb = null;
                boolean lastOneDeleted = false;
                int numDeletes = 0;
                for (PersonSearchBean psb2 : mif.getTempAccessList()) { //Find the person to edit
                    boolean isDelete = false;
                    if ("DELETE".equals(psb2.getAccessLevel())) {
                        numDeletes++;
                        isDelete = true;
                    }
                    if (ipPerson.equals(psb2.getIpPerson()) && subjectType.equals(psb2.getSubjectType())) {
                        psb = psb2;
                        lastOneDeleted = isDelete;
                    }
                }
                if (numDeletes == 1 && lastOneDeleted) { //If the last one is already deleted, don't allow it to be edited
                    mif.setAjaxMessage(UtilString.getResourceString("mi.text.storyboard.global.delete.oneuser"));
                } else {
                    psb.setAccessLevel(permission);
                }
            } else {
                mif.setAjaxMessage(UtilString.getResourceString("mi.text.storyboard.global.delete.oneuser"));
            }
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsAccess.jsp", false);
        } else if ("removeShareUser".equals(ajaxMethod)) {
            // Removal needs more than one entry. It is refused when the target is the only entry
            // marked DELETE; otherwise the matching entry is dropped from the temporary list.
            Integer ipPerson = Integer.parseInt(request.getParameter("personId"));
            String subjectType = request.getParameter("type");
            PersonSearchBean psb = null;
            int numDeletes = 0;
            boolean lastOneDeleted = false;
            if (mif.getTempAccessList().size() > 1) { //Don't allow the last person to be deleted
                for (PersonSearchBean psb2 : mif.getTempAccessList()) { //Find the person to edit
                    // The continue keeps a deleted target from being counted twice.
                    if (ipPerson.equals(psb2.getIpPerson()) && subjectType.equals(psb2.getSubjectType())) {
                        psb = psb2;
                        if ("DELETE".equals(psb2.getAccessLevel())) {
                            numDeletes++;
                            lastOneDeleted = true;
                            continue;
                        }
                    }
                    if ("DELETE".equals(psb2.getAccessLevel())) {
                        numDeletes++;
                    }
                }
                if (numDeletes == 1 && lastOneDeleted) {
                    mif.setAjaxMessage(UtilString.getResourceString("mi.text.storyboard.global.delete.oneuser"));
                } else {
                    if (psb != null) {
                        mif.getTempAccessList().remove(psb);
                    }
                }
            } else {
                mif.setAjaxMessage(UtilString.getResourceString("mi.text.storyboard.global.delete.oneuser"));
            }

            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsAccess.jsp", false);
        } else if ("saveShareUsers".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            // The saved list is reconciled with the temporary list and then reloaded from the
            // database.
            errors = process.savePrivateAccessList(mif.getSso().getPrivateAccessList(), mif.getTempAccessList(), mif.getSso());
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            process.loadPrivateAccessList(null, mif.getSso()); //Reload the private access list
            // The owner follows the privacy setting chosen by togglePrivacy: the current
            // organisation for organisation ownership, otherwise the author.
            if ("ORGANISATION".equals(mif.getSso().getStoryboardBean().getOwnerTypeCode())) {
                mif.getSso().getStoryboardBean().setIpOwner(sessionBean.getPersonSearchIpOrg());
            } else {
                mif.getSso().getStoryboardBean().setIpOwner(mif.getSso().getStoryboardBean().getIpAuthor());
            }
            errors = process.saveStoryboard(mif.getSso(), false, false, null, sessionBean);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            mif.setAjaxMessage(UtilString.getResourceString("mi.text.storyboard.global.save"));
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsAccess.jsp", false);
        } else if ("togglePrivacy".equals(ajaxMethod)) {
            // Only the storyboard bean changes here. The new owner type is used when
            // saveShareUsers runs.
            String privacyLevel = request.getParameter("level");
            mif.getSso().getStoryboardBean().setOwnerTypeCode(privacyLevel);
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsAccess.jsp", false);
        } else if ("getThemePanel".equals(ajaxMethod)) {
            // "forceTheme" in subAction adds forceTheme=true to the popup JSP's query.
            String flag = request.getParameter("subAction");
            String output = "";
            if ("forceTheme".equals(flag)) {
                output = "?forceTheme=true";
            }
            return AjaxResult.createRedirect("/includes/storyboard/changeThemePopup.jsp" + output, false);
        } else if ("getSettingsPanel".equals(ajaxMethod)) {
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsSettings.jsp", false);
        } else if ("saveSettingsGlobal".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            StoryboardBean sb = mif.getSso().getStoryboardBean();
            // subAction has the form "title[|description]"; a missing description becomes "". A
            // blank subSubAction clears the thumbnail image id.
            String[] subActionData = request.getParameter("subAction").split("\\|");
            String title = subActionData[0];
            String description = "";
            if (subActionData.length > 1) {
                description = subActionData[1];
            }
            String thumbnailImageIdString = request.getParameter("subSubAction");
            Integer thumbnailImageId = null;
            if (thumbnailImageIdString != null && !thumbnailImageIdString.equals("")) {
                thumbnailImageId = Integer.parseInt(thumbnailImageIdString);
                sb.setThumbnailImageId(thumbnailImageId);
            } else {
                sb.setThumbnailImageId(null);
            }
            sb.setTitle(title);
            sb.setDescription(description);
            StoryboardProcess.updateStoryboardMetadata(sessionBean, mif.getSso().getStoryboardBean(), null, false);
            // Only the first TITLEPAGE slide found takes the new title, matching the rule that a
            // storyboard holds at most one title page.
            for (SlideObject slide : mif.getSso().getSlides()) {
                if ("TITLEPAGE".equals(slide.getSlideBean().getSlideTypeCode())) {
                    errors = process.updateSlide(slide, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg(), title, null);
                    if (errors != null) {
                        throw new ActionErrorsException(errors);
                    }
                    break;
                }
            }

            mif.setAjaxMessage(UtilString.getResourceString("mi.text.storyboard.global.save"));
            return AjaxResult.createRedirect("/includes/storyboard/storyboardGlobalSettingsSettings.jsp", false);
        } else if ("loadSlideCreateJsp".equals(ajaxMethod)) {
            return AjaxResult.createRedirect("/includes/storyboard/storyboardSlideCreate.jsp?contentOnly=false", false);
        } else if ("getStoryboardTitle".equals(ajaxMethod)) {
            ajaxMethodContent = "text/plain";
            // The title is made HTML-safe for plain-text display.
            result = UtilString.makeHtmlSafe(mif.getSso().getStoryboardBean().getTitle());
        } else if ("checkAssociatedContent".equals(ajaxMethod)) {
            Integer slideId = Integer.parseInt(request.getParameter("subAction"));
            List<SlideObject> associatedSlides = mif.getSso().getAssociatedContentSlides(slideId);
            // Replies "none" for a slide with no associated slides; otherwise the ids each
            // followed by "|", for example "41|42|".
            if (associatedSlides.isEmpty()) {
                ajaxMethodContent = "text/plain";
                result = "none";
            } else {
                StringBuilder output = new StringBuilder();
                for (SlideObject associated : associatedSlides) {
                    output.append(associated.getSlideId());
                    output.append("|");
                }
                ajaxMethodContent = "text/plain";
                result = output.toString();
            }
        } else if ("checkReportBookmarks".equals(ajaxMethod)) {
            // The report is loaded fresh, not taken from the storyboard, and its bookmarks are
            // read for the form's person and organisation.
            Integer reportId = Integer.valueOf(request.getParameter("subAction"));
            ReportWrapperBean rwb = new ReportWrapperBean();
            errors = MIReportProcess.loadReport(null, reportId, rwb);

            if (errors != null) {
                throw new ActionErrorsException(errors);
            }

            errors = BookmarkProcess.loadReportBookmarks(null, rwb, mif.getIpPerson(), mif.getIpOrg());

            if (errors != null) {
                throw new ActionErrorsException(errors);
            }

            // The type-decision popup, preset to LIVE, is offered only when the report has
            // bookmarks or snapshots; otherwise the reply is empty text.
            if (rwb.getBookmarks().size() > 0 || rwb.getSnapshots().size() > 0) {
                mif.setPopupRwb(rwb);
                return AjaxResult.createRedirect("/includes/reportDecisionType.jsp?reportType=LIVE", false);
            } else {
                result = "";
                ajaxMethodContent = "text/plain";
            }
        } else if ("changeSlideComponent".equals(ajaxMethod)) {
            // Nothing to do for this action
        } else if ("openImageCropPopup".equals(ajaxMethod)) {
            // subAction has the form
            // "viewHeight|viewWidth|imageId|imageHeight|imageWidth|slideId"; all six fields are
            // passed on to the crop JSP.
            String[] subActionData = request.getParameter("subAction").split("\\|");
            StringBuilder params = new StringBuilder();
            params.append("?viewHeight=" + subActionData[0]);
            params.append("&viewWidth=" + subActionData[1]);
            params.append("&imageId=" + subActionData[2]);
            params.append("&imageHeight=" + subActionData[3]);
            params.append("&imageWidth=" + subActionData[4]);
            params.append("&slideId=" + subActionData[5]);
            return AjaxResult.createRedirect("/includes/storyboard/StoryboardImageSettings.jsp" + params.toString(), false);
        } else if ("updateComponentProperty".equals(ajaxMethod)) {
            // With an IMAGE component, the property is set on that component. Without one, it is
            // written as a slide property with no version id. The slide is reloaded either way,
            // and the empty reply keeps the default text/xml type.
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            String property = request.getParameter("property");
            String newValue = request.getParameter("newValue");
            StoryboardProcess process = new StoryboardProcess();
            SlideObject slide = mif.getSso().getSlideById(slideId);
            SlideComponentObject sco = slide.getSlideComponentObject("IMAGE");
            if (sco == null) {
                process.updateSlideProperties(null, slide, property + "=" + newValue);
            } else {
                errors = process.updateSlideComponentProperty(property, newValue, slide, sco);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }
            errors = loadSlideComponents(slide, mif, sessionBean, request, session, true);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            result = "";
        } else if ("saveGlobalFilters".equals(ajaxMethod)) {
            // The posted values are stored on the first slide as SAVEDGLOBALFILTER. A missing
            // parameter concatenates as "null".
            String filterData = HttpUtils.getParameter(request, "filterValues", null);
            StoryboardProcess process = new StoryboardProcess();
            SlideObject slide = mif.getSso().getSlide(1);
            process.updateSlideProperties(mif.getSso().getStoryboardBean().getVersionId(), slide, "SAVEDGLOBALFILTER=" + filterData + "|");
            result = "";
        } else if ("deleteSavedGlobalFilters".equals(ajaxMethod)) {
            StoryboardProcess process = new StoryboardProcess();
            SlideObject slide = mif.getSso().getSlide(1);
            // Marks the saved global filters deleted. result stays null, so the fallback at the
            // end logs an error and sends an empty reply.
            process.updateSlideProperties(mif.getSso().getStoryboardBean().getVersionId(), slide, "SAVEDGLOBALFILTER=DELETE");
        } else if ("exportPdfPopup".equals(ajaxMethod)) {
            return AjaxResult.createRedirect("/includes/storyboard/storyboardExportPdf.jsp", false);
        } else if ("getPromptListOptionsInfo".equals(ajaxMethod)) {
            return createPromptListCommunicator(request, mif, sessionBean).reply();
        } else if ("deleteStoryboardConfirm".equals(ajaxMethod)) {
            // The warning JSP gets the storyboard id, delete mode, content type and the script
            // call to run on confirmation.
            StringBuffer paramBuffer = new StringBuffer();
            paramBuffer.append("?entityId=");
            paramBuffer.append(mif.getSso().getStoryboardId());
            paramBuffer.append("&mode=delete");
            paramBuffer.append("&contentType=storyboard");
            paramBuffer.append("&jsCall=on_submit('deleteStoryboard')");
            return AjaxResult.createRedirect("/includes/MIStoryboardEditWarning.jsp" + paramBuffer.toString(), false);
        } else if ("requireFilters".equals(ajaxMethod)) {
            Integer slideId = Integer.parseInt(request.getParameter("slideId"));
            // Replies "true" or "false" as text/html for the slide with the given id.
            result = StoryboardProcess.slideRequiresFilters(mif.getSso().getSlideById(slideId)) ? "true" : "false";
            ajaxMethodContent = "text/html";
        } else if ("loadReportForSlide".equals(ajaxMethod)) {
            // Loads the slide's content on first use. For CONTENT slides its associated slides are
            // loaded too, and any errors are thrown.
            Integer slideId = Integer.valueOf(request.getParameter("slideId"));
            String contextType = request.getParameter("template");
            StoryboardObject so = mif.getSso();
            SlideObject slide = so.getSlideById(slideId);
            if (!slide.isSlideLoaded()) {
                List<SlideObject> associatedSlides = null;
                if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())) {
                    associatedSlides = so.getAssociatedContentSlides(slide.getSlideId());
                }
                throwErrors(new StoryboardProcess().loadSlideContent(slide, associatedSlides, sessionBean));
            }
            // An optional "template" parameter overrides the template the slide renders with.
            if (contextType != null) {
                slide.setOverrideTemplate(contextType);
            }
            SlideComponentObject sco = slide.getSlideComponentObject("REPORT");
            JSONObject obj = new JSONObject();
            // reportId and reportKey are added only when the slide has a REPORT component and the
            // user passes the access check. Otherwise the JSON is an empty object.
            if (sco != null && UserReportAccessCheckProcess.checkReportAccess(null, sco.getSlideComponentBean().getComponentId(),
                    sessionBean.getOrgBean().getIpOrg(),
                    sessionBean.getPersonSearchIpOrg(),
                    sessionBean.getPrsnBean().getIpPerson())) {
                obj.put("reportId", sco.getSlideComponentBean().getComponentId());
                // The key is "slideId-componentId", for example "12-345", which parseReportKey
                // reads as a two-part slide key for the report-output hooks.
                String reportKey = slideId + "-" + sco.getSlideComponentBean().getComponentId();
                obj.put("reportKey", reportKey);
            }
            return AjaxResult.createJSONResult(obj);

        } else if ("suggestionSearch".equals(ajaxMethod)) {
            // The form's working report, filter and display report id are pointed at the
            // storyboard's copy of the report before the suggestions are built from them.
            Integer displayReportId = Integer.parseInt(request.getParameter("reportId"));
            Integer filterId = Integer.parseInt(request.getParameter("filterId"));
            ReportWrapperBean rwb = mif.getSso().getReportWrapperBean(displayReportId);
            mif.setRwb(rwb);
            mif.setFilter(rwb.getFilterBean(filterId));
            mif.setDisplayReportId(displayReportId);
            return ReportFilterSuggestionListBuilder.buildSuggestionsResult(request, mif, sessionBean);
        }
        // Reached by branches that set no result, such as changeSlideComponent and
        // deleteSavedGlobalFilters; they get an empty reply after the error is logged.
        if (result == null) {
            result = "";
            logger.error("No result specified in MIStoryboardAjaxAction");
        }
        return AjaxResult.createResult(result, ajaxMethodContent);
    }

    /**
     * Loads the content of every report slide not yet loaded, without associated slides; used
     * before the save-as panel opens.
     */
    private void loadAllReportSlides(MIForm mif, SessionBean sessionBean) {
        StoryboardProcess process = new StoryboardProcess();
        for (SlideObject slide : mif.getSso().getSlides()) {
            if (slide.isSlideLoaded()) {
                continue;
            }
            if (slide.isReportSlide()) {
                process.loadSlideContent(slide, null, sessionBean);
            }
        }
    }

    /**
     * Applies filter values posted as JSON in "json" to the slide given by "slideId" (position
     * first, then id). A report slide updates only its own report, and clears that report's result
     * set and data set when clearReportData is true. A first slide that is not a report slide sets
     * storyboard-wide filter values, which rerunReport later copies into each report.
     */
    @SuppressWarnings("unchecked")
    private void applyFilterModelToStoryboard(HttpServletRequest request, MIForm mif, SessionBean sessionBean, boolean clearReportData)
            throws UnsupportedEncodingException {
        Integer slideId = Integer.parseInt(request.getParameter("slideId"));
        StoryboardObject so = mif.getSso();
        SlideObject slide = so.getSlide(slideId);
        if (slide == null) {
            slide = so.getSlideById(slideId);
        }
        FilterOutputListModel outputModel = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
        if (slide.isReportSlide()) {
            ReportWrapperBean reportWrapper = so.getReportWrapperBean(slide.getContentId(), slide.getSlideId());
            MIReportProcess.applyReportFiltersFromModel(reportWrapper, outputModel);
            if (clearReportData) {
                reportWrapper.setResultSet(null);
                reportWrapper.setDataSet(null);
            }
        } else if (slide.getSlideOrder() == 1) {
            // Each filter's settings map holds "valueOne" (the converted list for list filters) or
            // "valueOne" and "valueTwo". The same map is stored under the parent id and under each
            // linked child id. Every filter id in the model needs an entry in
            // parentToChildFilterLink, because its child list is iterated directly.
            if (outputModel != null && outputModel.getFilterModels() != null) {
                Map<Integer, Object> valuesMap = new HashMap<Integer, Object>();
                for (FilterOutputModel output : outputModel.getFilterModels()) {
                    ArrayList<Integer> childLinks = so.getParentToChildFilterLink().get(output.getFilterId());
                    Map<String, Object> filterSettings = new HashMap<String, Object>();
                    if (output.isList()) {
                        filterSettings.put("valueOne", ReportFilterProcess.convertFilterListElements(output.getValueList()));
                    } else {
                        filterSettings.put("valueOne", output.getValueOne());
                        filterSettings.put("valueTwo", output.getValueTwo());
                    }
                    ArrayList<Integer> children = so.getParentToChildFilterLink().get(output.getFilterId());
                    valuesMap.put(output.getFilterId(), filterSettings);
                    for (Integer childId : children) {
                        valuesMap.put(childId, filterSettings);
                    }
                }
                // The new map replaces any values not yet consumed by rerunReport. Every report's
                // cached data is cleared regardless of clearReportData, so each report runs again
                // with the global values.
                so.setGlobalFilterValues(valuesMap);
                for (ReportWrapperBean rwb : so.getReports()) {
                    rwb.setResultSet(null);
                    rwb.setDataSet(null);
                }
            }
        }
    }

    /**
     * Loads a slide's content if needed, then renders the HTML of each component. It returns the
     * first ActionErrors met, or null when all succeed. reloadContext is passed to
     * loadContentHtml; callers pass false when the existing report context must be kept, as after
     * a text change.
     */
    private ActionErrors loadSlideComponents(SlideObject slide, MIForm mif, SessionBean sessionBean, HttpServletRequest request, HttpSession session, boolean reloadContext) throws ActionErrorsException {
        StoryboardProcess process = new StoryboardProcess();
        ActionErrors tempErrors = null;
        // Only CONTENT slides pass their associated slides to loadSlideContent; other types pass
        // null.
        if (!slide.isSlideLoaded()) {
            List<SlideObject> associatedSlides = null;
            if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())) {
                associatedSlides = mif.getSso().getAssociatedContentSlides(slide.getSlideId());
            }
            tempErrors = process.loadSlideContent(slide, associatedSlides, sessionBean);
            if (tempErrors != null) {
                return tempErrors;
            }
        }
        // Components of a template slide are taken from its parent slide object.
        if (slide.isTemplate()) { //We're loading the parent component information
            slide = slide.getParentSlideObject();
        }
        int height = 0;
        int width = 0;
        for (SlideComponentObject sco : slide.getSlideComponentsAsList()) { //For each component of the slide
            // Only content-type slides get a computed height and width per component; other slide
            // types render with 0 for both.
            if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode()) || "TEMPLATE".equals(slide.getSlideBean().getSlideTypeCode()) || "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode())) {
                int[] heightWidth = slide.getHeightWidth(sco, mif.getSso());
                height = heightWidth[0];
                width = heightWidth[1];
            }
            tempErrors = process.loadContentHtml(mif.getSso(), sco, sessionBean,
                    request.isRequestedSessionIdFromCookie(),
                    session.getId(), height, width, slide, true, reloadContext, true, null, false, false);
            if (tempErrors != null) {
                return tempErrors;
            }
        }

        return tempErrors;
    }

    /**
     * Builds the filter model for the request's report and "filterId", applies the method call
     * described by the "json" parameter to it, and replies with the updated model as JSON.
     */
    private AjaxResult invokeFilterViewMethod(HttpServletRequest request) throws Exception {
        ReportFilterModel filterModel = createFilterModel(request);
        String json = HttpUtils.getParameter(request, "json", null);
        JSONObject json0 = new JSONObject(json);
        ViewModelUtils.invokeMethod(json0, filterModel);
        return AjaxResult.createJSONResult(filterModel);
    }

    private ReportFilterModel createFilterModel(HttpServletRequest request)
            throws ActionErrorsException, Exception {
        return ReportFilterModelFactory.createFilterModelInstance(
                createFilterDataSource(request), HttpUtils.tryParseInteger(request, "filterId")
        );
    }

    /**
     * The data source combines the request's form, the session's SessionData and the report of the
     * context that HttpUtils finds or creates for the requested report id.
     */
    private ReportFilterDataSource createFilterDataSource(HttpServletRequest request) throws ActionErrorsException {
        HttpSession session = request.getSession();
        ReportContext context = HttpUtils.getCreateReportContext(request, HttpUtils.getRequestedReportId(request));
        return new ReportFilterDataSourceImp(
                HttpUtils.getForm(request),
                (SessionBean) session.getAttribute("SessionData"),
                context.getReport()
        );
    }

    /**
     * Reports that logon is checked for this action.
     */
    protected boolean checkLogon() {
        return true;
    }

    /**
     * Function code that this action gives for the logon check.
     */
    protected String checkLogonFunction() {
        return "STORYBOARD";
    }

    /**
     * If the communicator cannot be built, a warning is logged and an empty communicator answers
     * instead, so the request still gets a reply.
     */
    private JavascriptModuleCommunicator createPromptListCommunicator(HttpServletRequest request, MIForm mif, SessionBean sessionBean) {
        StoryboardGlobalFilterDataSourceImp dataSource = createGlobalFilterDataSource(mif, sessionBean);
        try {
            return new PromptListCommunicator(request, dataSource);
        } catch (Exception e) {
            logger.warn("Failed to create prompt list communicator.", e);
            return new EmptyJavascriptModuleCommunicator();
        }
    }

    /**
     * The data source reads global filter state from the form's storyboard.
     */
    private StoryboardGlobalFilterDataSourceImp createGlobalFilterDataSource(MIForm form, SessionBean sessionBean) {
        return new StoryboardGlobalFilterDataSourceImp(form, sessionBean, form.getSso());
    }

    /**
     * Before the inherited rerun, copies pending global filter values into the report's prompt
     * filters and applies the omit rule to each filter. A null report skips straight to the
     * inherited rerun.
     */
    @Override
    protected void rerunReport(HttpSession session, ReportContext reportContext,
            QueueListener listener, boolean newVersion, RenderOptions options) throws ActionErrorsException {
        ReportWrapperBean report = reportContext.getReport();
        if (report != null) {
            StoryboardObject so = ((MIForm) session.getAttribute("MIForm")).getSso();
            for (ReportFilterBean filter : report.getPromptFilters()) {
                // Values come from the map written by applyFilterModelToStoryboard, keyed by
                // filter id, so both the parent and the linked children find their settings.
                Map<String, Object> filterSettings = (Map<String, Object>) so.getGlobalFilterValues().get(filter.getFilterId());
                if (filterSettings != null) {
                    try {
                        // Absent values become "". Both values are URL-encoded as UTF-8, which
                        // every Java platform supports, so the catch below is not reached in
                        // practice.
                        String valueOne = filterSettings.get("valueOne") == null ? "" : (String) filterSettings.get("valueOne");
                        String valueTwo = filterSettings.get("valueTwo") == null ? "" : (String) filterSettings.get("valueTwo");
                        ReportFilterProcess.setPromptValueData(filter, report.getFilterContext(), URLEncoder.encode(valueOne, "UTF-8"), URLEncoder.encode(valueTwo, "UTF-8"),
                                filter.getValueUnitCode(), false, null);
                        // The entry is removed once applied, so the global value is consumed by
                        // one rerun. Later reruns keep whatever the filter holds by then.
                        so.getGlobalFilterValues().remove(filter.getFilterId());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                // An empty first value turns the filter off only when the report allows omitting
                // it. A non-empty value always turns it back on.
                if (UtilString.isNullOrEmpty(filter.getValueDataOne())) { //Value omit logic
                    if (report.isAllowOmit(filter.getFilterId()) && !filter.isIgnore()) {
                        filter.setIgnore(true);
                    }
                } else {
                    filter.setIgnore(false);
                }
                // The filter is written back so the report holds the updated copy before the
                // inherited rerun.
                report.setPromptFilter(filter);
            }
        }

        super.rerunReport(session, reportContext, listener, newVersion, options);
    }

    /**
     * Cancels the queued work of every background listener on the storyboard, not only one
     * report's. Cancellation exceptions are ignored, and the form's background listener is cleared
     * after each attempt. The method then sets the listener map to null and returns null.
     */
    @Override
    protected QueueListener removeQueueItem(HttpSession session) {
        MIForm mif = (MIForm) session.getAttribute("MIForm");
        StoryboardObject so = mif.getSso();
        for (QueueListener backgroundListener : so.getListenerMap().values()) {
            if (backgroundListener != null) {
                try {
                    // The queue item is removed by the listener's queue item UUID, not by the UUID
                    // used as the map key.
                    ExecutionQueue.getInstance().removeQueueItem(backgroundListener.getQueueItemUuid());
                } catch (BackgroundCancellationException e) {
                    // Ignored
                } catch (CancellationException e) {
                    //Do nothing...
                } finally {
                    mif.setBackgroundListener(null);
                }
            }
        }
        // Done after the loop so the map is not changed while its values are being iterated.
        so.setListenerMap(null);
        return null;

    }

}
