/*
 * Serves the browse page's Ajax calls, choosing one branch from the "action" request parameter and
 * answering with JSON or a short text/html result. Most branches work on the content items cached
 * in the MIForm, a map keyed by "TYPE|id", which "fullSearch" reloads and the delete branch trims.
 * Edits and deletes first look the item up in that map, check the user's rights through the
 * SessionBean, then save through the process classes. saveContentDetails and deleteContentItem
 * split the work by content type, and parseContentItemModels turns the client's JSON arrays into
 * item models.
 */
package com.brinorix.mi.web.action;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.content.model.BrowseModel;
import com.brinorix.mi.content.model.BrowseModelImpl;
import com.brinorix.mi.content.model.BrowseSearchModel;
import com.brinorix.mi.content.model.BrowseSearchModelApplyImpl;
import com.brinorix.mi.content.model.SearchContentItemModel;
import com.brinorix.mi.content.model.SearchContentItemModelApplyImpl;
import com.brinorix.mi.content.model.SearchContentListImpl;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.EditContentDetailsModel;
import com.brinorix.mi.models.EditContentDetailsModelDashboardImpl;
import com.brinorix.mi.models.EditContentDetailsModelImpl;
import com.brinorix.mi.models.EditContentDetailsModelReportImpl;
import com.brinorix.mi.models.EditContentDetailsModelStoryboardImpl;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.i4DateTime;
import com.brinorix.web.action.AjaxAction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 *	Ajax Action that handles all the 'behind-the-scenes' processing when loading
 *	entries on the browse page.
 */
public class BrowseAjaxAction extends AjaxAction
{
	private static final String VERSION_ID = "$Id: MIBrowseAjaxAction.java,v 1.34 2014/12/02 00:49:28 devuser Exp $";
	private static final Logger LOGGER = Logger.getLogger(BrowseAjaxAction.class.getName());
	
	@Override
	protected boolean checkLogon() { return true; }
    
    @Override
    protected String 	checkLogonFunction() { return "MIREPORT"; }
	
