package com.brinorix.mi.data;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.process.UserInputParametersProcess;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.ReportFormatFilter;
import com.brinorix.util.Const;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Wraps a ReportDefinitionBean. Dashboard filters are stored on the definition, while dashboard
 * filter values and the last map area are held only on this wrapper.
 */
public class ReportWrapperBean implements Serializable {
	static Category log = Category.getInstance(ReportWrapperBean.class.getName());
	private ReportDefinitionBean reportDefinition = null;
	private Map<Integer, String[]> dashFilterValues = null;
 
	/**
	 * Transient, so it is null again after deserialization and must be set again before use.
	 */
	private transient HashMap<Integer, Rectangle2D> lastMapArea = null;

	public void setLastMapArea(HashMap<Integer, Rectangle2D> lastMapArea) {
		this.lastMapArea = lastMapArea;
	}

	// key format: entityCode|entityId|formatTypeCode|...
	public String getMappedFormat(String key) {
		ReportFormatBean format = getReportFormat(key);
		// The -1 limit keeps trailing empty fields, so a key like "REPORTFIELD|5|TEXTALIGN|||"
		// still yields every position.
		String[] parts = key.split("\\|", -1);
		String entityCode = parts[0];
		Integer entityId = null;
		try {
			// A blank or non-numeric id leaves entityId null rather than failing the lookup.
			entityId = Integer.valueOf(parts[1]);
		} catch (Exception ex) {}
		String formatTypeCode = parts[2];
		ReportFormatFilter filter = FormatTables.findFilter(entityCode, formatTypeCode);
		// With no filter for this entity and format type, the raw format code is returned, or null
		// when nothing is stored.
		if (filter == null) {
			if (format == null) {
				return null;
			}
			return format.getFormatCode();
		}
		if (format == null) {
			// A report field with no stored alignment gets one derived from its layout instead of
			// the filter default: pivot columns are centred, pivot measures are right-aligned, and
			// anything else is left-aligned.
			if ("REPORTFIELD".equals(entityCode) && "TEXTALIGN".equals(formatTypeCode)) {
				String align = null;
				ReportFieldBean rfb = getFields().get(entityId);
				if (rfb != null) {
					if ("PIVOT".equals(getReportHeader().getDataOutputCode())) {
						if ("COLUMN".equals(rfb.getOutputLocationCode())) {
							align = "CENTER";
						} else if ("MEASURE".equals(rfb.getOutputLocationCode())
								|| "ROWMEASURE".equals(rfb.getOutputLocationCode())) {
							align = "RIGHT";
						}
					} else {
						ReportFieldTemplateBean rftb = getReportFieldTemplates().get(rfb.getFieldTemplateId());
						// && binds before ||, so COUNT and COUNTDISTINCT right-align even when no
						// template is found for the field.
						if (rftb != null && "MEASURE".equals(rftb.getFieldTypeCode())
								|| "COUNT".equals(rfb.getGroupFunctionCode())
								|| "COUNTDISTINCT".equals(rfb.getGroupFunctionCode())) {
							align = "RIGHT";
						}
					}
				}
				if (align == null) {
					align = "LEFT";
				}
				return align;
			}
			return filter.getDefaultValue();
		}
		// usingField picks the stored column: 1 is the code, 2 is the integer value (returned as
		// "" when unset), and 3 is the description. Any other value falls back to the code.
		switch (filter.getUsingField()) {
			case 1:
				return format.getFormatCode();
			case 2:
				return format.getFormatValue() == null ? "" : format.getFormatValue().toString();
			case 3:
				return format.getDescription();
			default:
				return format.getFormatCode();
		}
	}

