package com.brinorix.mi.olap;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.OLAPProcess;
import com.brinorix.mi.process.ViewMDXGenerator;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;

/**
	General utility methods for the OLAP reporting engine.
 
 */
public class OlapUtil {
	public final static Logger log = Logger.getLogger(OlapUtil.class);
	public static final String cvsId = "$Id: OlapUtil.java,v 1.20 2014/10/03 04:55:39 devuser Exp $";
	
	/**
	 * Produces the key text for inferred date members, e.g. 2014-03-01T00:00:00.0.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
	
/**
	Method getDescription.
	
	@param member 	The member identifier.
	@return String 	The long description.

 */
	public static String getDescription(Member member) {
		String description = member.getDescription();
		// A null or whitespace-only description falls back to the caption.
		if (description == null || description.trim().length() == 0) {
			description = getCaption(member);
		}
		return description;
	}

/**
	Method getCaption returns the caption (short description)
	of the member identifier.  By default this will be the member
	caption, or the member name if there is no caption, but the
	caption can be overridden using the	system
	parm "OLAPMEMBERCAPTIONPROPERTY".  This parameter may, if
	populated, contain the name of a member property that may be
	used to automatically determine the caption from the
	underlying cube.
	
	@param member The member identifier.
	@return String The member caption.
	
 */
	public static String getCaption(Member member) {
		String captionProperty = null;
		
		try {
			// A failed lookup is logged and treated as no override, so the member's own caption is
			// used.
			captionProperty = OrgCache.getInstance().getOrgParm(Const.UNO, "OLAPMEMBERCAPTIONPROPERTY");
		} catch(Exception e) {
			log.error("Error: " + e, e);
		}
		
		if (!UtilString.isNullOrEmpty(captionProperty)) {
			// The property is looked up by name. A missing property, a failed read or a blank
			// value falls through to the default caption.
			@SuppressWarnings("unchecked")
			Property property = member.getProperties().get(captionProperty);
			
			if (property != null) {
				Object captionValue = null;
				try {
					captionValue = member.getPropertyValue(property);
				} catch(Exception e) {
					log.error("Error: " + e, e);
				}
				
				if (captionValue != null) {
					String text = captionValue.toString();
					if (text.trim().length() > 0) {
						return text;
					}
				}
			}
		}
		
		String caption = member.getCaption();
		// A blank caption falls back to the member name.
		if (caption == null || caption.trim().length() == 0) {
			caption = member.getName();
		}

		return caption;
	}

/**
	Performs inline conversion of a value to a numeric, if possible.
	
	@param value Original value.
	@return Object The converted value; or the original value if unable to convert.
	
 */
	public static Object attemptNumericConversion(Object value) {
		// Null passes through and numbers are kept as they are. Anything else is parsed from its
		// string form: "12.50" becomes BigDecimal 12.50, while "abc" is returned unchanged.
		if (value == null) {
			return null;
		} else if (value instanceof Number) {
			return value;
		} else {
			try {
				return new BigDecimal(value.toString());
			} catch(Exception e) {
				return value;
			}
		}
	}
	
/**
	Returns the hierarchy name for a columnName.
	
	@param	action	The XMLAAction.
	@param viewId The view ID.
	@param columnName	The column name.
	@return String The OLAP unique hierarchy name: e.g. [Account].[Account].
	
 */
	public static String getOlapHierarchy(XMLAAction action, Integer viewId, String columnName) {
		ReportViewBean view = ViewCache.getInstance().getReportView(null, viewId);
		
		// A cached member list avoids a cube round trip. Its first member supplies the hierarchy
		// name.
		OlapMemberValueList values = OlapMemberCache.getInstance().getCachedValue(view.getViewId(), columnName);
		
		String hierarchyName = null;
		
		if (values == null) {
			OrgCache orgCache = null;
			try {
				orgCache = OrgCache.getInstance();
			} catch(Exception e) {
				log.error(e, e);
			}
		
			String cacheStrategy = orgCache.getOrgParm(Const.UNO, "OLAPMEMBERCACHESTRATEGY");
			
			// Must follow the same strategy parameter as loadMemberValues so the hierarchy comes
			// from the same source as the cached members.
			if ("MDX".equals(cacheStrategy)) {
				OlapMemberValue value = findFirstMemberValue(action, view, columnName);
				if (value != null) {
					hierarchyName = value.getHierarchyUniqueName();
				}
			} else {
				Level level = findLevel(action, view, columnName);
				if (level != null) {
					hierarchyName = level.getHierarchy().getUniqueName();
				}
			}

		} else {
			OlapMemberValue value = values.getValues().isEmpty() ? null : values.getValues().get(0);
			if (value != null) {
				hierarchyName = value.getHierarchyUniqueName();
			}
		}
		
		// A blank hierarchy name is reported as null.
		if (UtilString.isNullOrEmpty(hierarchyName)) {
			log.debug("Could retrieve hierarchy name: " + columnName);
			return null;
		}
		
		return hierarchyName;
	}
	
/**
	Extracts the member value definition from the first dimension value.
	
	@param action The XMLAAction
	@param view The view.
	@param columnName	The column name.
	@return The first member.

 */
	private static OlapMemberValue findFirstMemberValue(XMLAAction action, ReportViewBean view, String columnName) {
			Map<Integer,ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(null, view.getViewId(), null, true);
		
		ReportFieldTemplateBean affectedTemplate = null;
		for (ReportFieldTemplateBean template: templates.values()) {
			if (template.getColumnName().equals(columnName)) {
				affectedTemplate = template;
				break;
			}
		}

		if (affectedTemplate == null) {
			log.debug("Could not find ReportFieldTemplate: " + columnName);
			return null;
		}

		try {
			// Only the first returned member is used.
			ArrayList<Member> members = OLAPProcess.selectDimensionValues(action, view.getSourceId(), view.getViewName(), affectedTemplate, 1);
			
			if (members != null && members.size() > 0) {
				return new OlapMemberValue(members.get(0));
			} else {
				return null;
			}
		} catch(ActionErrorsException e) {
			log.error(e, e);
			return null;
		}
	}

/**
	Fetches the native underlying type for a data type code.
	
	@param format The data type code.
	@return String The native type, or null if none is found.
	
 */
	private static String getNativeDataType(String format) {
		ArrayList<RefCodeUtilBean> rltshpList;
		try {
			rltshpList = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", format);
			// The first relationship row wins. No rows means no native type.
			if (rltshpList == null || rltshpList.size() == 0) {
				return null;
			}
			return rltshpList.get(0).getValue2();
		} catch(Exception e) {
			log.error(e, e);
			return null;
		}
	}
	
/**
	Identifies that a dimension member is an inferred Date or Timestamp.

	@param template The ReportFieldTemplate to check.
	@return boolean True: the field should be a date or timestamp.

 */
	public static boolean isDateConverted(ReportFieldTemplateBean template) {
		// Only fields stored as TEXT with a DATE or TIMESTAMP format code qualify. An unknown
		// native type gives false.
		if (
			"TEXT".equals(getNativeDataType(template.getDataTypeCode()))
			&& ("DATE".equals(template.getFormatCode())
				|| "TIMESTAMP".equals(template.getFormatCode())
			)
		) {
			return true;
		}
		return false;
	}
	
/**
	Method getMemberName.

	@param action XMLAAction - cube context.  If null a connection will be opened.
	@param view ReportViewBean - report view identifier.
	@param template ReportFieldTemplateBean - report field template identifier.
	@param memberText String - string identifying a cell (either the caption or the unique name).
	@param clientName String client name used to select the client source.

	@return The unique member name

	The following functions are supported for attempting to match a column.
	1. Native date conversion identified using the date parsing functions in UtilString.
	2. Direct match of unique name/caption to the member text.

	If no match is found then an inferred MDX statement will be returned, e.g. [Date].[Date].&[2014-03-01T00:00:00.0]

	Null will be returned if an error occurs.

 */
	public static String getMemberName(XMLAAction action, ReportViewBean view, ReportFieldTemplateBean template, String memberText, String clientName) {
		// Blank text is returned unchanged, so null stays null.
		if (memberText == null || memberText.trim().length() == 0) {
			return memberText;
		}
		
		Date timestamp = null;
		
		if (isDateConverted(template) ) {
			// Tries a timestamp first, then a plain date. If both fail, timestamp stays null and
			// memberText is matched as typed.
			try {
				timestamp = UtilString.timestampValueOf(memberText);
			} catch(Exception e) {
				try {
					timestamp = UtilString.dateValueOf(memberText);
				} catch(Exception y) {
					log.warn("Unable to parse timestamp value: " + memberText);
				}
			}

			if (timestamp != null) {
				// The validation function name is used as a SimpleDateFormat pattern, so date
				// fields must hold a valid pattern there. memberText is rewritten into that
				// pattern before matching.
				SimpleDateFormat dateFormat = new SimpleDateFormat(template.getValidationFunctionName());
				memberText = dateFormat.format(timestamp);
			}
		}

		// Ownership rule: the finally block disconnects only an action opened by this method. A
		// caller's action stays open.
		boolean isTempAction = true;
		if (action != null) {
			isTempAction = false;
		}
		
		try {
			if (isTempAction) {
				Integer useSourceId = view.getSourceId();
				// A client source, when one is found, replaces the view's own source.
				ReportViewSourceBean clientSource = MIReportProcess.getClientSource(clientName, view.getSourceId());
				
				if (clientSource != null) {
					useSourceId = clientSource.getSourceId();
				}
				
				action = new XMLAAction(useSourceId);
			}
			
			OlapMemberValueList values = getMembers(action, view, template.getColumnName());
			if (values != null) {
				// The first member in list order whose unique name or caption equals the text
				// wins.
				for (OlapMemberValue value: values.getValues()) {
					if (
						value.getUniqueName().equals(memberText)
						|| value.getCaption().equals(memberText)
					) {
						return value.getUniqueName();
					}
				}
				log.debug("Member value not found: " + template.getColumnName() + " - " + memberText);
			} else {
				log.debug("Could not retrieve member list: " + template.getColumnName());
			}

			// Second pass for dates: each caption is parsed with the field's pattern and compared
			// as an instant. Captions that do not parse are skipped.
			if (timestamp != null) {
				if (values != null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(template.getValidationFunctionName());
						for (OlapMemberValue value: values.getValues()) {
						Date valueTimestamp = null;
						try {
							valueTimestamp = dateFormat.parse(value.getCaption());
							if (valueTimestamp.equals(timestamp)) {
							return value.getUniqueName();
							}
						} catch(Exception e) {
							// ignore exception
						}
					}
				}
				
				// No member matched, so the key is built in the fixed timestamp form, e.g.
				// [Date].[Date].&[2014-03-01T00:00:00.0].
				synchronized (timestampFormat) {
					memberText = timestampFormat.format(timestamp);
				}
			}
			
			// Text that is not a date is used exactly as typed; for example, column
			// [Account].[Account] and text 100 give [Account].[Account].&[100].
			return template.getColumnName() + ".&[" + memberText + "]";
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (isTempAction && action != null) {
					action.disconnect();
				}
			} catch(Exception e) {
				log.error(e, e);
			}
		}	
	}
	