	@Override
	protected AjaxResult runAction( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// The session bean is read without a null check, so every branch that uses it relies on
		// the "SessionData" attribute having been set for this logged-on session.
		SessionBean session = (SessionBean) request.getSession().getAttribute("SessionData");
		MIForm miForm = (MIForm) form;
		String action = request.getParameter("action");
		LOGGER.info("Requested action: " + action);

		if("load".equals(action))	// This is the 'initial' load
		{
			BrowseModel model = ContentProcess.loadBrowseModelFromForm(null, miForm, session);
			
			return AjaxResult.createJSONResult(model);
		} 
		else if("search".equals(action) || "fullSearch".equals(action))	// Search has been pressed
		{
			// A full search first rebuilds the form's cached content items, so the search below
			// filters fresh data instead of whatever the last load left in the form.
			if("fullSearch".equals(action))
			{
				miForm.setContentItems( ContentProcess.loadContentItems(null, miForm.getRecentReports(), session, null) );
			}
			BrowseSearchModel searchModel = BrowseSearchModelApplyImpl.fromJSON(request.getParameter("json"));
			// The search model is kept on the form as well as used here, so the form holds the
			// criteria of the last search.
			miForm.setBrowseSearchModel(searchModel);
			
			SearchContentListImpl searchedModel = new SearchContentListImpl(miForm.getContentItems(), searchModel, session, miForm.getBrowseAction());
			
			return AjaxResult.createJSONResult(searchedModel);
		}
		else if("loadScroll".equals(action))	// Scrolling
		{
			BrowseSearchModel searchModel = BrowseSearchModelApplyImpl.fromJSON(request.getParameter("json"));
			String fromIndexVal = request.getParameter("from");
			// When "from" is missing or not a number, the start index falls back to the size of
			// the cached item map. With 40 cached items a bad value means from = 40.
			Integer from = 0;
			try
			{
				from = Integer.parseInt(fromIndexVal);
			} catch(Exception e)	// NumberFormatException if from isn't a number
			{
				from = miForm.getContentItems().size();
			}
			
			SearchContentListImpl searchedModel = new SearchContentListImpl(miForm.getContentItems(), searchModel, session, from, miForm.getBrowseAction());
			
			return AjaxResult.createJSONResult(searchedModel);
		}
		else if("delete".equals(action)) // Bulk Delete
		{
			// Items are deleted one at a time, and deleteContentItem throws at the first failed
			// permission check. Items earlier in the list stay deleted, and later ones are not
			// attempted.
			List<SearchContentItemModel> models = parseContentItemModels(request.getParameter("deleteList"));
			
			for(SearchContentItemModel model : models)
			{
				deleteContentItem(model.getContentType() + "|" + model.getContentId(), miForm, session); 
			}
			
			return AjaxResult.createResult("success", "text/html");
		}
		else if("layoutChange".equals(action))
		{
			String layout = request.getParameter("layout");
			// The chosen list layout is stored in the user config map and only persists once
			// saveUserConfig succeeds. Any errors it returns are thrown back to the client.
			session.getUserConfigMap().put("REPORTLISTVIEW", layout);
			ActionErrors errors = MIUserProcess.saveUserConfig(session);
			if(errors != null)
			{
				throwErrors(errors);
			}
			return AjaxResult.createResult("success", "text/html");
		}
		else if("addFavourite".equals(action))
		{
			ContentProcess.addContentItemsToFavourites(null, parseContentItemModels(request.getParameter("model")), session);
			// Sets the reload flag so the dashboard is rebuilt the next time it is shown.
			miForm.setReloadDashboard(true);
				
			return AjaxResult.createResult("success", "text/html");
		}
		else if("removeFavourite".equals(action))
		{
			ContentProcess.removeContentFromFavourites(null, parseContentItemModels(request.getParameter("model")), session, miForm);
			
			return AjaxResult.createResult("success", "text/html");
		}
		else if("saveModel".equals(action))
		{
			BrowseModel model = BrowseModelImpl.fromJSON(request.getParameter("json"));
			// Both strings start as null, so an empty list layout saves null for both config keys.
			String cols = null;
			String colWidths = null;
			// Builds two pipe-joined strings in layout order. If the layout is ["name","date"] and
			// the widths are 200 and 100, cols becomes "name|date" and colWidths becomes
			// "name=200|date=100".
			for(String key: model.getListLayout())
			{
				if(cols == null)
				{
					cols = key;
				}
				else
				{
					cols += "|" + key;
				}
				
				Map colData = (Map) model.getAvailableColumns().get(key);
				// A column missing from availableColumns still goes into cols but gets no width
				// entry, so the two strings can differ in length.
				if(colData != null)
				{
					if(colWidths == null)
					{
						colWidths = key + "=" + (String) colData.get("width");
					}
					else
					{
						colWidths += "|" + key + "=" + (String) colData.get("width");
					}
				}
			}
			
			session.getUserConfigMap().put("REPORTLISTCOLS", cols);
			session.getUserConfigMap().put("REPORTLISTCOLWIDTHS", colWidths);
			ActionErrors errors = MIUserProcess.saveUserConfig(session);
			if(errors != null)
			{
				throwErrors(errors);
			}
			return AjaxResult.createResult("success", "text/html");
		}
		else if("refreshFolders".equals(action))
		{
			Map<String, Object> folders = new HashMap<String, Object>();
			folders.put("folders", MIAdminProcess.loadAllFolderDisplay(null, session));
			// The folder display is wrapped in an object under the key "folders" so the client
			// gets a named property rather than a bare value.
			JSONObject json = new JSONObject(folders);
			
			return AjaxResult.createJSONResult(json);
		}
		else if("loadEditDetails".equals(action))
		{
			String contentId = request.getParameter("contentId");
			ContentItem item = miForm.getContentItems().get(contentId);
			Object result = null;
			
			// Only reports, dashboards and storyboards have an edit-details model. Any other item
			// type, or an id not in the map, leaves result null and the client gets an empty JSON
			// object.
			if(item instanceof ReportItem)
			{
				result = new EditContentDetailsModelReportImpl((ReportItem)item, session);
			}
			else if(item instanceof DashboardItem)
			{
				result = new EditContentDetailsModelDashboardImpl((DashboardItem)item, session);
			} 
			else if(item instanceof StoryboardItem)
			{
				result = new EditContentDetailsModelStoryboardImpl((StoryboardItem)item, session);
			}
				
			return AjaxResult.createJSONResult(result == null ? new JSONObject() : new JSONObject(result));
		}
		else if("saveEditDetails".equals(action))
		{
			EditContentDetailsModel model = EditContentDetailsModelImpl.fromJSON(request.getParameter("json"));
			// Rebuilds the same "TYPE|id" key the form's item map uses, so the item edited is the
			// cached one the browse page is showing.
			String contentId = model.getContentType() + "|" + model.getContentId();
			ContentItem item = miForm.getContentItems().get(contentId);
			// The permission check uses the cached item. An id not in the map gives a null item,
			// and the call fails before anything is saved.
			if(!item.userCanEditMetadata())
			{
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.noaccess.edit"));
			}
			
			saveContentDetails(item, model, miForm.getIpOrg(), miForm.getIpPerson(), session);
			
			if("DASHBOARD".equals(model.getContentType()))
			{
				miForm.setReloadDashboard(true);
				// Clearing the cached report group and edit key, together with the reload flag,
				// makes the dashboard pages rebuild from the saved data.
				miForm.setRgb(null); // Forces a refresh
				miForm.setEditKey(null); // Forces a refresh
			}
			
			return AjaxResult.createResult("", "text/html");
		}
		else if("clearThumbnail".equals(action))
		{
			String contentId = request.getParameter("contentId");
			String contentType = request.getParameter("contentType");
			// contentId must be an integer string, or parseInt throws and the request fails
			// without clearing anything.
			String message = ContentProcess.clearContentThumnail(null, Integer.parseInt(contentId), contentType);
			
			return AjaxResult.createResult(message, "text/html");
		}
		else if("getEditConfirm".equals(action))
		{
			String json = request.getParameter("json");
			String editType = request.getParameter("editType");
			return AjaxResult.createJSONResult(ContentProcess.getEditConfirm(null, parseContentItemModels(json), editType, session));
		}
		else if("changeCategories".equals(action))
		{
			String json = request.getParameter("json");
			String categoryCode = request.getParameter("category");
			String subcategoryCode = request.getParameter("subCategory");
			List<SearchContentItemModel> models = parseContentItemModels(json);
			// Every selected item is checked before any category changes. One missing or read-only
			// item rejects the whole batch, so no item is changed partway.
			for(SearchContentItemModel model : models)
			{
				ContentItem item = miForm.getContentItems().get(model.getContentType() + "|" + model.getContentId());
				if(item == null || !item.userCanEditMetadata())
				{
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.noaccess.edit"));
				}
			}
			
			ContentProcess.changeContentCategory(null, models, categoryCode, subcategoryCode);
			
			return AjaxResult.createResult("success", "text/html");
		}
		
		// This should never happen
		LOGGER.warn("Nothing to return");
		// An action matching no branch falls through to here and returns null after the warning.
		return null;
	}
	
