/*
 * Turns an olap4j CellSet, or raw row arrays, into flat report rows and splits those rows into
 * sections keyed by the values of the report's break fields. Each constructor fills the shared
 * brkFieldIds and dsFieldIds arrays before createSectionDataSets runs, because the grouping looks
 * up break columns through dsFieldIds. For a CellSet, either the modelled-query path or the
 * freehand MDX path builds the rows, substitutePackData then swaps geographic pack keys for pack
 * values, and the rows are grouped into OlapReportResultDataSet sections. reset regroups the
 * stored rows when only the break layout has changed, and getFlatDataSet and getAllData give rows
 * back to callers.
 */
package com.brinorix.mi.olap;

import com.brinorix.mi.data.GeoPackFieldHierarchyBean;
import com.brinorix.mi.data.GeoPackFieldRelationshipBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.geopack.GeoPack;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.geopack.GeoPackDemographic;
import com.brinorix.mi.geopack.GeoPackEntity;
import com.brinorix.mi.geopack.GeoPackLevel;
import com.brinorix.mi.process.GeoPackProcess;
import com.brinorix.util.UtilComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Member;

public class OlapStandardReportResult extends OlapReportResult
{
	private static final String cvsId="$Id: OlapStandardReportResult.java,v 1.3 2014/10/16 00:44:41 devuser Exp $";
	
	/**
	 * One entry per break section, in the order its break key first appears in the rows; when
	 * there are no breaks it holds a single section whose break values are null.
	 */
	private ArrayList<OlapReportResultDataSet> dataSets;
    /**
     * Field ids of the break fields in SortOrder order; null or empty means the result is not
     * split into sections.
     */
    private Integer[] brkFieldIds;
    /**
     * Field id for each row column, so index i of this array names column i of every row; break
     * grouping and pack substitution both find columns through it.
     */
    private Integer[] dsFieldIds;
    
	/**
	 * Keeps the given arrays as they are and groups rsData straight away, so each id in
	 * brkFieldIds must also appear in dsFieldIds.
	 */
	public OlapStandardReportResult(Object[][] rsData, Integer[] brkFieldIds, Integer[] dsFieldIds)
	{
		this.brkFieldIds = brkFieldIds;
        this.dsFieldIds = dsFieldIds;
        createSectionDataSets(rsData);
	}
	
	/*
	 *  Copies the flat data of another result
	 */
	public OlapStandardReportResult(OlapReportResult olapResult)
	{
		brkFieldIds = olapResult.getBrkFieldIds();
        dsFieldIds = olapResult.getFieldIds();
        // Each section of the source is rebuilt from its own rows, so the new result has the same
        // sections and break values, in the same order, as the source.
        dataSets = new ArrayList<OlapReportResultDataSet> ();
        for(OlapReportResultDataSet dataSet : olapResult.getDataSets())
        {
        	// With both flags false, getFlatDataSet copies every row element by element without
        	// converting any value.
        	Object[][] rsData = olapResult.getFlatDataSet(dataSet, false, false);
        	dataSets.add(new OlapReportResultDataSet(rsData, dataSet.getBreakValues()));
        }
	}
	
	/**
	 * dsFieldIds is only set inside the two flat data set builders, so one of them has to run
	 * before the pack field scan below reads it.
	 */
	public OlapStandardReportResult(CellSet cellSet, ReportWrapperBean report) throws OlapException
    {
		Object[][] rsData;
		if (report.isFreehandMDX())
			rsData = createFreehandFlatDataSet(cellSet, report);
		else
			rsData = createFlatDataSet(cellSet,report);
		
        // Replace any pack field values after extracting the result from the cellset
        if (rsData.length > 0)
        {
        	// Keyed by column index rather than field id, because substitutePackData rewrites
        	// rsRow[col] in place.
        	Map<Integer,ReportFieldBean> packFields = new HashMap<Integer,ReportFieldBean>();
	        for (int i = 0; i<dsFieldIds.length; i++)
	        {
	        	// dsFieldIds may hold ids that map to no field here; those are skipped by the null
	        	// check.
	        	ReportFieldBean field = report.getFields().get(dsFieldIds[i]);
	        	if (field != null && (field.getGeoPackDemographicUUID() != null || field.getGeoPackAliasUUID() != null))
	        		packFields.put(i, field);
	        }
        	
	        // The width of the first row is passed as the column count; every row built by the two
	        // builders has dsFieldIds.length columns.
	        substitutePackData(report,packFields,rsData,rsData[0].length);
        }
        
        // Grouping runs last so that section rows already carry the substituted pack values.
        createSectionDataSets(rsData);
    }
	