	public void setMappedFormat(String key, String value) {
		// Locked so that two concurrent setters for the same key cannot both miss the lookup and
		// each append a new format.
		synchronized (this) {
			ReportFormatBean format = getReportFormat(key);
			// Seven fields are read from the reconstructed key, so it must contain at least six
			// separators.
			String[] parts = ReportFormatBean.reconstructReportKey(key).split("\\|", -1);
			String entityCode = parts[0];
			// Blank codes are stored as null, not as empty strings.
			if (entityCode != null && entityCode.trim().length() == 0) {
				entityCode = null;
			}
			Integer entityId = null;
			try {
				entityId = Integer.valueOf(parts[1]);
			} catch (Exception ex) {}
			String formatTypeCode = parts[2];
			if (formatTypeCode != null && formatTypeCode.trim().length() == 0) {
				formatTypeCode = null;
			}
			Integer fieldId = null;
			try {
				fieldId = Integer.valueOf(parts[3]);
			} catch (Exception ex) {}
			Integer chartId = null;
			try {
				chartId = Integer.valueOf(parts[4]);
			} catch (Exception ex) {}
			Integer seriesId = null;
			try {
				seriesId = Integer.valueOf(parts[5]);
			} catch (Exception ex) {}
			String axisCode = parts[6];
			if (axisCode != null && axisCode.trim().length() == 0) {
				axisCode = null;
			}
			if (format == null) {
				// A new format is appended before its value is parsed, so it is already in the
				// list when the catch below runs.
				format = new ReportFormatBean();
				format.setReportId(getReportHeader().getReportId());
				format.setEntityCode(entityCode);
				format.setEntityId(entityId);
				format.setFormatTypeCode(formatTypeCode);
				format.setFieldId(fieldId);
				format.setChartId(chartId);
				format.setSeriesId(seriesId);
				format.setAxisCode(axisCode);
				getReportFormatList().add(format);
			}
			ReportFormatFilter filter = FormatTables.findFilter(entityCode, formatTypeCode);
			if (filter == null) {
				format.setFormatCode(value);
			} else {
				switch (filter.getUsingField()) {
					case 1:
						format.setFormatCode(value);
						break;
					case 2:
						try {
							if (value == null) {
								format.setFormatValue(null);
							} else {
								format.setFormatValue(Integer.valueOf(value));
							}
						} catch (Exception ex) {
							// A value that is not an integer removes the entry from the list. This
							// also applies to an entry that existed before the call.
							getReportFormatList().remove(format);
						}
						break;
					case 3:
						format.setDescription(value);
						break;
					default:
						format.setFormatCode(value);
						break;
				}
			}
		}
	}

	// key format: fieldId|className|parameterKey
	public String getMappedFormatParameter(String key) {
		String[] parts = key.split("\\|", -1);
		// The field id must be numeric, or this throws NumberFormatException. The lookup is made
		// on the merged parameter set, not only on this report's own entries.
		ReportFieldParameterBean rfpb = getMergedFieldParameters(Integer.valueOf(parts[0]), parts[1]).get(parts[2]);
		if (rfpb == null) {
			return null;
		}
		return rfpb.getParameterValue();
	}

	public void setMappedFormatParameter(String key, String value) {
		String[] parts = key.split("\\|", -1);
		Integer fieldId = Integer.valueOf(parts[0]);
		ReportFieldParameterBean rfpb = null;
		if (getReportFieldParameters() == null) {
			setReportFieldParameters(new ArrayList<ReportFieldParameterBean>());
		}
		// Only report-level entries match: same view, a report id that is neither null nor zero,
		// and the same field, class and key. View-level entries are never changed here.
		for (ReportFieldParameterBean param : getReportFieldParameters()) {
			if (getReportHeader().getViewId().equals(param.getViewId()) && param.getReportId() != null
					&& !Const.ZERO.equals(param.getReportId()) && "REPORTFIELD".equals(param.getEntityTypeCode())
					&& fieldId.equals(param.getEntityId()) && parts[1].equals(param.getClassName())
					&& parts[2].equals(param.getParameterKey())) {
				rfpb = param;
				break;
			}
		}
		if (rfpb == null) {
			rfpb = new ReportFieldParameterBean();
			rfpb.setViewId(getReportHeader().getViewId());
			rfpb.setReportId(getReportHeader().getReportId());
			rfpb.setEntityTypeCode("REPORTFIELD");
			rfpb.setEntityId(fieldId);
			rfpb.setClassName(parts[1]);
			rfpb.setParameterKey(parts[2]);
			rfpb.setUserVisible(Boolean.TRUE);
			getReportFieldParameters().add(rfpb);
			// The definition's per-entity index is reset so that the appended entry is visible to
			// later lookups.
			reportDefinition.resetReportFieldsParametersByEnityId();
		}
		rfpb.setParameterValue(value);
	}
	