/**
	Loads member values for the identified cube column.
	
	@param action XMLAAction - cube context.  If null a connection will be opened.
	@param view ReportViewBean - report view identifier.
	@param columnName String - name of field column.
	@return List<OlapMemberValue> - list of member values.

 */
	private static List<OlapMemberValue> loadMemberValues(XMLAAction action, ReportViewBean view, String columnName) {
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		} catch(Exception e) {
			log.error("Error: " + e, e);
			return null;
		}
	
		String cacheStrategy = orgCache.getOrgParm(Const.UNO, "OLAPMEMBERCACHESTRATEGY");
		
		// Any value other than "MDX", including an unset parameter, reads members from the cube
		// level.
		if ("MDX".equals(cacheStrategy)) {
			return queryMemberValuesByMdx(action, view, columnName);
		}
		
		return loadLevelMemberValues(action, view, columnName);
	}
	
/**
	Queries for member values using MDX.
	
	@param action XMLAAction - cube context.  If null a connection will be opened.
	@param view ReportViewBean - report view identifier.
	@param columnName String - name of field column.
	@return List<OlapMemberValue> - list of member values.

 */
	private static List<OlapMemberValue> queryMemberValuesByMdx(XMLAAction action, ReportViewBean view, String columnName) {
		// identify name of field column
		Map<Integer,ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(null, view.getViewId(), null, true);
		
		ReportFieldTemplateBean affectedTemplate = null;
		for (ReportFieldTemplateBean template: templates.values()) {
			if (template.getColumnName().equals(columnName)) {
				affectedTemplate = template;
				break;
			}
		}

		if (affectedTemplate == null) {
			log.debug("Could not find ReportFieldTemplate: " + columnName);
			return null;
		}

		CellSet cs = null;
		boolean isTempAction = true;
		
		if (action != null) {
			isTempAction = false;
		}

		try {
			// generate MDX query
			List<ReportFieldTemplateBean> fieldTemplateList = new ArrayList<ReportFieldTemplateBean>();
			fieldTemplateList.add(affectedTemplate);

			ViewMDXGenerator generator = new ViewMDXGenerator(view.getViewId(), fieldTemplateList, null);
			String mdx = generator.generateQuery();

			if (mdx == null) {
				log.debug("Unable to generate MDX for field " + affectedTemplate.getFieldTemplateId());
				return null;
			}
			
			log.debug("MDX:");
			log.debug(mdx);

			// execute query on cube
			if (isTempAction) {
				action = new XMLAAction(view.getSourceId());
			}
			
			cs = action.executeQuery(mdx);
			
			// extract values
			CellSetAxis axis1 = cs.getAxes().get(0);
			Position position = null;
			OlapMemberValue value = null;
			List<OlapMemberValue> values = new ArrayList<OlapMemberValue>();
			Iterator<?> p = axis1.iterator();
			
			while (p.hasNext()) {
				position = (Position) p.next();
				Member member = position.getMembers().get(0);
				value = new OlapMemberValue(member, affectedTemplate);
				values.add(value);
			}
			
			// cs is cleared after closing so the finally block does not close it a second time.
			action.closeCellSet(cs);
			cs = null;
			
			return values;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (action != null && cs != null) {
					action.closeCellSet(cs);
				}
			} catch(Exception e) {
				log.error("Error: " + e, e);
			}

			try {
				if (isTempAction && action != null) {
					action.disconnect();
				}
			} catch(Exception e) {
				log.error("Error: " + e, e);
			}
		}		
	}