	/*
	 *  Called when view reset and structure may have changed
	 */
	public void reset(ReportWrapperBean rptWrapper)
	{
		// Double check that the fields have not changed
		Set<Integer> fieldIds = new HashSet<Integer>();
		// Fields that have an append child report id are not part of this result's columns, so
		// they are left out of the comparison.
		for (Integer fieldId : rptWrapper.getFields().keySet())
		{
			if (rptWrapper.getAppendChildReportId(fieldId) != null)
				continue;
			fieldIds.add(fieldId);
		}
		// When the current non-appended fields differ from the stored columns, the method returns
		// and keeps the old sections and break ids.
		if (!fieldIds.equals(new HashSet<Integer>( Arrays.asList(dsFieldIds))))
			return;
		
		// The equality check above means every break field found here is already a column in
		// dsFieldIds, which createSectionDataSets relies on.
		List<ReportFieldBean> brkFields = new ArrayList<ReportFieldBean>();
        for (ReportFieldBean field : rptWrapper.getFields().values())
        {
			if (rptWrapper.getAppendChildReportId(field.getFieldId()) != null)
				continue;
        	if (!"BREAK".equals(field.getOutputLocationCode()))
        		continue;
        	
        	brkFields.add(field);
        }
        
        // Sort the break fields
        Collections.sort(brkFields, new UtilComparator("SortOrder"));
        
        if (brkFields.size() > 0)
        {
        	brkFieldIds = new Integer[brkFields.size()];
        	for (int i=0; i<brkFields.size(); i++)
        		brkFieldIds[i] = brkFields.get(i).getFieldId();
        }
        else
        {
        	brkFieldIds = null;
        }
        
        // getAllData is evaluated before createSectionDataSets replaces dataSets, so the old
        // sections are flattened into one array and then regrouped by the new breaks.
        createSectionDataSets(getAllData());
	}
	