	/**
	 * Date annotation shown on a report. The visible flag always starts false, whatever the other
	 * arguments are.
	 */
	public static class DateAnnotation implements Serializable {

		private int key;
		private String text;
		private String dateType;
		private java.util.Date startDate;
		private java.util.Date endDate;
		private TextEntityBean teb;
		private String visibility;
		private String level;
		private String rangeColour;
		private String tag;
		private boolean visible;
		private boolean parentOwned;
		
		private String usingFilter;
		private String filterVal;
		private String filterDisplayVal;
		
		// List of users that this annotation is visible to
		private ArrayList<Integer> visToUsers;

		// List of groups that this annotation is visible to
		private ArrayList<Integer> visToGroups;
		
		private String modifierName;
		
		public DateAnnotation(
				int key
				, String text
				, String dateType
				, java.util.Date startDate
				, java.util.Date endDate
				, TextEntityBean teb
				, String visibility
				, String level
				, String rangeColour
				, String tag
				, boolean parentOwned 
				, String usingFilter
				, String filterVal
				, String filterDisplayVal
				, ArrayList<Integer> visToUsers
				, ArrayList<Integer> visToGroups
				, String modifierName
		) {
			this.key = key;
			this.text = text;
			this.dateType = dateType;
			this.startDate = startDate;
			this.endDate = endDate;
			this.teb = teb;
			this.visibility = visibility;
			this.level = level;
			this.rangeColour= rangeColour;
			this.tag = tag;
			this.visible = false;
			this.parentOwned = parentOwned;
			this.usingFilter = usingFilter;
			this.filterVal = filterVal;
			this.filterDisplayVal = filterDisplayVal;
			
			this.visToUsers = visToUsers;
			this.visToGroups = visToGroups;
			
			this.modifierName = modifierName;
		}
		
		public int getKey() {
			return key;
		}
		public void setKey(int key) {
			this.key = key;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		} 
		public String getDateType() {
			return dateType;
		}
		public void setDateType(String dateType) {
			this.dateType = dateType;
		}
		public java.util.Date getStartDate() {
			return startDate;
		}
		public void setStartDate(java.util.Date startDate) {
			this.startDate = startDate;
		}
		public java.util.Date getEndDate() {
			return endDate;
		}
		public void setEndDate(java.util.Date endDate) {
			this.endDate = endDate;
		}
		public TextEntityBean getTeb() {
			return teb;
		}
		public void setTeb(TextEntityBean teb) {
			this.teb = teb;
		}
		public String getVisibility() {
			return visibility;
		}
		public void setVisibility(String visibility) {
			this.visibility = visibility;
		}
		public String getLevel() {
			return level;
		}
		public void setLevel(String level) {
			this.level = level;
		}
		
		public String getRangeColour() {
			return rangeColour;
		}
		
		public void setRangeColour(String rangeColour) {
			this.rangeColour = rangeColour;
		}	
		
		public String getTag() {
			return tag;
		}
		
		public void setTag(String tag) {
			this.tag = tag;
		}
		
		public boolean getVisible() {
			return this.visible;
		}
		
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		public boolean getParentOwned() {
			return this.parentOwned;
		}
		
		public String getUsingFilter() {
			return usingFilter;
		}