/**
	Finds a level with specified column name.

	@param action XMLAAction - cube context.  If null a connection will be opened.
	@param view ReportViewBean - report view identifier.
	@param columnName String - name of field column.
	
 */
	private static Level findLevel(XMLAAction action, ReportViewBean view, String columnName) {
		// identify name of field column
		Map<Integer,ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(null, view.getViewId(), null, true);
		
		ReportFieldTemplateBean affectedTemplate = null;
		for (ReportFieldTemplateBean template: templates.values()) {
			if (template.getColumnName().equals(columnName)) {
				affectedTemplate = template;
				break;
			}
		}

		if (affectedTemplate == null) {
			log.debug("Could not find ReportFieldTemplate: " + columnName);
			return null;
		}

		boolean isTempAction = true;
		
		if (action != null) {
			isTempAction = false;
		}

		ResultSet rs = null;
		try {
			if (isTempAction) {
				action = new XMLAAction(view.getSourceId());
			}
			
			// execute query on cube
			Cube cube = action.getCube(view.getViewName());
			// columnName is parsed as an MDX identifier. Three or more segments are read by name
			// as dimension, hierarchy and level. Fewer segments go straight to the full scan.
			IdentifierNode hierarchyIdentifier = IdentifierNode.parseIdentifier(columnName);
			List<IdentifierSegment> segmentList = hierarchyIdentifier.getSegmentList();

			Level level = null;
			
			// try and find based on identifier
			if (segmentList.size() > 2) {
				Dimension dimension = cube.getDimensions().get(segmentList.get(0).getName());
				Hierarchy hierarchy = dimension.getHierarchies().get(segmentList.get(1).getName());
				level = hierarchy.getLevels().get(segmentList.get(2).getName());
			}
			
			// search for level
			if (level == null) {	
				// extract levels
				for (Iterator<Dimension> dimIterator = cube.getDimensions().iterator(); dimIterator.hasNext();) {
					Dimension dimension = dimIterator.next();
					Iterator<Hierarchy> hierIterator = dimension.getHierarchies().iterator();
					
					while (hierIterator.hasNext()) {
						Hierarchy hierarchy = hierIterator.next();
						Iterator<Level> levelIterator = hierarchy.getLevels().iterator();
						while (levelIterator.hasNext()) {
							Level nextLevel = levelIterator.next();
							if (nextLevel.getUniqueName().equals(columnName)) {
								level = nextLevel;
								break;
							}
							if (level != null) {
								break;
							}
						}
						
						if (level != null) {
							break;
						}
					}
					
					if (level != null) {
						break;
					}
				}
			}
			
			return level;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch(Exception e) {
				log.error(e, e);
			}
			
			try {
				if (isTempAction && action != null) {
					action.disconnect();
				}
			} catch(Exception e) {
				log.error(e, e);
			}
		}		
		
	}