	/**
	 * Builds rows for a modelled query: the COLUMNS axis holds the measures and, when dimension
	 * fields were queried, the ROWS axis holds their member combinations. Fields that the
	 * hierarchy helper reports as not populated were left out of the query, so axis positions are
	 * counted only over populated fields, while row columns keep one slot per field.
	 */
	private Object[][] createFlatDataSet(CellSet cellSet, ReportWrapperBean report) throws OlapException
    {
    	ReportFormatBean reportFormatBean = report.getReportFormat("REPORT", null, "NONEMPTY");
    	// With no NONEMPTY format the filter defaults to on; otherwise the format code is read as
    	// a boolean, so any text other than true switches it off.
    	boolean nonEmpty = reportFormatBean == null ? true : Boolean.parseBoolean(reportFormatBean.getFormatCode());
    	
    	OlapHierarchyPopulationHelper hierarchyHelper = new OlapHierarchyPopulationHelper(report);
    	
        List<ReportFieldBean> brkFields = new ArrayList<ReportFieldBean>();
        List<ReportFieldBean> allBrkFields = new ArrayList<ReportFieldBean>();
        List<ReportFieldBean> colFields = new ArrayList<ReportFieldBean>();
        List<ReportFieldBean> rowFields = new ArrayList<ReportFieldBean>();
        List<ReportFieldBean> meaFields = new ArrayList<ReportFieldBean>();
        // A field goes into exactly one of the measure, break, column or row lists, and measure
        // type or a simple calculated field wins over its output location.
        for (ReportFieldBean field : report.getFields().values())
        {
			if (report.getAppendChildReportId(field.getFieldId()) != null)
				continue;
        	
        	ReportFieldTemplateBean fieldTemplate = report.getEffectiveFieldTemplateWithDrill(field.getFieldId());
        	if ("MEASURE".equals(fieldTemplate.getFieldTypeCode()))
        		meaFields.add(field);
        	else if ("CALCFIELDSIMPLE".equals(fieldTemplate.getRefRltshpTypeCode()))
				meaFields.add(field);
        	else if ("BREAK".equals(field.getOutputLocationCode()))
				brkFields.add(field);
        	else if ("COLUMN".equals(field.getOutputLocationCode()))
        		colFields.add(field);
        	else if ("ROW".equals(field.getOutputLocationCode()))
    			rowFields.add(field);
        	
        	// Breaks are collected a second time here without the measure test, so a measure-typed
        	// field placed at BREAK still becomes a break id while its values sit in the measure
        	// columns.
        	if ("BREAK".equals(field.getOutputLocationCode()))
        		allBrkFields.add(field);
        }
        
        // Sort the break fields
        UtilComparator cmp = new UtilComparator("SortOrder");
        Collections.sort(brkFields, cmp);
        Collections.sort(allBrkFields, cmp);
 
        // Build list of columns
        Collections.sort(colFields, cmp);
        Collections.sort(rowFields, cmp);
        Collections.sort(meaFields, cmp);
        // Measures come first in their own sort order; the member fields are kept separately and,
        // in the two-axis layout, placed ahead of them.
        List<ReportFieldBean> dataFields = new ArrayList<ReportFieldBean>(meaFields);
        
        // Add all collection fields
        List<ReportFieldBean> collFields = new ArrayList<ReportFieldBean> ();
        // Member columns are ordered as break fields, then row fields, then column fields, each
        // list in SortOrder.
        collFields.addAll(brkFields);
        collFields.addAll(rowFields);
        collFields.addAll(colFields);
        
        // If no measures then treat all as members not data
        if (dataFields.size() == 0)
        {
        	// With no measures the member fields become the data fields and collFields empties, so
        	// only one axis is expected.
        	dataFields.addAll(collFields);
        	collFields.clear();
        }
        
        if (dataFields.size() == 0)
        	throw new OlapException("No fields on the COLUMNS axis");

        List<ReportFieldBean> mappedDataFields = new ArrayList<ReportFieldBean> ();
        List<ReportFieldBean> mappedCollFields = new ArrayList<ReportFieldBean> ();

        for (ReportFieldBean field :dataFields)
        	if (hierarchyHelper.isFieldPopulated(field.getFieldId()))
        		mappedDataFields.add(field);
        for (ReportFieldBean field :collFields)
        	if (hierarchyHelper.isFieldPopulated(field.getFieldId()))
        		mappedCollFields.add(field);
        
        // One axis when there are no populated member fields, two otherwise; the CellSet has to
        // match this count or the method fails.
        int totalAxes = 1;	// For columns
        if (mappedCollFields.size() > 0)
        	totalAxes++;	// For rows
        
        if (totalAxes != cellSet.getAxes().size())
        	throw new OlapException("Found " + cellSet.getAxes().size() + " axes but expected to find " + totalAxes);
        
    	List<Object[]> rows = new ArrayList<Object[]> ();
    	
    	// Create the break fields list
        if (allBrkFields.size() > 0)
        {
        	// brkFieldIds is replaced only when breaks exist, so a result with no breaks keeps
        	// whatever array it held before.
        	brkFieldIds = new Integer[allBrkFields.size()];
        	for (int i=0; i<allBrkFields.size(); i++)
        		brkFieldIds[i] = allBrkFields.get(i).getFieldId();
        }
        
        // Build the result set, looping through all position combinations and extracting values
        if (totalAxes == 1)
        {
        	// Because collFields was moved into dataFields when there were no measures, a
        	// non-empty meaFields here means the single axis holds measures only.
        	if (meaFields.size() > 0)
        	{
        		// Single axis; Columns contains only measures
	        	CellSetAxis colAxis = cellSet.getAxes().get(0);
	        	
	        	// Each populated data field owns exactly one COLUMNS position, so a different
	        	// position count means the query and the field list are out of step.
	        	if (colAxis.getPositionCount() != mappedDataFields.size())
	        		throw new OlapException("Found " + colAxis.getPositionCount() + " positions on COLUMNS axis but expected to find " + mappedDataFields.size());
	        	
	        	int totalColumns = dataFields.size();
	
	        	// Create array of field Ids for standard data set
	        	dsFieldIds = new Integer[totalColumns];
	        	for (int i=0; i<totalColumns; i++)
	        		dsFieldIds[i] = dataFields.get(i).getFieldId();
	        	
	            // Build a single record
            	Object[] row = new Object[totalColumns];
            	boolean hasValue = false;
            	// Kept apart from colIx because skipped fields take no axis position; for data
            	// fields M1, M2, M3 with M2 unpopulated, M1 reads position 0, M3 reads position 1,
            	// and row[1] stays null.
            	int mappedPositionIx = 0;
	        	for (int colIx=0; colIx<totalColumns; colIx++)
	        	{
	        		if (!hierarchyHelper.isFieldPopulated(dsFieldIds[colIx]))
	                	continue;

	                // Extract values from the position for the COLUMN axis (no row axis)
	            	Position colPosition = colAxis.getPositions().get(mappedPositionIx);
		            Cell cell = cellSet.getCell(colPosition);
		            
		            // Add data value
            		row[colIx] = OlapUtil.getNumericValue(cell.getValue());
            		// The record counts as having a value even when OlapUtil.getNumericValue
            		// returns something else, since the test is on the raw cell value.
            		if (cell.getValue() != null)
            			hasValue = true;
	                	
	                mappedPositionIx++;
	        	}
  
	            // Only add the record if it has a value
	            if (hasValue)
	            {
	            	// Populate any fields which may be in the model but which were not included in the query (because they have no hierarchy influence)
	            	if (hierarchyHelper.hasUnpopulatedFields())
	            		hierarchyHelper.populateAdditionalFields(row, dsFieldIds);

	            	rows.add(row);
	            }
        	}
        	else
        	{
        		// Single axis; it contains the fields as members of a set
        		CellSetAxis axis = cellSet.getAxes().get(0);
        		
        		// In this layout each position on the single axis is one record, and its members
        		// fill the member columns in order.
        		int totalRecords = axis.getPositionCount();
	        	int totalColumns = dataFields.size();
        		
	        	// Create flattened, unpopulated array of field Ids for standard data set
	        	dsFieldIds = new Integer[totalColumns];
	        	for (int fldIx=0; fldIx<totalColumns; fldIx++)
	        		dsFieldIds[fldIx] = dataFields.get(fldIx).getFieldId();

	        	// If the hierarchy helper reports there are unpopulated fields then we will need to populate them later
	        	boolean hasUnpopulatedFields = hierarchyHelper.hasUnpopulatedFields();
	        	
            	// Unlike the measure layouts, every record here is added whatever the NONEMPTY
            	// setting.
            	for (int recordIx=0; recordIx<totalRecords; recordIx++)
            	{
            		Position rowPosition = axis.getPositions().get(recordIx);

            		// Counts members read from the position; an unpopulated field takes no member,
            		// so the next populated field reads the same index.
            		int mappedMemberLevel = 0;
            		Object[] row = new Object[totalColumns];
		        	for (int colIx=0; colIx<totalColumns; colIx++)
		        	{
		        		if (!hierarchyHelper.isFieldPopulated(dsFieldIds[colIx]))
		                	continue;
		        		
                		// The template travels with the member so OlapMemberValue can present it
                		// for that field.
                		ReportFieldTemplateBean colTemplate = report.getEffectiveFieldTemplateWithDrill(dsFieldIds[colIx]);
                		
                		// Get the corresponding member
	        			Member member = rowPosition.getMembers().get(mappedMemberLevel);
	            		row[colIx] = new OlapMemberValue(member, colTemplate);
	            		mappedMemberLevel++;
	        		}
            		
            		// Populate any fields which may be in the model but which were not included in the query (because they have no hierarchy influence)
            		if (hasUnpopulatedFields)
                		hierarchyHelper.populateAdditionalFields(row, dsFieldIds);

            		rows.add(row);
            	}
        	}
        }
        else
        {
        	// Two axes; Columns contains only measures and rows contains the dimensions
	        CellSetAxis colAxis = cellSet.getAxes().get(0);
	        CellSetAxis rowAxis = cellSet.getAxes().get(1);
	        
	        // Only the measure side is checked against the populated data fields; the ROWS
	        // positions are not counted ahead of time.
	        if (colAxis.getPositionCount() != mappedDataFields.size())
	        	throw new OlapException("Found " + colAxis.getPositionCount() + " positions on COLUMNS axis but expected to find " + mappedDataFields.size());
	        
	        // Rows list the member fields first and the measure values after them, matching the
	        // order dsFieldIds is filled in below.
	        int totalColumns = collFields.size() + dataFields.size();
	        int totalRecords = rowAxis.getPositionCount();

	        // Create array of field Ids for standard data set
	        dsFieldIds = new Integer[totalColumns];
        	for (int fldIx=0; fldIx<collFields.size(); fldIx++)
        		dsFieldIds[fldIx] = collFields.get(fldIx).getFieldId();
        	for (int fldIx=0; fldIx<dataFields.size(); fldIx++)
        		dsFieldIds[collFields.size()+fldIx] = dataFields.get(fldIx).getFieldId();

        	// If the hierarchy helper reports there are unpopulated fields then we will need to populate them later
        	boolean hasUnpopulatedFields = hierarchyHelper.hasUnpopulatedFields();

        	// Loop through all rows
        	for (int recordIx=0; recordIx<totalRecords; recordIx++)
        	{
        		Position rowPosition = rowAxis.getPositions().get(recordIx);
        		// A ROWS position with no members yields no record.
        		if (rowPosition.getMembers().isEmpty())
        			continue;

        		// As in the single-axis case, unpopulated member fields take no member slot, which
        		// leaves their column null.
        		int mappedMemberLevel = 0;
        		Object[] row = new Object[totalColumns];
	        	for (int colIx=0; colIx<collFields.size(); colIx++)
	        	{
                	Integer fieldId = collFields.get(colIx).getFieldId();
	        		if (!hierarchyHelper.isFieldPopulated(fieldId))
	                	continue;
	        		ReportFieldTemplateBean colTemplate = report.getEffectiveFieldTemplateWithDrill(fieldId);
	        		
	        		// Get the corresponding member
        			Member member = rowPosition.getMembers().get(mappedMemberLevel);
            		row[colIx] = new OlapMemberValue(member, colTemplate);
            		mappedMemberLevel++;
        		}
	        	
                // Loop through all measure columns extracting the value for this dimension combination
        		boolean hasValue = false;
            	int mappedPositionIx = 0;
	        	// A field's value lands at collFields.size() plus its index, so with two member
	        	// fields the first measure is column 2 even when an earlier measure was skipped.
	        	for (int fldIx=0; fldIx<dataFields.size(); fldIx++)
	        	{
	        		if (!hierarchyHelper.isFieldPopulated(dataFields.get(fldIx).getFieldId()))
	                	continue;

	                // Extract values from the position for the COLUMN and ROW axes
	            	Position colPosition = colAxis.getPositions().get(mappedPositionIx);
		            // The cell is addressed by its COLUMNS position first and its ROWS position
		            // second, matching axis order 0 and 1.
		            Cell cell = cellSet.getCell(colPosition, rowPosition);
		            
            		row[collFields.size()+fldIx] = OlapUtil.getNumericValue(cell.getValue());
            		if (cell.getValue() != null)
            			hasValue = true;
	                	
	                mappedPositionIx++;
	        	}

        		// Populate any fields which may be in the model but which were not included in the query (because they have no hierarchy influence)
        		if (hasUnpopulatedFields)
            		hierarchyHelper.populateAdditionalFields(row, dsFieldIds);

        		// Filter out empty records (no values) when the non empty format is set
            	if (hasValue || !nonEmpty)
            		rows.add(row);
        	}
        }

        // Records keep the order of the axis positions they came from.
        Object[][] rsData = rows.toArray(new Object[0][]);
    	return rsData;
	}

