/*
 * Holds the settings of one report column as a mutable entity bean that records whether it needs
 * saving. Every setter checks the change status first. While the status is anything but unchanged,
 * a setter assigns freely. While it is unchanged, a setter assigns only a real difference and then
 * marks the bean as updated. A persistence layer can read getEBChangeStat and call
 * resetEBChangeStat once the row is saved. Equality and hashing use six layout fields and ignore
 * the ids, and getEffectiveFieldTypeCode decides measure versus dimension from the group function,
 * the converted data type and a demographic looked up in GeoPackCache.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.geopack.GeoPackDemographic;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Implements Comparator, but compare returns 1 when the six layout fields match and 0 otherwise.
 * It therefore serves equals as a match test and does not order beans.
 */
public class ReportFieldBean implements Serializable, EntityBean,Comparator
{
	public ReportFieldBean(){}
	
	/**
	 * Assigns every field directly instead of through the setters. A bean built here keeps its
	 * initial EBC_INSERT status whatever values it receives.
	 */
	public ReportFieldBean(Integer reportId, String columnHeading, Integer sortOrder, Integer breakOrder, String groupFunctionCode, Integer chartAxisOrder, String chartAxisCode, Boolean clientViewFlag, String outputLocationCode, String fieldTypeCode, Boolean hideFlag, String rankCode, Integer maxDrillLevel, String trendCode, Integer fieldId, Integer fieldTemplateId, String customDataType, String convertedDataType, String geoPackDemographicUUID,String geoPackAliasUUID)
	{
	
	this.reportId=reportId;
	this.columnHeading=columnHeading;
	this.sortOrder=sortOrder;
	this.breakOrder=breakOrder;
	this.groupFunctionCode=groupFunctionCode;
	this.chartAxisOrder=chartAxisOrder;
	this.chartAxisCode=chartAxisCode;
	this.clientViewFlag=clientViewFlag;
	this.outputLocationCode=outputLocationCode;
	this.fieldTypeCode=fieldTypeCode;
	this.hideFlag=hideFlag;
	this.rankCode=rankCode;
	this.maxDrillLevel=maxDrillLevel;
	this.trendCode=trendCode;
	this.fieldId=fieldId;
	this.fieldTemplateId=fieldTemplateId;
	this.customDataType=customDataType;
	this.convertedDataType=convertedDataType;
	this.geoPackDemographicUUID=geoPackDemographicUUID;
	this.geoPackAliasUUID=geoPackAliasUUID;
	
	}
	
	public static final String cvsId = "$Id: ReportFieldBean.java,v 1.28 2014/06/25 01:40:26 jdoe Exp $";
	
	private Integer reportId=null;
	private String columnHeading=null;
	private Integer sortOrder=null;
	private Integer breakOrder=null;
	private String groupFunctionCode=null;
	@Deprecated
	private Integer chartAxisOrder=null;
	@Deprecated
	private String chartAxisCode=null;
	private Boolean clientViewFlag=null;
	private String outputLocationCode=null;
	private String fieldTypeCode=null;
	private Boolean hideFlag=null;
	private String rankCode=null;
	private Integer maxDrillLevel=null;
	private String trendCode=null;
  private Integer fieldId=null;
  private Integer fieldTemplateId=null;
  private String customDataType=null;
  private String convertedDataType=null;
	private String geoPackDemographicUUID=null;
	private String geoPackAliasUUID=null;

  /**
   * Not set by either constructor and not copied by duplicate. It stays null until getAlerts
   * creates an empty list on first access.
   */
  private ArrayList <ReportAlertBean> alerts;

    public ArrayList<ReportAlertBean>getAlerts(){if(alerts==null)alerts=new ArrayList(); return alerts;}
  public void setAlerts(ArrayList<ReportAlertBean> alerts){this.alerts= alerts;}   

  
  /**
   * Joins the two ids with a pipe, so reportId 12 and fieldId 7 give "12|7". A null reportId or
   * fieldId throws NullPointerException.
   */
  public String getPrimaryKey()
  {
    return reportId.toString()+"|"+fieldId.toString();
  }
	
	

	/******Standard access methods to check and set dirty flags and retrieve bean values**********/
	// change status: 0 unchanged, 1 update, 2 insert, 3 delete
	private byte ReportFieldChangeStat = EBC_INSERT;
	