/**
	Loads member values for the identified cube (level) column.

	@param action XMLAAction - cube context.  If null a connection will be opened.
	@param view ReportViewBean - report view identifier.
	@param columnName String - name of field column.
	
 */
	private static List<OlapMemberValue> loadLevelMemberValues(XMLAAction action, ReportViewBean view, String columnName) {
		boolean isTempAction = true;
		
		if (action != null) {
			isTempAction = false;
		}

		try {
			if (isTempAction) {
				action = new XMLAAction(view.getSourceId());
			}
			
			// identify name of field column
			Map<Integer,ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(null, view.getViewId(), null, true);
			ReportFieldTemplateBean affectedTemplate = null;
			
			// If no template matches, findLevel also returns null, so members are only built with
			// a matched template.
			for (ReportFieldTemplateBean template : templates.values()) {
				if (template.getColumnName().equals(columnName)) {
					affectedTemplate = template;
				break;
				}
			}

			// Passing this action lets findLevel reuse the connection. findLevel will not
			// disconnect it, because the action is not null.
			Level level = findLevel(action, view, columnName);
			
			if (level == null) {
				return null;
			}
			
			List<Member> olapMemberList = level.getMembers();
			List<OlapMemberValue> members = new ArrayList<OlapMemberValue>();

			for (Member member : olapMemberList) {
				members.add(new OlapMemberValue(member, affectedTemplate));
			}
			
			return members;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (isTempAction && action != null) {
					action.disconnect();
				}
			} catch(Exception e) {
				log.error(e, e);
			}
		}		
	}
	