	/**
	 * Builds rows for freehand MDX, where the axes can hold any mix of dimensions and measures.
	 * Each combination of positions across all axes is split into dimension members, which
	 * identify the record, and a measure member, which picks the column that takes the cell value.
	 * Combinations that share the same dimension members are merged into one row.
	 */
	private Object[][] createFreehandFlatDataSet(CellSet cellSet, ReportWrapperBean report) throws OlapException
	{
		Map<String, ReportFieldTemplateBean> mappedTemplates = new HashMap<String, ReportFieldTemplateBean>();
        for(ReportFieldTemplateBean template : report.getReportFieldTemplates().values())
    		mappedTemplates.put(template.getColumnName(),template);
        
        List<ReportFieldBean> brkFields = new ArrayList<ReportFieldBean>();
        List<ReportFieldBean> allFields = new ArrayList<ReportFieldBean>();
        // Simple calculated fields are dropped because their values cannot be read from the
        // CellSet; dsFieldIds therefore has fewer columns than the report has fields.
        for (ReportFieldBean field : report.getFields().values())
        {
			if (report.getAppendChildReportId(field.getFieldId()) != null)
				continue;
        	
			// Can't extract calc field values
			ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
			if ("CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode()))
				continue;
			
        	if ("BREAK".equals(field.getOutputLocationCode()))
				brkFields.add(field);
        	else
        		allFields.add(field);
        }
        
        // Sort the break fields
        Collections.sort(brkFields, new UtilComparator("SortOrder"));

        // Create array of field Ids for break (all reordered at the front) and combined data set fields sets
        brkFieldIds = new Integer[brkFields.size()];
        // Break fields take the leading columns in SortOrder, and the other fields follow in the
        // order the field map returns them.
        dsFieldIds = new Integer[allFields.size()+brkFields.size()];

        for (int i=0; i<brkFields.size(); i++)
        {
        	brkFieldIds[i] = brkFields.get(i).getFieldId();
        	dsFieldIds[i] = brkFields.get(i).getFieldId();
        }
        
        for (int i=0; i<allFields.size(); i++)
        {
        	dsFieldIds[brkFields.size()+i] = allFields.get(i).getFieldId();
        }
        
        // Create flattened result set aliasing all measures that share a common dimension combination
        Map<String,Object[]> rows = new LinkedHashMap<String,Object[]> ();
        // One list per cell of the result: for axes with 2 and 3 positions there are 6 lists, each
        // holding one position from every axis.
        List<List<Position>> positionRows = getAllDimensionPositionCombinations(cellSet);
        for (List<Position> positionRow : positionRows)
        {
        	// Built from the unique names of the dimension members, each followed by a bar, so
        	// positions with the same dimension members get the same key whatever measure they
        	// carry.
        	String recordId = "";
        	Map<String,Member> mappedRecordMembers = new HashMap<String,Member>();
        	Member measureMember = null;
        	
            for (Position position : positionRow)
            {
                List<Member> dimMembers = position.getMembers();
                for (Member member : dimMembers)
                {
                    // An UNKNOWN member is looked up again in the cube by its parsed unique name;
                    // when the lookup returns null or throws, the original member is kept.
                    if (member.getMemberType() == Member.Type.UNKNOWN)
                    {
                        try
                        {
                            final Cube cube = cellSet.getMetaData().getCube();
                            final Member measureMember2 =
                                cube.lookupMember(
                                        IdentifierNode.parseIdentifier(
                                            member.getUniqueName())
                                            .getSegmentList());
                            if (measureMember2 != null)
                                member = measureMember2;
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                    // Formula, still-unknown and measure members all count as the measure; when
                    // several appear in one combination, the last one wins.
                    if ((member.getMemberType() == Member.Type.FORMULA) ||
                        (member.getMemberType() == Member.Type.UNKNOWN) ||
                        (member.getMemberType() == Member.Type.MEASURE))
                    {
                    	measureMember = member;
                    }
                    else
                    {
                        // For example [Time].[2020] with measures Sales and Cost gives the key
                        // "[Time].[2020]|" twice, so both values go into one row.
                        recordId += member.getUniqueName() + "|";
                        // Keyed by level unique name, which is matched against template column
                        // names when a new row is filled.
                        mappedRecordMembers.put(member.getLevel().getUniqueName(), member);
                    }
                }
            }

            // Get the current row
        	Object[] row = rows.get(recordId);
        	
        	// Create new row if doesn't exist
        	if (row == null)
        	{
            	// Dimension columns are filled only on first sight of a key; a later combination
            	// with the same key adds measure values but does not change these members.
            	row = new Object[dsFieldIds.length];
            	for (int colIx=0; colIx<dsFieldIds.length; colIx++)
            	{
            		ReportFieldTemplateBean template = report.getEffectiveFieldTemplateWithDrill(dsFieldIds[colIx]);
            		// A column whose template column name matches no member level in this
            		// combination stays null.
            		Member member = mappedRecordMembers.get(template.getColumnName());
            		if (member != null)
            			row[colIx] = new OlapMemberValue(member, template);
            	}
	        	// The LinkedHashMap keeps rows in the order their keys first appeared.
	        	rows.put(recordId, row);
        	}

        	// Insert the measure value for the current position?
        	if (measureMember != null)
        	{
            	for (int colIx=0; colIx<dsFieldIds.length; colIx++)
            	{
            		ReportFieldTemplateBean template = report.getEffectiveFieldTemplateWithDrill(dsFieldIds[colIx]);
            		// A measure lands in every column whose template column name equals the
            		// measure's unique name.
            		if (measureMember.getUniqueName().equals(template.getColumnName()))
	            	{
        				// The cell is addressed with one position per axis, in axis order, exactly
        				// as flatten built the combination.
        				Cell cell = cellSet.getCell(positionRow.toArray(new Position[0]));
		            	row[colIx] = OlapUtil.getNumericValue(cell.getValue());
	            	}
            	}
        	}
        }
        
        // Additional filter for non empty
        // Can't rely on model query settings as may be freehand MDX
        boolean nonEmpty = false;
    	// The NONEMPTY format is only read when the report is not freehand; otherwise nonEmpty
    	// stays false and no rows are removed.
    	if (!report.isFreehandMDX())
    	{
        	ReportFormatBean reportFormatBean = report.getReportFormat("REPORT", null, "NONEMPTY");
    		nonEmpty = reportFormatBean == null ? true : Boolean.parseBoolean(reportFormatBean.getFormatCode());
    	}
        
        if (nonEmpty)
        {
        	// Removing through the iterator of the map's values removes the entry from the map as
        	// well.
        	for (Iterator<Object[]> rowIter = rows.values().iterator();rowIter.hasNext();)
        	{
        		Object[] rowVals = rowIter.next();
	           	// Check that a measure field exists
	           	boolean hasValue = false;
            	for (int colIx=0; colIx<dsFieldIds.length; colIx++)
            	{
                    ReportFieldBean field = report.getFields().get(dsFieldIds[colIx]);
                    // A row is kept when any column belongs to a field whose type code is MEASURE;
                    // the row's own values are not consulted, so every row gets the same outcome.
                    if ("MEASURE".equals(field.getFieldTypeCode()) && dsFieldIds[colIx] != null)
                    {
        	           	hasValue = true;
        	           	break;
                    }
            	}
	           	
            	if (!hasValue)
            		rowIter.remove();
        	}
        }
        
        // Rows come back in first-seen key order.
        return rows.values().toArray(new Object[0][]);
	}
	
    /**
     * Copies each axis's position list into a new list because flatten takes lists off the outer
     * list it is given.
     */
    private List<List<Position>> getAllDimensionPositionCombinations(CellSet cellSet)
    {
        // Flatten out all the member positions so that all dimension combinations are known
        List<List<Position>> allPositions = new ArrayList<List<Position>>();
        
        // Clone cellset positions so not to corrupt original cellset
        for (CellSetAxis axis : cellSet.getAxes())
            allPositions.add(new ArrayList<Position>(axis.getPositions()));
        // Flatten into a position row
        List<List<Position>> positionRows = flatten(allPositions);
        
        return positionRows;
    }

    /**
     * Recursively forms the cartesian product of the position lists. The first list is the
     * outermost loop, so every pairing with its first position comes before any pairing with its
     * second. It needs at least one list: the base case is a single list, where each position
     * becomes a one-element list.
     */
    private List<List<Position>> flatten(List<List<Position>> rows)
    {
        List<List<Position>> out;
        
        if (rows.size() == 1)
        {
            out = new ArrayList<List<Position>>();
            
            for (Position e : rows.get(0))
            {
                List<Position> inner = new ArrayList<Position>();
                inner.add(e);
                out.add(inner);
            }
            return out;
        }
        
        // Taking the first list off shortens rows for the recursive call; this is why callers pass
        // a copy.
        List<Position> first = rows.remove(0);
        List<List<Position>> rest = flatten(rows);

        out = new ArrayList<List<Position>>();
        
        // Each result list is new, starting with a position from the first list and followed by
        // one combination from the remaining lists.
        for (Position e : first)
        {
            for (List<Position> inner : rest)
            {
                List<Position> ls = new ArrayList<Position>();
                ls.add(e);
                ls.addAll(inner);
                
                out.add(ls);
            }
        }

        return out;
    }

	/**
	 * If any attributes are geographic demographics then substitute Pack Instance key entries with alternate values
	 * @param rptWrapper
	 * @param packFields
	 * @param rsData
	 * @param totalColumns
	 */
	private void substitutePackData(ReportWrapperBean rptWrapper, Map<Integer, ReportFieldBean> packFields, Object[][] rsData, int totalColumns)
	{
		// col is a row column index, and every row of rsData is rewritten at that column before
		// the next pack field is handled.
		for(int col : packFields.keySet())
		{
			ReportFieldBean field = packFields.get(col);
			
			// Get the template
			ReportFieldTemplateBean fieldTemplate = rptWrapper.getReportFieldTemplates().get(field.getFieldTemplateId());
			
			// Get use-by field relationship type
			GeoPackFieldRelationshipBean gpfrelb = GeoPackProcess.GetGeoPackRelationship(null, fieldTemplate.getGeoPackFieldRelationshipUUID());
			
			// Get use-by hierarchy columns for each level
			Map<Integer,GeoPackFieldHierarchyBean> usebyHierarchyMap = gpfrelb == null ? null : GeoPackProcess.GetGeoPackHierarchyLevels(null, gpfrelb.getGeoPackFieldRelationshipUUID());
			
	        // Substitute each value for the new one from the pack
			for(Object[] rsRow : rsData)
			{
				if (field.getGeoPackAliasUUID() != null || field.getGeoPackDemographicUUID() != null)
				{
					if (gpfrelb != null)
					{
						// If the value is null no substitution is necessary
						Object keyVal;
						// A member value is matched by its caption and any other value by its
						// string form; a null key leaves the cell as it is.
						if (rsRow[col] instanceof OlapMemberValue)
						{
							keyVal = ((OlapMemberValue)rsRow[col]).getCaption();
						}
						else
							keyVal = rsRow[col];
						if (keyVal == null)
							continue;
						
			        	// Get the pack instance
			        	GeoPack pack = GeoPackCache.GetGeoPack( gpfrelb.getPackId() );
						
						// Get the pack geographic level
			    		GeoPackLevel packLevel = pack.getLevel(gpfrelb.getPackLevelId());
			    		
			    		// Get list of all matching entities by key field
						List<GeoPackEntity> list = packLevel.getEntitiesByAliasIdValue(gpfrelb.getAliasId(), keyVal.toString());
						
						// Retrieve attribute value for the entity
						GeoPackDemographic demographicToDisplay = pack.getDemographic(field.getGeoPackDemographicUUID());
						
					    // When no entity at the pack level has this alias value, the cell is set
					    // to null.
					    if (list == null || list.size() == 0)
					    {
					    	rsRow[col] = null;
					    }
					    else
					    {
							// Include the value of the group level fields if relevant
							GeoPackEntity ent = null;
							// PACKHIERARCHY keeps the first matching entity whose ancestors agree
							// with the configured hierarchy codes; any ancestor level with no
							// entry or no code in the hierarchy map is not checked.
							if ("PACKHIERARCHY".equals(gpfrelb.getHierarchyLinkageType()))
							{
								for(Iterator<GeoPackEntity> iter = list.iterator(); iter.hasNext(); )
								{
									GeoPackEntity entMatch = iter.next();
									GeoPackEntity ancestorEnt = entMatch.getParent();
									
									// Check all levels to see if they match
									boolean spt = true;
									// Walks up through every ancestor until the top, stopping at
									// the first level whose code differs from that ancestor's
									// entity id.
									while(ancestorEnt != null)
									{
										// The hierarchy map is keyed by the level value of the
										// ancestor's owner, so each ancestor is checked against
										// the code for its own level.
										GeoPackFieldHierarchyBean hc = usebyHierarchyMap.get(ancestorEnt.getOwner().getLevel());
										
										if (hc != null && hc.getCode() != null && !hc.getCode().equals(ancestorEnt.getEntityId()))
										{
											spt = false;
											break;
										}
										
										ancestorEnt = ancestorEnt.getParent();
									}
									
									if (spt)
									{
										ent = entMatch;
										break;
									}
								}
							}
							else if ("FIELD".equals(gpfrelb.getHierarchyLinkageType()))
							{
								// FIELD linkage uses the entry at key 0, whose code names the
								// field UUID of another report column holding the parent value.
								GeoPackFieldHierarchyBean gcfb = usebyHierarchyMap.get(0);
								
								int fIx = -1;
								// Scans the columns for a field whose template field UUID equals
								// that code; the first match is used.
								for(int i=0; i<totalColumns; i++)
								{
									ReportFieldTemplateBean fieldTemplateCompare = rptWrapper.getTemplateForField(dsFieldIds[i]);
									if (gcfb.getCode().equals(fieldTemplateCompare.getFieldUUID()))
									{
										fIx = i;
										break;
									}
								}
								
								// When no report column carries the parent field, this row keeps
								// its key value unchanged.
								if (fIx == -1)
									continue;
								
								// The parent value is compared as a caption when it is a member
								// value, the same way the key was read.
								Object rptVal = rsRow[fIx];
								if (rptVal instanceof OlapMemberValue)
									rptVal = ((OlapMemberValue)rptVal).getCaption();
								
								for(Iterator<GeoPackEntity> iter = list.iterator(); iter.hasNext(); )
								{
									GeoPackEntity entMatch = iter.next();
									
									// Check the parent level to see if it matches
									boolean spt = true;
									{
										// Climbs from the candidate's parent until it reaches an
										// ancestor owned by the parent level; when none is found,
										// the candidate is rejected.
										GeoPackEntity ancestorEnt=entMatch.getParent();
										GeoPackLevel level = pack.getLevel( gcfb.getGeoPackFieldHierarchyParentId());
										while(ancestorEnt != null)
										{
											if (ancestorEnt.getOwner().equals(level) )
												break;
											
											ancestorEnt=ancestorEnt.getParent();
										}
										
										// The ancestor's alias value must equal the report's
										// parent value; for example an alias "NSW" matches only a
										// row whose parent column shows "NSW".
										if (ancestorEnt != null)
										{
											String value = ancestorEnt.getAliasValue( gcfb.getAliasId() );
											
											if (value == null || !value.equals(rptVal))
											{
												spt = false;
											}
										}
										else
										{
											spt = false;
										}
									}
									
									if (spt)
									{
										ent = entMatch;
										break;
									}
								}
							}
							else if (list != null && list.size() > 0)
							{
								// Any other linkage type takes the first entity found for the key.
								ent = list.get(0);
							}
							
					    	if (ent == null)
					    	{
					    		rsRow[col] = null;
					    	}
					    	else
					    	{
					    		Object dv;
					    		// An alias UUID takes priority, a demographic UUID of "0" returns
					    		// the entity geometry, and any other demographic UUID returns that
					    		// demographic's value.
					    		if (field.getGeoPackAliasUUID() != null)
					    			dv = ent.getAliasValue(field.getGeoPackAliasUUID());
					    		else if ("0".equals(field.getGeoPackDemographicUUID()))
					    			dv = ent.getGeometry();
					    		else
					    			dv = ent.getDemographicValue(field.getGeoPackDemographicUUID());
			
					    		if (dv == null)
					    		{
					    			rsRow[col] = null;
					    		}
					    		else
					    		{
						    		// If attribute is a metric then set the value as a Double
					    			if (demographicToDisplay != null && "MEASURE".equals(demographicToDisplay.getDemographicType()))
									{
										try
										{
											// A MEASURE demographic is stored as a Double, so a
											// text value of "12.5" becomes 12.5 and a value that
											// cannot be parsed leaves the cell null.
											rsRow[col] = Double.parseDouble(dv.toString());
										} catch (NumberFormatException e)
										{
												rsRow[col] = null;
												e.printStackTrace();
											}
									}
								    else
									    rsRow[col] = dv;
								    }
					    	}
					    }
					}
				}
			}
		}
	}


	/**
	 * Splits rows into sections by their break values, keeping both the sections and the rows
	 * inside each section in the order rows first appear. Every break id must be in dsFieldIds, or
	 * the column lookup fails.
	 */
	private void createSectionDataSets(Object[][] rsData)
	{
		dataSets = new ArrayList<OlapReportResultDataSet> ();
		
        // No breaks exist in the report so create a single data set
        if (brkFieldIds == null || brkFieldIds.length == 0)
        {
        	// The same array is reused as the only section, without copying.
        	dataSets.add(new OlapReportResultDataSet(rsData, null));
        }
        else
        {
	        // Build map of positions for field in result set
	        Map<Integer,Integer> m = new HashMap<Integer,Integer>();
	        // Maps field id to column index; if an id repeats in dsFieldIds, its last column wins.
	        for (int i=0; i<dsFieldIds.length; i++)
	        	m.put(dsFieldIds[i], i);
	        
	        // Group records into a list of data set and break values
	        List<String> breakValuesAsKeyList = new ArrayList<String>();
	        List<List<Object>> breakValuesList = new ArrayList<List<Object>>();
	        Map<String,List<Object[]>> dataSetsMap = new HashMap<String,List<Object[]>>();
	        
			// Rows with equal break values end up in one section even when they are not next to
			// each other in rsData.
			for(Object[] rsRow : rsData)
	        {
	            // Extract break values
	            String breakKeyValue = "";
	            List<Object> breakValues = new ArrayList<Object> ();
	            for (Integer brkId : brkFieldIds)
	            {
	            	// Member values are keyed by unique name and other values by String.valueOf,
	            	// so breaks "A" and [Geo].[X] give the key "A|[Geo].[X]|", and a null value
	            	// becomes "null|".
	            	Object breakValue = rsRow[m.get(brkId)];
		    		if (breakValue instanceof OlapMemberValue)
		    		{
		    			OlapMemberValue value = (OlapMemberValue)breakValue;
		    			breakKeyValue += value.getUniqueName() + "|";
		    		}
		    		else
		    			breakKeyValue += String.valueOf(breakValue) + "|";
		    		breakValues.add(breakValue);
	            }
	            
	            // The first row with a new key creates the section and records its break values;
	            // later rows with the same key only add themselves to it.
	            List<Object[]> data = dataSetsMap.get(breakKeyValue);
	            if (data == null)
	            {
	                // Create new section
	                data = new ArrayList<Object[]>();
	                dataSetsMap.put(breakKeyValue, data);
	                breakValuesAsKeyList.add(breakKeyValue);
	                breakValuesList.add(breakValues); 
	            }
	            
	            data.add(rsRow);
	        }
	        
	        // The key list preserves first-appearance order, which the HashMap alone does not
	        // keep.
	        for(int i=0; i<breakValuesAsKeyList.size(); i++)
	        {
	        	String breakKeyValue = breakValuesAsKeyList.get(i);
	        	List<Object> breakValues = breakValuesList.get(i);
	        	List<Object[]> rsAOARows = dataSetsMap.get(breakKeyValue);
	        	
	        	dataSets.add(new OlapReportResultDataSet(rsAOARows.toArray(new Object[0][]),breakValues));
	        }
        }
	}
	
	/**
	 * Returns the live list, so changes a caller makes show up in this result.
	 */
	@Override
	public ArrayList<OlapReportResultDataSet> getDataSets()
	{
		return dataSets;
	}         
	
	/**
	 * May be null when no breaks were set.
	 */
	@Override
	public Integer[] getBrkFieldIds() {
        return brkFieldIds;
    }

    /**
     * Index i gives the field id of column i in every row.
     */
    @Override
    public Integer[] getFieldIds() {
        return dsFieldIds;
    }

    /**
     * Returns new row arrays so callers can change them without touching the sections. With both
     * flags false each row is copied as it is; otherwise only the first dsFieldIds.length columns
     * are copied, and each non-null cell may be converted according to its kind.
     */
    @Override
    public Object[][] getFlatDataSet(OlapReportResultDataSet dataSet, boolean substituteNull, boolean supressTrailingTotals)
    {
    	Object[][] rsAOARows = dataSet.getData();
    	
        Object[][] returnRS = new Object[rsAOARows.length][];
        
        for (int i=0; i<rsAOARows.length; i++)
        {
        	returnRS[i] = new Object[rsAOARows[i].length];

        	// The plain copy keeps the row's full length, while the converting branch walks
        	// dsFieldIds, so both rely on rows being exactly that wide.
        	if (!substituteNull && !supressTrailingTotals)
    		{
        		System.arraycopy(rsAOARows[i], 0, returnRS[i], 0, rsAOARows[i].length);
    		}
    		else
            {
            	for (int col=0; col<dsFieldIds.length; col++)
	  	        {
	    	        Object rowcell = rsAOARows[i][col];

	    	        if (rowcell != null)
	    	        {
		    	        if (rowcell instanceof OlapMemberValue)
		    	        {
		    	        	// Member values are converted only for supressTrailingTotals and other
		    	        	// values only for substituteNull, so with a single flag set, values of
		    	        	// the other kind pass through unchanged.
		    	        	if (supressTrailingTotals)
		    	        		rowcell = convertDimensionValue(rowcell);
		    	        }
		    	        else
		    	        {
		                    if (substituteNull)
		                    	rowcell = convertMetricValue(rowcell);
		                }
	    	        }
	    	        
	    	        returnRS[i][col] = rowcell;
	  	        }
            }
        }
        
        return returnRS;
    }
 	
	/**
	 * Concatenates the rows of every section in section order into one array; the rows themselves
	 * are shared with the sections, not copied.
	 */
	public Object[][] getAllData()
    {
        int l = 0;
        for (OlapReportResultDataSet dataSet : dataSets)
            l += dataSet.getData().length;
        Object[][] rsAOARows = new Object[l][];
        int j = 0;
        for (OlapReportResultDataSet dataSet : dataSets) {
            Object[][] rs = dataSet.getData();
            System.arraycopy(rs, 0, rsAOARows, j, rs.length);
            j += rs.length;
        }
        return rsAOARows;
    }
}