	/**
	 * Applies the edited title, description, category and subcategory to the cached bean for the
	 * given content type, saves it, and writes the saved bean back onto the item. Content types
	 * other than REPORT, STORYBOARD and DASHBOARD are ignored. Save errors come back as
	 * ActionErrors and throwErrors raises them.
	 */
	private void saveContentDetails(ContentItem item, EditContentDetailsModel model, Integer ipOrg, Integer ipPerson, SessionBean session) throws ActionErrorsException
	{
		// Applies the edited details to the content item and saves it
		if("REPORT".equals(model.getContentType()))
		{
			ReportItem ritem = (ReportItem)item;
			ReportHeaderBean reportHeader = ritem.getRhb();
			// The header fields are set before the draft-storage check below, so that check
			// compares the newly chosen subcategory.
			reportHeader.setReportName(model.getTitle());
			reportHeader.setReportDescription(model.getDescription());
			reportHeader.setCategoryCode(model.getCategoryCode());
			reportHeader.setSubCategoryCode(model.getSubCategoryCode());
			
			OrgCache orgCache = null;
			try
			{
				orgCache = OrgCache.getInstance();
			} catch(Exception e)
			{
				LOGGER.error(e, e);
			}
			String token = orgCache.getOrgParm(ipOrg, "DRAFTSTORAGE");
			// An open (draft-status) report may not be moved into the org's DRAFTSTORAGE
			// subcategory. The check only applies when the org has that parameter set.
			if(token != null && token.equals( reportHeader.getSubCategoryCode() ) && "OPEN".equals(reportHeader.getReportStatusCode()))
			{
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.draftcategory"));
			}
			
			// Save Report Header
			ActionErrors errors = ReportHeaderProcess.saveReportHeader(null, reportHeader, ipPerson, false,  false);
			throwErrors(errors);
			
			// Update Tags
			ArrayList<String> tags = new ArrayList<>();
			// Tags are sent by their getValue2 strings, and updateTags is given the report's full
			// current set.
			for ( RefCodeUtilBean refCode : reportHeader.getTags().values() )
			{
				tags.add( refCode.getValue2() );
			}
			errors = ContentTagProcess.updateTags(null, reportHeader.getIpOrg(), "REPORT", reportHeader.getReportId(), tags.toArray( new String[0] ));
			throwErrors(errors);
			
			ritem.setRhb(reportHeader);
			
			// Save all the sub-query reports
			ReportWrapperBean rwb = new ReportWrapperBean();
			// The saved report is loaded again to reach its sub-query reports. Each sub-query
			// child whose wrapper is among the related reports takes the parent's category and
			// subcategory.
			errors = MIReportProcess.loadReport(null, reportHeader.getReportId(), rwb);
			throwErrors(errors);
			for ( ReportAssociateBean assoc : rwb.getSubQueryList() )
			{
				ReportWrapperBean rwb2 = rwb.getRelatedReports().get( assoc.getChildReportId() );
				if ( rwb2 == null ) 
					continue;
				ReportHeaderBean rhb2 = rwb2.getReportHeader();
				rhb2.setCategoryCode( reportHeader.getCategoryCode() );
				rhb2.setSubCategoryCode( reportHeader.getSubCategoryCode() );
				
				// A child header is saved only if its change status is EBC_UPDATE.
				if ( rwb2.getReportHeader().getEBChangeStat() == EntityBean.EBC_UPDATE )
				{
					errors = ReportHeaderProcess.saveReportHeader(rwb2.getReportHeader(), ipPerson);
					throwErrors(errors);
				}
			}
			// The cached report definition is dropped so the next read picks up the saved header.
			ReportDefinitionCache.getInstance().removeReportDefinition(reportHeader.getReportId());
		} 
		else if("STORYBOARD".equals(model.getContentType()))
		{
			StoryboardItem sitem = (StoryboardItem)item;
			StoryboardBean sb = sitem.getSb();
			
			OrgCache orgCache = null;
			try
			{
				orgCache = OrgCache.getInstance();
			} catch(Exception e)
			{
				LOGGER.error(e, e);
			}
			String token = orgCache.getOrgParm(ipOrg, "DRAFTSTORAGE");
			// The storyboard check uses the model's subcategory and runs before any field is set
			// on the bean, so a rejected edit leaves the cached storyboard as it was.
			if(token != null && token.equals(model.getSubCategoryCode()) && "OPEN".equals(sb.getStatusCode()))
			{
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.storyboard.draftcategory"));
			}
			
			sb.setTitle(model.getTitle());
			sb.setDescription(model.getDescription());
			sb.setCategoryCode(model.getCategoryCode());
			sb.setSubCategoryCode(model.getSubCategoryCode());
			
			ActionErrors errors = StoryboardProcess.updateStoryboardMetadata(session, sb, null, false);
			throwErrors(errors);
			
			sitem.setSb(sb);
			// The tag list is reloaded from the session's org. When the person-search org differs,
			// its tags for the same storyboard are added too, so the item shows tags from both
			// orgs.
			List tagList = ContentTagProcess.selectTags(null, session.getOrgBean().getIpOrg(), "STORYBOARD", sb.getStoryboardId());
			if ((!session.getOrgBean().getIpOrg().equals(session.getPersonSearchIpOrg())))
				tagList.addAll( ContentTagProcess.selectTags(null, session.getPersonSearchIpOrg(), "STORYBOARD", sb.getStoryboardId()) );
			sitem.setTagList(tagList);
		} 
		else if("DASHBOARD".equals(model.getContentType()))
		{
			DashboardItem ditem = (DashboardItem)item;
			ReportGroupBean rgb = ditem.getRgb();
			
			rgb.setShortDescription(model.getTitle());
			rgb.setLongDescription(model.getDescription());
			rgb.setCategoryCode(model.getCategoryCode());
			rgb.setSubCategoryCode(model.getSubCategoryCode());
			
			ActionErrors errors = DashboardProcess.saveReportGroup(null, rgb, session);
			throwErrors(errors);
			ditem.setRgb(rgb);
		}
	}
	