/**
	Method getMembers.
	
	@param action XMLAAction
	@param view ReportViewBean
	@param columnName String
	@return OlapMemberValueList

 */
	public static OlapMemberValueList getMembers(XMLAAction action, ReportViewBean view, String columnName) {
		OlapMemberCache cache = OlapMemberCache.getInstance();
		OlapMemberValueList values = cache.getCachedValue(view.getViewId(), columnName);
		
		// Load on a cache miss and store the result. A failed load returns null and is not cached,
		// so the next call tries again.
		if (values == null) {
			List<OlapMemberValue> loadedValues = loadMemberValues(action, view, columnName);
			if (loadedValues == null) {
				return null;
			}
			values = cache.cacheValues(view.getViewId(), columnName, loadedValues);
		}
		
		return values;
	}
	
/**
	Method getMember.
	
	@param action XMLAAction
	@param view ReportViewBean
	@param field ReportFieldTemplateBean
	@param memberText String
	@return OlapMemberValue

 */
	public static OlapMemberValue getMember(XMLAAction action, ReportViewBean view, ReportFieldTemplateBean field, String memberText) {
		if (memberText == null || memberText.trim().length() == 0) {
			return null;
		}
		
		OlapMemberValueList values = getMembers(action, view, field.getColumnName());
		if (values == null) {
			log.debug("Could not retrieve member list: " + field.getColumnName());
			return null;
		}

		// Matches on unique name first, then falls back to caption.
		OlapMemberValue value = values.getMember(memberText);
		if (value == null) {
			value = values.getMemberByCaption(memberText);
		}

		if (value == null) {
			log.debug("Member not found: " + field.getColumnName() + " - " + memberText);
			return null;
		}

		return value;
	}
	