		public void setUsingFilter(String usingFilter) {
			this.usingFilter = usingFilter;
		}

		public String getFilterVal() {
			return filterVal;
		}

		public void setFilterVal(String filterVal) {
			this.filterVal = filterVal;
		}
		public String getFilterDisplayVal() {
			return filterDisplayVal;
		}

		public void setFilterDisplayVal(String filterDisplayVal) {
			this.filterDisplayVal = filterDisplayVal;
		}

		public ArrayList<Integer> getVisToUsers() {
			// Created on first access, so callers never get null and can add to the returned list.
			if (visToUsers==null) {
				visToUsers = new ArrayList<Integer>();
			}
			return visToUsers;
		}

		public void setVisToUsers(ArrayList<Integer> visToUsers) {
			this.visToUsers = visToUsers;
		}

		public ArrayList<Integer> getVisToGroups() {
			if (visToGroups==null) {
				visToGroups = new ArrayList<Integer>();
			}
			return visToGroups;
		}

		public void setVisToGroups(ArrayList<Integer> visToGroups) {
			this.visToGroups = visToGroups;
		}

		public String getModifierName() {
			return modifierName;
		}

		public void setModifierName(String modifierName) {
			this.modifierName = modifierName;
		}
	}

	/**
	 * Tree of alert conditions. Children are ReportFilterBeans or nested groups, evaluated left to
	 * right.
	 */
	private class AlertFilterGroup implements
			Serializable {
		private static final int OPERATOR_AND = 1;
		private static final int OPERATOR_OR = 2;
		
		/**
		 * List of either ReportFilterBeans or AlertFilterGroups
		 */
		private ArrayList<Object> children = null;
		private AlertFilterGroup parent = null;

		public AlertFilterGroup(AlertFilterGroup parent) {
			this.parent = parent;
			this.children = new ArrayList<Object>();
		}

		public ArrayList<Object> getChildren() {
			return children;
		}

		public void setChildren(ArrayList<Object> children) {
			this.children = children;
		}
		
		public AlertFilterGroup addChildGroup() {
			AlertFilterGroup g = new AlertFilterGroup(this);
			children.add(g);
			return g;
		}
		
		public void addFilter(ReportFilterBean rfb) {
			children.add(rfb);
		}
		
		public AlertFilterGroup getParent2() {
			return parent;
		}

		public void setParent2(AlertFilterGroup parent) {
			this.parent = parent;
		}
		
		// NOTE: assumes each child has the same operation type
		public int getOperator() {
			// The first child decides the operator, so an empty group throws
			// IndexOutOfBoundsException. A null operator on a filter throws NullPointerException.
			Object child = children.get(0);
			if (child instanceof ReportFilterBean) {
				ReportFilterBean rfb = (ReportFilterBean) child;
				if (rfb.getWhereClauseOperator().equals("AND")) {
					return OPERATOR_AND;
				} else if (rfb.getWhereClauseOperator().equals("OR")) {
					return OPERATOR_OR;
				}
			} else if (child instanceof AlertFilterGroup) {
				AlertFilterGroup grp = (AlertFilterGroup) child;
				return grp.getOperator();	
			}
			log.warn("Unknown Child Type in Alert Child list");
			return OPERATOR_AND;	
		}
		
		/**
		 * Conditions fold left to right with no AND-before-OR precedence. For example, a OR b AND
		 * c is evaluated as (a OR b) AND c.
		 */
		public boolean matches(Object[] row, Object[][] rows, ReportAlertBean rab) {
			Boolean r = null;
			Iterator<Object> it = children.iterator();
			while ( it.hasNext()) {
				Object child = it.next();
				Object indicatorValue = null;
				boolean rfbResult = false;			
				if (child instanceof ReportFilterBean) {
					ReportFilterBean rfb = (ReportFilterBean) child;
					
					ReportFieldBean rfdb = getFields().get(rfb.getFieldId());
					CustomFormatter cf = UserInputParametersProcess.getCustomFormatter(rfdb.getCustomDataType());
					if (cf.compareConditionalAgainstFormattedValue()) {
						for (UserInputParameters.Parameter param : cf.getParameters()) {
							cf.setParameterValue(param.getUniqueKey(), 
									getMappedFormatParameter(rfdb.getFieldId() +"|"+ rfdb.getCustomDataType() + "|" +  param.getUniqueKey()));			
						}
					}					
					
					int colIdx = findColumn(rfb.getFieldId());
					if (colIdx<0) {
						// A condition whose column is not in the result fails the whole group
						// immediately, not just this term.
						return false;
					} else {
						if ("COMPARECOLUMN".equals(rab.getValueTypeCode())) {
							int compareColIdx = findColumn(rfb.getCompareFieldId());
							
							if (compareColIdx<0) {
								return false;
							}
							rfbResult = rfb.alertValueMatch(row[colIdx], row[compareColIdx]);
						} else {
							Object value = null;
							if ("VALUE".equals(rab.getValueTypeCode())) {
								value = row[colIdx];
								
								if (null != cf && cf.compareConditionalAgainstFormattedValue()) {
									try {
										value = cf.render(value, 2);
									} catch (Exception ex) {
										log.error(ex,ex);
									}	
								}
							} else if ("PERCENTOFMAX".equals(rab.getValueTypeCode())) {
								value = getPercentOfMaxValue(rows, colIdx, row[colIdx]);
							} else if ("PERCENTOFTOTAL".equals(rab.getValueTypeCode())) {
								value = getPercentOfTotalValue(rows, colIdx, row[colIdx]);
							} else if ("PERCENTOFCOLUMN".equals(rab.getValueTypeCode())) {
								int compareColIdx = findColumn(rfb.getCompareFieldId());
								value = getPercentOfColumn(row, colIdx, compareColIdx);
							}
							rfbResult = rfb.alertMatch(value, ReportWrapperBean.this, row);
						} 
					}
					// The first term's own operator is ignored because there is nothing yet to
					// combine it with. An unrecognised operator leaves the running result
					// unchanged.
					if (r==null) {
						r = rfbResult;
					} else {
						if (rfb.getWhereClauseOperator().equals("AND")) {
							r = r && rfbResult;
						} else if (rfb.getWhereClauseOperator().equals("OR")) {
							r = r || rfbResult;
						}
					}
				} else if (child instanceof AlertFilterGroup){
					AlertFilterGroup grp = (AlertFilterGroup) child;
					rfbResult = grp.matches(row, rows, rab);
					
					// A nested group joins its siblings with the operator of its own first child.
					int operator = grp.getOperator();
					if (r==null) {
						r = new Boolean(rfbResult);
					} else {
						switch (operator) {
							case OPERATOR_AND:
								r = r && rfbResult;
									
								break;
							case OPERATOR_OR:
								r = r || rfbResult;
	
								break;
							default:
								break;
						}
					}
				} 
			}
			// A group with no evaluable children never matches.
			if (r==null) {
				return false;
			}
			return r.booleanValue();
		}

		public String toWhereClause(ReportWrapperBean rwb) {
			StringBuffer sb = new StringBuffer(2000);
			Iterator<Object> it = children.iterator();
			while ( it.hasNext()) {
				Object child = it.next();
				if (child instanceof ReportFilterBean) {
					ReportFilterBean rfb = (ReportFilterBean) child;
					ReportFieldTemplateBean rft = rwb.getTemplateForField(rfb.getFieldId());
					// Every filter is prefixed with its own operator, including the first. A
					// filter with no template is written as the literal "null".
					sb.append(rfb.getWhereClauseOperator());
					sb.append(" ");
					if (rft == null){
						sb.append("null");
					} else {
						sb.append(rft.getColumnName());
					}
					sb.append(" ");
					sb.append(rfb.getColumnOperator());
					sb.append(" ");
					sb.append(rfb.getDisplayString(rwb, null, null));
					sb.append(" ");
					
				} else if (child instanceof AlertFilterGroup){
					// A nested group is wrapped in parentheses with no operator written before it.
					sb.append(" ( ");
					AlertFilterGroup grp = (AlertFilterGroup) child;
					sb.append(grp.toWhereClause(rwb));
					sb.append(" ) ");
				}
			}
			return sb.toString();
		}
	}
	
	
	public Number getPercentValue(ReportAlertBean rab, Object[][] rows, Object[] row, Object value) {
		int colIdx = findColumn(rab.getFieldId());
		if ("PERCENTOFMAX".equals(rab.getValueTypeCode())) {
			return getPercentOfMaxValue(rows, colIdx, value);
		} else if ("PERCENTOFTOTAL".equals(rab.getValueTypeCode())) {
			return getPercentOfTotalValue(rows, colIdx, value);
		} else if ("PERCENTOFCOLUMN".equals(rab.getValueTypeCode())) {
			// the first logic filter holds the compare column
			int compareColIdx = findColumn(((ReportFilterBean) rab.getLogicFilters().get(0)).getCompareFieldId());
			return getPercentOfColumn(row, colIdx, compareColIdx);
		}
		// Value types other than the three percentage types yield null.
		return null;
	}
	