	public byte getEBChangeStat( )
	{
		return ReportFieldChangeStat;
	}
	
	public void setEBChangeStat( byte changeStat )
	{
		ReportFieldChangeStat = changeStat;
	}
	
	/**
	 * After a save, call this so that later setters mark the bean as updated only when a value
	 * really changes.
	 */
	public void resetEBChangeStat( )
	{
		ReportFieldChangeStat = EBC_UNCHANGED;
	}
	
	public Integer getReportId( )
	{
		return reportId;
	}
	
	public void setReportId( Integer thisVal )
	{
		// Outside the unchanged status the value is stored without comparison, so an insert or
		// delete status is never downgraded to update. When unchanged, the value is stored and the
		// status set to update only if exactly one side is null or both differ by equals. For
		// example, 5 to 5 changes nothing, while 5 to null or null to 5 marks an update. The other
		// Integer and Boolean setters follow this pattern.
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.reportId = thisVal;
		else
			if ( (this.reportId != null || thisVal != null) &&
				 ( this.reportId == null || thisVal == null || !thisVal.equals(this.reportId) ) )
			{
				this.reportId = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	public String getColumnHeading( )
	{
		// Replaces a null heading with "" in the field itself without touching the change status.
		// After any get, a later setColumnHeading compares against "" rather than null.
		if(columnHeading==null) columnHeading = "";
		return columnHeading;
	}
	
	public void setColumnHeading( String thisVal )
	{
		// The String setters add a middle clause that ignores a move from null to a blank value.
		// For example, null to "  " leaves the field null and the status unchanged, but "" to "  "
		// stores the new value and marks an update because the old value is not null.
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.columnHeading = thisVal;
		else
			if ( (this.columnHeading != null || thisVal != null) &&
				 ( this.columnHeading != null || thisVal == null || !thisVal.trim().equals("") ) &&
				 ( this.columnHeading == null || thisVal == null || !thisVal.equals(this.columnHeading) ) )
			{
				this.columnHeading = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	public Integer getSortOrder( )
	{
		return sortOrder;
	}
	
	public void setSortOrder( Integer thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.sortOrder = thisVal;
		else
			if ( (this.sortOrder != null || thisVal != null) &&
				 ( this.sortOrder == null || thisVal == null || !thisVal.equals(this.sortOrder) ) )
			{
				this.sortOrder = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	public Integer getBreakOrder( )
	{
		return breakOrder;
	}
	
	public void setBreakOrder( Integer thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.breakOrder = thisVal;
		else
			if ( (this.breakOrder != null || thisVal != null) &&
				 ( this.breakOrder == null || thisVal == null || !thisVal.equals(this.breakOrder) ) )
			{
				this.breakOrder = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	public String getGroupFunctionCode( )
	{
		return groupFunctionCode;
	}
	
	public void setGroupFunctionCode( String thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.groupFunctionCode = thisVal;
		else
			if ( (this.groupFunctionCode != null || thisVal != null) &&
				 ( this.groupFunctionCode != null || thisVal == null || !thisVal.trim().equals("") ) &&
				 ( this.groupFunctionCode == null || thisVal == null || !thisVal.equals(this.groupFunctionCode) ) )
			{
				this.groupFunctionCode = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	public Boolean getClientViewFlag( )
	{
		return clientViewFlag;
	}
	
	public void setClientViewFlag( Boolean thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.clientViewFlag = thisVal;
		else
			if ( (this.clientViewFlag != null || thisVal != null) &&
				 ( this.clientViewFlag == null || thisVal == null || !thisVal.equals(this.clientViewFlag) ) )
			{
				this.clientViewFlag = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	
	public String getOutputLocationCode( )
	{
		return outputLocationCode;
	}
	
	public void setOutputLocationCode( String thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
		{
			this.outputLocationCode = thisVal;
		}
		else
		{
			if ( (this.outputLocationCode != null || thisVal != null) &&
				 ( this.outputLocationCode != null || thisVal == null || !thisVal.trim().equals("") ) &&
				 ( this.outputLocationCode == null || thisVal == null || !thisVal.equals(this.outputLocationCode) ) )
			{
				this.outputLocationCode = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
		}
	}
	
	
	public String getFieldTypeCode( )
	{
		return fieldTypeCode;
	}
	
	public void setFieldTypeCode( String thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.fieldTypeCode = thisVal;
		else
			if ( (this.fieldTypeCode != null || thisVal != null) &&
				 ( this.fieldTypeCode != null || thisVal == null || !thisVal.trim().equals("") ) &&
				 ( this.fieldTypeCode == null || thisVal == null || !thisVal.equals(this.fieldTypeCode) ) )
			{
				this.fieldTypeCode = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	
	public Boolean getHideFlag( )
	{
		return hideFlag;
	}
	
	public void setHideFlag( Boolean thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.hideFlag = thisVal;
		else
			if ( (this.hideFlag != null || thisVal != null) &&
				 ( this.hideFlag == null || thisVal == null || !thisVal.equals(this.hideFlag) ) )
			{
				this.hideFlag = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	
	public String getRankCode( )
	{
		return rankCode;
	}
	
	public void setRankCode( String thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.rankCode = thisVal;
		else
			if ( (this.rankCode != null || thisVal != null) &&
				 ( this.rankCode != null || thisVal == null || !thisVal.trim().equals("") ) &&
				 ( this.rankCode == null || thisVal == null || !thisVal.equals(this.rankCode) ) )
			{
				this.rankCode = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	
	public Integer getMaxDrillLevel( )
	{
		return maxDrillLevel;
	}
	
	public void setMaxDrillLevel( Integer thisVal )
	{
		if ( ReportFieldChangeStat != EBC_UNCHANGED )
			this.maxDrillLevel = thisVal;
		else
			if ( (this.maxDrillLevel != null || thisVal != null) &&
				 ( this.maxDrillLevel == null || thisVal == null || !thisVal.equals(this.maxDrillLevel) ) )
			{
				this.maxDrillLevel = thisVal;
				ReportFieldChangeStat = EBC_UPDATE;
			}
	}
	
	
	public String getTrendCode( )
	{
		return trendCode;
	}
	
	public void setTrendCode( String thisVal )
	{
		// States the same rule as setColumnHeading as three positive cases, and goes through
		// getEBChangeStat and setEBChangeStat rather than the status field. A null field given ""
		// stays null; a non-null field given null is cleared and marked as updated.
		if ( getEBChangeStat() != EBC_UNCHANGED )
			this.trendCode = thisVal;
		else
			if ( (this.trendCode == null && thisVal != null && thisVal.trim().length() > 0) ||
				 (this.trendCode != null && thisVal == null) ||
				 (this.trendCode != null && thisVal != null && !this.trendCode.equals(thisVal)) )
			{
				this.trendCode = thisVal;
				setEBChangeStat( EBC_UPDATE );
			}
	}
	
	
	public Integer getFieldId( ) {	return fieldId; }
	public void setFieldId( Integer thisVal )
	{
		// Integer id, so there is no blank check. Any move between null and a number, or between
		// two unequal numbers, marks an update when the bean was unchanged.
		if ( getEBChangeStat() != EBC_UNCHANGED )
			this.fieldId = thisVal;
		else
			if ( (this.fieldId == null && thisVal != null) ||
				 (this.fieldId != null && thisVal == null) ||
				 (this.fieldId != null && thisVal != null && !this.fieldId.equals(thisVal)) )
			{
				this.fieldId = thisVal;
				setEBChangeStat( EBC_UPDATE );
			}
	}
	
  
  public Integer getFieldTemplateId( ) {  return fieldTemplateId; }
  public void setFieldTemplateId( Integer thisVal )
  {
    if ( getEBChangeStat() != EBC_UNCHANGED )
      this.fieldTemplateId = thisVal;
    else
      if ( (this.fieldTemplateId == null && thisVal != null) ||
         (this.fieldTemplateId != null && thisVal == null) ||
         (this.fieldTemplateId != null && thisVal != null && !this.fieldTemplateId.equals(thisVal)) )
      {
        this.fieldTemplateId = thisVal;
        setEBChangeStat( EBC_UPDATE );
      }
  }
  
	
	public String getCustomDataType( )
	{
		return customDataType;
	}
	
	public void setCustomDataType( String thisVal )
	{
		if ( getEBChangeStat() != EBC_UNCHANGED )
			this.customDataType = thisVal;
		else
			if ( (this.customDataType == null && thisVal != null && thisVal.trim().length() > 0) ||
				 (this.customDataType != null && thisVal == null) ||
				 (this.customDataType != null && thisVal != null && !this.customDataType.equals(thisVal)) )
			{
				this.customDataType = thisVal;
				setEBChangeStat( EBC_UPDATE );
			}
	}
	
	
	public String getConvertedDataType( )
	{
		return convertedDataType;
	}
	
	public void setConvertedDataType( String thisVal )
	{
		if ( getEBChangeStat() != EBC_UNCHANGED )
			this.convertedDataType = thisVal;
		else
			if ( (this.convertedDataType == null && thisVal != null && thisVal.trim().length() > 0) ||
				 (this.convertedDataType != null && thisVal == null) ||
				 (this.convertedDataType != null && thisVal != null && !this.convertedDataType.equals(thisVal)) )
			{
				this.convertedDataType = thisVal;
				setEBChangeStat( EBC_UPDATE );
			}
	}
	
	
	/**
	 * Return a copy of this object with the same change status as the original
	 */
	public ReportFieldBean duplicate()
	{
        // Builds the copy with new boxed and String instances field by field. The two deprecated
        // chart-axis arguments are passed as null, so copies drop those values. The alerts list is
        // not carried over.
        ReportFieldBean retVal = new ReportFieldBean(
            reportId==null?null:new Integer(reportId.intValue()),
            columnHeading==null?null:new String(columnHeading),
            sortOrder==null?null:new Integer(sortOrder.intValue()),
            breakOrder==null?null:new Integer(breakOrder.intValue()),
            groupFunctionCode==null?null:new String(groupFunctionCode),
            null,
            null,
            clientViewFlag==null?null:new Boolean(clientViewFlag.booleanValue()),
            outputLocationCode==null?null:new String(outputLocationCode),
            fieldTypeCode==null?null:new String(fieldTypeCode),
            hideFlag==null?null:new Boolean(hideFlag.booleanValue()),
            rankCode==null?null:new String(rankCode),
            maxDrillLevel==null?null:new Integer(maxDrillLevel.intValue()),
            trendCode==null?null:new String(trendCode),
            fieldId==null?null:new Integer(fieldId.intValue()),
            fieldTemplateId==null?null:new Integer(fieldTemplateId.intValue()),
            customDataType==null?null:new String(customDataType),
            convertedDataType==null?null:new String(convertedDataType),
            geoPackDemographicUUID==null?null:new String(geoPackDemographicUUID),
            geoPackAliasUUID==null?null:new String(geoPackAliasUUID));
        // Needed because the constructor leaves the copy at EBC_INSERT. Without this line, a
        // duplicated unchanged bean would look like a new row.
        retVal.setEBChangeStat(ReportFieldChangeStat);       
        return retVal;
          
    }
	
	/**
	 * returns a string describing the contents of this bean and it's change status
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("ReportField Bean Contents:\n");
		// A status outside the four constants appends no status line, and the field lines follow
		// directly.
		switch(ReportFieldChangeStat){
		 case EBC_UNCHANGED: sb.append("Change Stat: UNCHANGED"); break; 
		 case EBC_UPDATE: sb.append("Change Stat: UPDATE");break; 
		 case EBC_INSERT: sb.append("Change Stat: INSERT");break;
		 case EBC_DELETE: sb.append("Change Stat: DELETE");break;
		}
		sb.append("\nReportId: ").append(reportId);
		sb.append("\nColumnHeading: ").append(columnHeading);
		sb.append("\nSortOrder: ").append(sortOrder);
		sb.append("\nBreakOrder: ").append(breakOrder);
		sb.append("\nGroupFunctionCode: ").append(groupFunctionCode);
		sb.append("\nHyperlinkFlag: ").append(clientViewFlag);
		
		sb.append("\nOutputLocationCode: ").append(outputLocationCode);
		sb.append("\nFieldTypeCode: ").append(fieldTypeCode);
		
		sb.append("\nHideFlag: ").append(hideFlag);
		
		sb.append("\nRankCode: ").append(rankCode);
		
		sb.append("\nMaxDrillLevel: ").append(maxDrillLevel);
		
		sb.append("\nTrendCode: ").append(trendCode);
		
		// The output includes neither the geo-pack UUIDs, the chart-axis fields nor the alerts.
		sb.append("\nFieldId: ").append(fieldId);
		sb.append("\nFieldTemplateId: ").append(fieldTemplateId);
		sb.append("\nCustomDataType: ").append(customDataType);
		sb.append("\nConvertedDataType: ").append(convertedDataType);
		
		return sb.toString();
	}
	
	
	/**
	 * Both arguments are cast before any check, so a non-ReportFieldBean argument throws
	 * ClassCastException. A null o2 returns 0, and a null o1 throws when its fields are read. Each
	 * field counts as a match when both values are null or equal. Example: template 3, sort 1
	 * against template 3, sort 2 returns 0 at the sort-order check, and only a match on all six
	 * fields reaches the final 1.
	 */
	public int compare( Object o1, Object o2)
	{
		ReportFieldBean bean1 = (ReportFieldBean) o1;
		ReportFieldBean bean2 = (ReportFieldBean) o2;
		
		if ( o2 == null ) { return 0; }
		
		if ( bean1.getFieldTemplateId() != null && !bean1.getFieldTemplateId().equals(bean2.getFieldTemplateId()) ) { return 0; }
		if ( bean1.getFieldTemplateId() == null && bean2.getFieldTemplateId() != null ) { return 0; }
		
		if ( bean1.getSortOrder() != null && !bean1.getSortOrder().equals(bean2.getSortOrder()) ) { return 0; }
		if ( bean1.getSortOrder() == null && bean2.getSortOrder() != null ) { return 0; }
		
		if ( bean1.getGroupFunctionCode() != null && !bean1.getGroupFunctionCode().equals(bean2.getGroupFunctionCode()) ) { return 0; }
		if ( bean1.getGroupFunctionCode() == null && bean2.getGroupFunctionCode() != null ) { return 0; }
		
		if ( bean1.getOutputLocationCode() != null && !bean1.getOutputLocationCode().equals(bean2.getOutputLocationCode()) ) { return 0; }
		if ( bean1.getOutputLocationCode() == null && bean2.getOutputLocationCode() != null ) { return 0; }
		
		if ( bean1.getFieldTypeCode() != null && !bean1.getFieldTypeCode().equals(bean2.getFieldTypeCode()) ) { return 0; }
		if ( bean1.getFieldTypeCode() == null && bean2.getFieldTypeCode() != null ) { return 0; }
		
		if ( bean1.getBreakOrder() != null && !bean1.getBreakOrder().equals(bean2.getBreakOrder()) ) { return 0; }
		if ( bean1.getBreakOrder() == null && bean2.getBreakOrder() != null ) { return 0; }
				return 1;
	}
	public boolean equals(Object o) {
		
		// The instanceof check rejects null and other types before compare casts o, so equals
		// never throws for those inputs.
		if(!(o instanceof ReportFieldBean)) return false;
		if(this.compare(this,o)==1) return true;
		return false;
	}
	/**
	 * Mixes the same six fields that compare checks, with null counted as 0, so beans equal under
	 * equals get equal hashes. Changing one of these fields while the bean sits in a hashed
	 * collection leaves it under its old hash.
	 */
	public int hashCode() {
		int h = 17;
		h = 31*h + (fieldTemplateId==null?0:fieldTemplateId.hashCode());
		h = 31*h + (sortOrder==null?0:sortOrder.hashCode());
		h = 31*h + (groupFunctionCode==null?0:groupFunctionCode.hashCode());
		h = 31*h + (outputLocationCode==null?0:outputLocationCode.hashCode());
		h = 31*h + (fieldTypeCode==null?0:fieldTypeCode.hashCode());
		h = 31*h + (breakOrder==null?0:breakOrder.hashCode());
		return h;
	}
	/**
	 * getGeoPackDemographicUUID
	 * @return String
	 */
	public String getGeoPackDemographicUUID() {
		return geoPackDemographicUUID;
	}

	/**
	 * setGeoPackDemographicUUID
	 * @param geoPackDemographicUUID
	 */
	public void setGeoPackDemographicUUID(String geoPackDemographicUUID) 
	{
		// Same rule as setTrendCode. A null UUID given a blank string stays null, and a non-null
		// UUID given null is cleared and marked as updated.
		if ( getEBChangeStat() != EBC_UNCHANGED )
			this.geoPackDemographicUUID = geoPackDemographicUUID;
		else
			if ( (this.geoPackDemographicUUID == null && geoPackDemographicUUID != null && geoPackDemographicUUID.trim().length() > 0) ||
				 (this.geoPackDemographicUUID != null && geoPackDemographicUUID == null) ||
				 (this.geoPackDemographicUUID != null && geoPackDemographicUUID != null && !this.geoPackDemographicUUID.equals(geoPackDemographicUUID)) )
			{
				this.geoPackDemographicUUID = geoPackDemographicUUID;
				setEBChangeStat( EBC_UPDATE );
			}
	}
	
	
	/**
	 * getGeoPackAliasUUID
	 * @return String
	 */
	public String getGeoPackAliasUUID() {
		return geoPackAliasUUID;
	}

	/**
	 * setGeoPackAliasUUID
	 * @param geoPackAliasUUID
	 */
	public void setGeoPackAliasUUID(String geoPackAliasUUID) {
		// Same rule as setGeoPackDemographicUUID, applied to the alias UUID.
		if ( getEBChangeStat() != EBC_UNCHANGED )
			this.geoPackAliasUUID = geoPackAliasUUID;
		else
			if ( (this.geoPackAliasUUID == null && geoPackAliasUUID != null && geoPackAliasUUID.trim().length() > 0) ||
				 (this.geoPackAliasUUID != null && geoPackAliasUUID == null) ||
				 (this.geoPackAliasUUID != null && geoPackAliasUUID != null && !this.geoPackAliasUUID.equals(geoPackAliasUUID)) )
			{
				this.geoPackAliasUUID = geoPackAliasUUID;
				setEBChangeStat( EBC_UPDATE );
			}
	}
	/**
	 * @param aggregateFieldTypeAsMeasure
	 * @return whether the field type is considered a measure (as opposed to a dimension)
	 */
	public boolean isFieldMeasure(boolean aggregateFieldTypeAsMeasure){
		// True only when the effective code is exactly "MEASURE". A null or any other code,
		// including "DIMENSION", gives false.
		return "MEASURE".equals(getEffectiveFieldTypeCode(aggregateFieldTypeAsMeasure));
	}
	/**
	 * @param aggregateFieldTypeAsMeasure
	 * @return Field Type as a dimension or a measure
	 */
	public String getEffectiveFieldTypeCode(boolean aggregateFieldTypeAsMeasure){
		// The local copy shadows the field, so the stored fieldTypeCode is never changed here.
		// Each later check overrides the earlier ones. Example: group function COUNT with
		// converted type TEXT gives MEASURE when the flag is false, but DIMENSION when it is true,
		// because the TEXT check runs after the COUNT check.
		String fieldTypeCode = this.fieldTypeCode;
		if("COUNT".equals(groupFunctionCode) || "COUNTDISTINCT".equals(groupFunctionCode)){
			fieldTypeCode = "MEASURE";
		}
		String convertedDataType = getConvertedDataType();
		if(aggregateFieldTypeAsMeasure && "NUMERIC".equals(convertedDataType)) {
			fieldTypeCode = "MEASURE";
		}
		//If datatype is a Text so it can't be a measure
		if(aggregateFieldTypeAsMeasure && "TEXT".equals(convertedDataType)){
			fieldTypeCode = "DIMENSION";
		}
		// A non-empty demographic UUID takes final precedence over everything above. If
		// GeoPackCache returns no demographic for it, the result from the earlier checks is kept.
		if(!UtilString.isNullOrEmpty(geoPackDemographicUUID)){
			GeoPackDemographic geoPackDemographic = GeoPackCache.GetDemographic(geoPackDemographicUUID);
			if(geoPackDemographic!=null)
			    fieldTypeCode = geoPackDemographic.getDemographicType();
		}
		return fieldTypeCode;
	}
}