/**
	Method getMemberDescription.
	
	@param action XMLAAction
	@param view ReportViewBean
	@param field ReportFieldTemplateBean
	@param memberText String
	@return String

 */
	public static String getMemberDescription(XMLAAction action, ReportViewBean view, ReportFieldTemplateBean field, String memberText) {
		if (memberText == null || memberText.trim().length() == 0) {
			return memberText;
		}
		
		OlapMemberValueList values = getMembers(action, view, field.getColumnName());
		if (values == null) {
			log.debug("Could not retrieve member list: " + field.getColumnName());
			return null;
		}

		// Matches on unique name only, with no caption fallback. The caption is returned.
		OlapMemberValue value = values.getMember(memberText);

		if (value == null) {
			log.debug("Member value not found: " + field.getColumnName() + " - " + memberText);
			return null;
		}

		return value.getCaption();
	}

/**
	Method getUniqueValues.
	
	@param result
	@param fieldId
	@return ArrayList<Object>

 */
	public static ArrayList<Object> getUniqueValues(OlapReportResult result, Integer fieldId) {
		int colx = -1;
		
		for (int x = 0; x < result.getFieldIds().length; x++) {
			if (fieldId.equals(result.getFieldIds()[x])) {
				colx = x;
				break;
			}
		}
		
		// A field id that is not in the result gives null, not an empty list.
		if (colx < 0) {
			return null;
		}
		
		ArrayList<Object> values = new ArrayList<Object>();
		// Removes duplicates while keeping first-seen order across all data sets, and null counts
		// as one value. For example, rows A, B, A, null, null give [A, B, null].
		HashMap<Object, Object> valueHash = new HashMap<Object, Object>();
		Object[][] rows = null;
		
		for (OlapReportResultDataSet rData: result.getDataSets()) {
			rows = result.getFlatDataSet(rData, true);
			
			for (Object[] row: rows) {
				Object value = row[colx];
				if (valueHash.containsKey(value)) {
					continue;
				}
				valueHash.put(value, value);
				values.add(value);
			}
		}
		
		return values;
	}
	
/**
	Method getMembers.
	
	@param action XMLAAction
	@param field ReportFieldTemplateBean
	@param clientName String
	@return Map<String, OlapMemberValue>
	@throws Exception

 */
	public static Map<String, OlapMemberValue>getMembers(XMLAAction action, ReportFieldTemplateBean field, String clientName) throws Exception {
		ReportViewBean view = ViewCache.getInstance().getReportView(null, field.getViewId());

		boolean isTempAction = true;
		if (action != null) {
			isTempAction = false;
		}
		
		OlapMemberValueList values = null;
		// There is no catch here: errors propagate to the caller after a temporary action has been
		// disconnected.
		try {		
			if (isTempAction) {
				Integer useSourceId = view.getSourceId();
				ReportViewSourceBean clientSource = MIReportProcess.getClientSource(clientName, view.getSourceId());
				
				if (clientSource != null) {
					useSourceId = clientSource.getSourceId();
				}
				
				action = new XMLAAction(useSourceId);
			}
			
			values = getMembers(action, view, field.getColumnName());
		} finally {
			try {
				if (isTempAction && action != null) {
					action.disconnect();
				}
			} catch(Exception e) {
				log.error("Error: " + e, e);
			}
		}
		
		if (values == null) {
			throw new Exception("Could not retrieve member list: " + field.getColumnName());
		}
		
		Map<String, OlapMemberValue> members = new HashMap<String, OlapMemberValue>();
		for (OlapMemberValue value : values.getValues()) {
			// If two members share a unique name, the later one replaces the earlier.
			members.put(value.getUniqueName(), value);
		}
		
		return members;
	}

/**
	Returns numeric values for strings.
	
	@param value Object
	
 */
	public static Object getNumericValue(Object value) {
		// Only strings are converted. Null and other non-string values are returned unchanged, and
		// text that does not parse stays a string.
		if (value instanceof String) {
			try {
				String text = (String) value;
				value = new BigDecimal(text);
			} catch(Exception e) {
				// swallow exception
			}
		}

		return value;
	}