	/**
	 * Percent of the column maximum, to 10 decimal places. For example, a column of 20, 50 and 40
	 * with a value of 20 gives 20*100/50 = 40.0000000000.
	 */
	private BigDecimal getPercentOfMaxValue(Object[][] rows, int colIdx,
			Object compareValue) {
		if (compareValue == null) {
			return null;
		}
		if (!(compareValue instanceof Number)) {
			return null;
		}
		BigDecimal maxValue = null;
		Object value = null;
		
		if (rows == null) {
			return null;			
		}
		for (Object[] row: rows) {
			// Null cells are skipped. A non-numeric cell throws NumberFormatException from the
			// BigDecimal constructor.
			if (row[colIdx] != null) {
				if (row[colIdx] instanceof BigDecimal) {
					value = (BigDecimal) row[colIdx];
				} else {
					value = new BigDecimal(row[colIdx].toString());
				}
				if (maxValue == null) {
					maxValue = (BigDecimal) value;
				} else {
					maxValue = maxValue.max( (BigDecimal) value);
				}
			}
		}
		if (maxValue ==null) {
			return null;
		}
		// A zero maximum returns zero, unlike percent of total, which returns null when the total
		// is zero.
		if (maxValue.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal compareDecimal;
		if (compareValue instanceof BigDecimal) {
			compareDecimal = (BigDecimal) compareValue;
		} else {
			compareDecimal = new BigDecimal(compareValue.toString());
		}
		return compareDecimal.multiply(new BigDecimal("100")).divide(maxValue, 10, RoundingMode.HALF_UP);
	}
	
	/**
	 * Percent of the column total, to 10 decimal places. For example, 20 + 50 + 30 = 100, so a
	 * value of 20 gives 20.0000000000.
	 */
	private BigDecimal getPercentOfTotalValue(Object[][] rows, int colIdx,
			Object compareValue) {
		if (compareValue == null) {
			return null;
		}
		if (rows == null) {
			return null;			
		}
		if (!(compareValue instanceof Number)) {
			return null;
		}
		
		BigDecimal totalValue = Const.BDZERO;
		Object value = null;		
		for (Object[] row: rows) {
			if (row[colIdx] != null) {
				if (row[colIdx] instanceof BigDecimal) {
					value = (BigDecimal) row[colIdx];
				} else {
					value = new BigDecimal(row[colIdx].toString());
				}
				totalValue = totalValue.add((BigDecimal)value);				
			}
		}
		// A zero total, including an all-null column, returns null to avoid division by zero.
		if (totalValue.compareTo(Const.BDZERO) == 0) {
			return null;
		}
		BigDecimal compareDecimal;
		if (compareValue instanceof BigDecimal) {
			compareDecimal = (BigDecimal) compareValue;
		} else {
			compareDecimal = new BigDecimal(compareValue.toString());
		}
		return compareDecimal.multiply(new BigDecimal("100")).divide(totalValue, 10, RoundingMode.HALF_UP);
	}
	
	/**
	 * Percent of another column in the same row. For example, 30 against 120 gives 25.0000000000.
	 */
	private Number getPercentOfColumn(Object[] row, int colIdx, int compareColIdx) {
		if (row == null) {
			return null;
		}
		Object value = row[colIdx];
		if (value == null) {
			return null;
		}
		
		if (!(value instanceof Number)) {
			return null;
		}

		Object compareValue = null;
		BigDecimal compareDecimal = null;
		BigDecimal valueDecimal;
		
		if (row[compareColIdx] == null) {
			return null;
		}
		if (row[compareColIdx] instanceof BigDecimal) {
			compareDecimal = (BigDecimal) row[compareColIdx];
		} else {
			try {
				// A compare cell that cannot be parsed yields null rather than an exception.
				compareDecimal = new BigDecimal(row[compareColIdx].toString());
			} catch (Exception ex){
				return null;
			}
		}

		if (value instanceof BigDecimal) {
			valueDecimal = (BigDecimal) value;
		} else {
			valueDecimal = new BigDecimal(value.toString());
		}
		// A zero divisor returns a Double infinity instead of a BigDecimal. A zero or positive
		// value gives positive infinity.
		if (compareDecimal.compareTo(BigDecimal.ZERO) == 0) {
			if (valueDecimal.compareTo(BigDecimal.ZERO) >= 0) {
				return Double.POSITIVE_INFINITY;
			}
			return Double.NEGATIVE_INFINITY;
		}

		return valueDecimal.multiply(new BigDecimal("100")).divide(compareDecimal, 10, RoundingMode.HALF_UP);
	}
	
	public Map<Integer, ReportFilterBean> getDashFilters() {
		// Created on the wrapped definition, so the map is shared with the definition, not with
		// this wrapper.
		if (reportDefinition.getDashFilters() == null) {
			reportDefinition.setDashFilters(new HashMap<Integer, ReportFilterBean>());
		}
		return reportDefinition.getDashFilters();
	}

	public void setDashFilters(Map<Integer, ReportFilterBean> dashFilters) {
		reportDefinition.setDashFilters(dashFilters);
	}
	
	public Map<Integer, String[]> getDashFilterValues() {
		if (dashFilterValues==null) {
			dashFilterValues = new HashMap<Integer, String[]>();
		}
		return dashFilterValues;
	}

	public void setDashFilterValues(Map<Integer, String[]> dashFilterValues) {
		this.dashFilterValues = dashFilterValues;
	}
	public boolean hasAppendSubQueries() {
		if (getRabList() == null) {
			return false;
		}
		for (ReportAssociateBean rab:getRabList()) {
			if ("SUBQUERY".equals(rab.getRltshpTypeCode())) {
				// Any of the three append placements counts; union placements are checked
				// separately below.
				if ("APPEND".equals(rab.getPlacementCode())
						|| "APPENDLEFT".equals(rab.getPlacementCode())
						|| "APPENDINNER".equals(rab.getPlacementCode()) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasUnionSubQueries() {
		if (getRabList() == null) {
			return false;
		}
		for (ReportAssociateBean rab:getRabList()) {
			if ("SUBQUERY".equals(rab.getRltshpTypeCode())) {
				if ("UNION".equals(rab.getPlacementCode())
						|| "UNIONALL".equals(rab.getPlacementCode())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean calcFieldUsesOtherSources(Integer fieldId) {
		ReportFieldTemplateBean rftb = getTemplateForField(fieldId);		
		if (rftb == null) {
			return false;
		}
		return calcFieldUsesOtherSources(rftb);
	}

}