	/**
	 * Parses a JSON array of content item references. Each element goes through a custom
	 * deserializer that hands its JSON text to SearchContentItemModelApplyImpl.fromJSON.
	 */
	private List<SearchContentItemModel> parseContentItemModels(String json)
	{
		GsonBuilder gb = new GsonBuilder();
		
		JsonDeserializer<SearchContentItemModel> deserializer = new JsonDeserializer<SearchContentItemModel>()
		{
			@Override
			public SearchContentItemModel deserialize( final JsonElement json, final Type typeOfT, final JsonDeserializationContext context )
			                                                                                                                                throws JsonParseException
			{
				return SearchContentItemModelApplyImpl.fromJSON(json.toString());
			}
		};
		gb.registerTypeAdapter(SearchContentItemModel.class, deserializer);
		Gson gson = gb.create();
		
		// Gson returns null for null or empty input, and this method then returns null. Callers
		// that iterate over the result get a NullPointerException in that case.
		SearchContentItemModel[] models = gson.fromJson(json, SearchContentItemModel[].class);

		if(models != null)
		{
			// Arrays.asList gives a fixed-size list backed by the array, so callers can read it
			// but cannot add to it or remove from it.
			return Arrays.asList(models);
		}
		
		return null;
	}
	
	/**
	 * Deletes one cached content item by its "TYPE|id" key after the checks for its type. The key
	 * is then removed from the form's map. That happens even when no type matched, for example
	 * when the key was not in the map.
	 */
	private void deleteContentItem(String index, MIForm form, SessionBean session) throws ActionErrorsException
	{
		ContentItem item = form.getContentItems().get(index);
		if ( item instanceof ReportItem )
		{
			ReportHeaderBean rhb = ((ReportItem)item).getRhb();
			// For reports, each check must pass in turn. A personal report needs private edit
			// access, every report needs knowledge-base DELETE access for its category and
			// subcategory, a corporate report needs delete rights on REPORTCORPORATE, and a report
			// with a non-zero view id needs DELETE access on that view.
			if("PERSONAL".equals(rhb.getExternalAccessCode()) &&
					!MIReportProcess.doesUserHavePrivateReportEditAccess(null, rhb.getReportId(), session.getPrsnBean().getIpPerson()))
			{
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.noaccess.delete"));
			}

			boolean canDelete = session.hasKBAccess(rhb.getIpOrg(), "REPORT", 
					rhb.getCategoryCode(),
					rhb.getSubCategoryCode(), 
					"DELETE");
			if(!canDelete)
			{
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.noaccess.delete"));
			}
			if("CORPORATE".equals(rhb.getExternalAccessCode()))
			{
				if(!session.getCurrRole().isCRUD("REPORTCORPORATE", null, "D"))
				{
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.corporate"));
				}
			}
			if(rhb.getViewId() != null && !Const.ZERO.equals(rhb.getViewId()))
			{
				if(!session.hasRVAccess(rhb.getViewId(), "DELETE"))
				{
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.noaccess.delete"));
				}
			}

			List<ReportHeaderBean> reports = new ArrayList<ReportHeaderBean>();
			reports.add(rhb);
			ActionErrors errors = MIReportProcess.deleteReports(form, reports);
			throwErrors(errors);
		} 
		else if ( item instanceof DashboardItem )
		{
			DashboardItem ditem = (DashboardItem)item;
			
			// An organisation-owned dashboard is deleted as a corporate tab, unless it is a draft
			// with a non-zero parent group. Such drafts, and all non-organisation dashboards, take
			// the soft-delete path below.
			boolean corp = "ORGANISATION".equals(ditem.getRgb().getOwnerTypeCode());
			boolean reject = "DRAFT".equals(ditem.getRgb().getStatusCode()) && 
													ditem.getRgb().getParentGroupId() != null && 
													!Const.ZERO.equals(ditem.getRgb().getParentGroupId());
			if(corp && !reject)
			{
				ActionErrors errors = DashboardProcess.deleteCorpTab(ditem.getRgb().getGroupId(), session);
				throwErrors(errors);
			}
			else // If it's a draft tab, all we need to do here is mark it as deleted
			{
				// The soft delete stamps the end date in the user's local time zone, sets the
				// status to DELETED and saves the group. It then removes the person's
				// REPORTDASHBOARD favourite for it by saving a favourite bean marked EBC_DELETE.
				ditem.getRgb().setEndDate(i4DateTime.getCurrentDate(session.getUserLocalTimeZoneCode()));
				ditem.getRgb().setStatusCode("DELETED");
				ActionErrors errors = DashboardProcess.saveReportGroup(null, ditem.getRgb(), session);
				throwErrors(errors);
				
				PersonFavouriteBean pFav = new PersonFavouriteBean();
				pFav.setIpPerson(form.getIpPerson());
				pFav.setContentTypeCode("REPORTGROUP");
				pFav.setContentId(ditem.getRgb().getGroupId());
				pFav.setFavouriteTypeCode("REPORTDASHBOARD");
				pFav.setEBChangeStat(EntityBean.EBC_DELETE);
	
				errors = MIReportProcess.savePersonFavourite(null, pFav, session);
				throwErrors(errors);
			}
			
			// Requires a dashboard refresh
			form.setReloadDashboard(true);
		}
		else if ( item instanceof StoryboardItem ) 
		{
			StoryboardItem sitem = (StoryboardItem)item;
			
			StoryboardProcess sp = new StoryboardProcess();
			// Storyboard deletion is refused, and logged, unless the storyboard process grants
			// DELETE access to this session.
			if ( ! sp.doesUserHaveStoryboardAccess(null, sitem.getSb(), session, "DELETE") )
			{
				LOGGER.info("User does not have access to delete this storyboard");
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.storyboard.noaccess"));
			}
			
			ActionErrors errors = sp.deleteStoryboard(sitem.getSb(), session);
			throwErrors(errors);
		} 
		else if ( item instanceof DiscussionGroupItem ) 
		{
			DiscussionGroupItem ditem = (DiscussionGroupItem)item;
			// Delete the discussion Group
			if ( ! ditem.getGroup().userCanDeleteDiscussionGroup(session) ) 
			{
				LOGGER.info("User does not have access to delete this discussion group");
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("mi.text.discussiongroup.noaccess.delete"));
			}
			
			ActionErrors errors = DiscussionGroupProcess.deleteDiscussionGroup(ditem.getGroup(), session);
			throwErrors(errors);
		}
		