/**
	Returns a map of all hierarchies for the view keyed at the fieldTemplateId level.

	@param viewId The report view ID.
	@return Map<Integer, OlapHierarchy> The hierarchy definitions.

 */
	public static Map<Integer, OlapHierarchy> getOlapHierarchies(Integer viewId) {
		return getOlapHierarchies(ViewCache.getInstance().getReportFieldTemplates(null, viewId, null, true));
	}

/**
	Returns a map of all hierarchies for the view keyed at the fieldTemplateId level.

	@param templates Field template map.
	@return Map<Integer, OlapHierarchy> The hierarchy definitions.

 */
	public static Map<Integer, OlapHierarchy> getOlapHierarchies(Map<Integer, ReportFieldTemplateBean> templates) {
		// create single hash map of parent ids
		Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
		for (ReportFieldTemplateBean template: templates.values()) {
			// A null or ZERO child id marks the bottom level. The map is keyed by the child id and
			// holds the parent id.
			if (template.getChildFieldTemplateId() != null && !Const.ZERO.equals(template.getChildFieldTemplateId())) {
				parents.put(template.getChildFieldTemplateId(), template.getFieldTemplateId());
			}
		}
		
		// setup master hierarchy
		Map<Integer, OlapHierarchy> hierarchies = new HashMap<Integer, OlapHierarchy>();
		Integer fieldId = null;
		
		for (ReportFieldTemplateBean template: templates.values()) {
			// Every template in a hierarchy is registered the first time the hierarchy is built,
			// so its other levels are skipped here.
			if (hierarchies.containsKey(template.getFieldTemplateId())) {
				continue;
			}
			
			fieldId = template.getFieldTemplateId();

			// rewind to top
			while (parents.get(fieldId) != null) {
				fieldId = parents.get(fieldId);
			}			
			
			List<ReportFieldTemplateBean> objLevels = new ArrayList<ReportFieldTemplateBean>();
			
			// create reference nodes in same order as template levels
			ReportFieldTemplateBean objTemplate = templates.get(fieldId);
			// Walks down the child links from the top, so levels run top to bottom. For example,
			// A→B→C gives [A, B, C], and all three ids map to the same OlapHierarchy instance.
			while (objTemplate != null) {
				objLevels.add(objTemplate);
				objTemplate = templates.get(objTemplate.getChildFieldTemplateId());
			}
			
			// setup each hierarchy
			OlapHierarchy objHierarchy = new OlapHierarchy(objLevels);
			for (ReportFieldTemplateBean templateBean: objLevels) {
				hierarchies.put(templateBean.getFieldTemplateId(), objHierarchy);
			}
		}
		
		return hierarchies;
	}
	
/**
	Creates a deep copy of an object by serializing and deserializing it.
	
	@param data The object to copy.
	@return Object The copy, or null if the copy failed.
	
 */
	public static Object copy(Object data) {
		// Deep copy by serialization: every object in the graph must be Serializable. On failure
		// the trace is printed and null is returned.
		Object dataCopy = null;
	     try {
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      ObjectOutputStream oos = new ObjectOutputStream(baos);
	      oos.writeObject(data);
	      oos.flush();
	      oos.close();
	      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	      dataCopy = (new ObjectInputStream(bais)).readObject();
	     } catch (IOException e) {
	           e.printStackTrace();
	     } catch (ClassNotFoundException e) {
	          e.printStackTrace();
	     }
		return dataCopy;
	}

/**
	Converts any polymorph of OlapReportResult to
	a standard implementation.
	
	@param result
	@return OlapStandardReportResult
	
 */
	public static OlapStandardReportResult convertOlapReportResult(OlapReportResult result) {
		if (result == null) {
			return null;
		} else if (result instanceof OlapStandardReportResult) {
			// An instance that is already standard is returned as is, not copied. Any other kind
			// is wrapped.
			return (OlapStandardReportResult) result;
		} else {
			return new OlapStandardReportResult(result);
		}
	}
	
	
}