		form.getContentItems().remove(index);
	}
	
	/**
	 * Finds the item named by the "subAction" parameter and returns the page to forward to for
	 * previewing it. The id the page needs is put into a request attribute. An unmatched item
	 * returns null.
	 */
	private String resolvePreviewPage(HttpServletRequest request, MIForm form, SessionBean session)
	{
		String subAction = request.getParameter("subAction");
		ContentItem item = form.getContentItems().get(subAction);
		String pageName = null;
		if ( item instanceof ReportItem )
		{
			request.setAttribute("ReportId", ((ReportItem)item).getRhb().getReportId() );
			// Previewing a report also clears the form's edit flag.
			form.setInEdit(false);
			pageName = "reportpreview";
		} 
		else if ( item instanceof DashboardItem )
		{
			request.setAttribute("DashId", ((DashboardItem)item).getRgb().getGroupId());
			pageName = "MIDashboard";
		}
		else if ( item instanceof StoryboardItem ) 
		{
			StoryboardItem sb = (StoryboardItem)item;
			StoryboardProcess sp = new StoryboardProcess();
			boolean draft = false;
			// A storyboard in OPEN status is treated as a draft. draft and !draft go to
			// getInternalURL as the fourth and third arguments, so the two flags are always
			// opposite.
			if ( "OPEN".equals( sb.getSb().getStatusCode() ) ) {
				draft = true;
			}
			pageName = sp.getInternalURL( sb.getSb().getStoryboardUUID(), sb.getSb().getIpOrg(), !draft, draft, "1" );
		}
		else if ( item instanceof DiscussionGroupItem ) 
		{
			request.setAttribute("GroupId", ((DiscussionGroupItem)item).getGroup().getDgb().getGroupId());
			pageName = "MIDiscussionGroupEntry";
		}
		
		return pageName;
	}
}
