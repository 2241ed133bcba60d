package com.brinorix.mi.process;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.util.CalculatedFieldCallbackViewImpl;
import com.brinorix.mi.util.CalculatedFieldParser;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.CSVTokeniser;
import com.brinorix.util.Const;
import com.brinorix.util.RefCodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;

public class CSVParseProcess {

	private	static final		String				revisionId				= "$Id: CSVParseProcess.java,v 1.38 2014/12/02 00:54:50 devuser Exp $";

//	logger
	private	static final		Logger				log						= Logger.getLogger( CSVParseProcess.class.getName() );

//	input stream buffer size
	private	static final		int					bufferSize				= 1024 * 20;																	//	20Kb

	public static class CSVParseOptions implements Serializable {
		public enum ImportType {
			REPORT, VIEW;

			public static ImportType getImportTypeFromViewTypeCode( String viewTypeCode ) {
				if ( "SPREADSHEET".equals( viewTypeCode ) ) {
					return VIEW;
				} else if ( "EXCELREPORT".equals( viewTypeCode ) ) {
					return REPORT;
				} else {
					// Any other view type code gives null, and isViewLevelImport is then false.
					return null;
				}
			}
		}

		private	ImportType						importType						;

		private	char							decimalSeparator				;

		private	String							encoding						;

		private	Set<Integer>					dataTypeDetectionDisabledColumns;

		private static Integer					defaultMaxDecimalPrecision		= 30;
		private	Integer							maxDecimalPrecision				;

		private static Integer					defaultMaxDecimalScale			= 30;

		private	boolean							dateTypeSupportedBySourceDb		= true;

		public CSVParseOptions() {
			dataTypeDetectionDisabledColumns = new HashSet<Integer>();
		}

		public void setDataTypeDetectionForColumn( Integer fieldTemplateId, Boolean enabled ) {
			if ( enabled ) {
				dataTypeDetectionDisabledColumns.remove( fieldTemplateId );
			} else {
				dataTypeDetectionDisabledColumns.add( fieldTemplateId );
			}
		}

		public boolean isDataTypeDetectionEnabledForColumn( Integer fieldTemplateId ) {
			return !dataTypeDetectionDisabledColumns.contains( fieldTemplateId );
		}

		public void setMaxDecimalPrecision( Integer maxDecimalPrecision ) {
			this.maxDecimalPrecision = maxDecimalPrecision;
		}

		public Integer getMaxDecimalPrecision() {
			// A null precision falls back to the default of 30.
			return maxDecimalPrecision != null ? maxDecimalPrecision : defaultMaxDecimalPrecision;
		}

		/**
		 * Scale has no setter, so it is always capped at the default of 30.
		 */
		public Integer getMaxDecimalScale() {
			return defaultMaxDecimalScale;
		}

		public boolean isDateTypeSupportedBySourceDb() {
			return dateTypeSupportedBySourceDb;
		}

		public void setDateTypeSupportedBySourceDb( boolean dateTypeSupportedBySourceDb ) {
			this.dateTypeSupportedBySourceDb = dateTypeSupportedBySourceDb;
		}

		public void setImportType( ImportType importType ) {
			this.importType = importType;
		}

		public ImportType getImportType() {
			return importType;
		}

		public boolean isViewLevelImport() {
			return importType == ImportType.VIEW;
		}

		public char getDecimalSeparator() {
			return decimalSeparator;
		}

		public void setDecimalSeparator( char decimalSeparator ) {
			this.decimalSeparator = decimalSeparator;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding( String encoding ) {
			this.encoding = encoding;
		}
	}

	/**
	 * Calls {@link #parseCSVFile(MIForm, Integer, String, String, SessionBean, String, String)} with
	 * <code>null</code> for the last two arguments.
	 */
	public static void parseCSVFile(MIForm form, Integer sourceId, String dateFormatStyle, String timeFormatStyle,
			SessionBean sb) throws ActionErrorsException {

		parseCSVFile( form, sourceId, dateFormatStyle, timeFormatStyle, sb, null, null );
	}

	/**
	 * Parse the contents of an uploaded CSV file.
	 * 
	 * @param form
	 *            Form bean. Must contain an upload.
	 * @param sourceId
	 *            Source ID.
	 * @param dateFormatStyle
	 *            Passed on to the report view creation.
	 * @param timeFormatStyle
	 *            Passed on to the report view creation and used to select the
	 *            import type.
	 * @param sb
	 *            Session Bean.
	 * @see #parseCSVFileForUpdate(MIForm, ReportViewBean, boolean)
	 */
	public static void parseCSVFile(MIForm form, Integer sourceId, String dateFormatStyle, String timeFormatStyle,
			SessionBean sb, String defaultCharset, String decimalSeparatorStr) throws ActionErrorsException {
		//	open stream and read all content
		try {
			long start, end;
			start = System.currentTimeMillis();

			loadCsvParseOptions( form, sourceId, CSVParseOptions.ImportType.getImportTypeFromViewTypeCode( timeFormatStyle ) );

			InputStream uploadStream = form.getUpload().getInputStream();
			byte[] byteData;
			try {
				byteData = readStreamBytes( uploadStream );
			} finally {
				uploadStream.close();
			}

			end = System.currentTimeMillis();
			log.debug( "Reading file into byte array took " + ( end - start ) + "ms" );

			//	store bytes, so they can be parsed again with different options
			form.setCsvRawData( byteData );

			parseCsvData( form, false );

			// The first parsed row is the header, so the preview starts at row 1. An empty file
			// makes subList(1, 0) throw, which the catch below reports as the file reading error.
			form.setCsvPreviewData( new ArrayList<Object[]>( form.getCsvData().subList( 1, form.getCsvData().size() ) ) );

			//	generate templates for all columns
			buildCsvTemplates( form, true );

			//	create the report view from the parsed data
			CSVViewProcess.createCSVReportView( form, sourceId, dateFormatStyle, timeFormatStyle, sb, defaultCharset,
					decimalSeparatorStr );
			return;

		} catch ( ActionErrorsException e ) {
			// ActionErrorsException is rethrown unchanged so its specific message, such as the row
			// length error, is not replaced by the generic one.
			throw e;

		} catch ( Exception e ) {
			log.error( "Error: " + e, e );
			throw new ActionErrorsException( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
					"error.excel.readingfile" ), e );
		}
	}

	public static void parseCSVFileForUpdate(MIForm form, ReportViewBean rvb, boolean replaceData)
			throws ActionErrorsException {
		//	open stream and read all content
		try {
			long start, end;
			start = System.currentTimeMillis();

			loadCsvParseOptions( form, rvb.getSourceId(), CSVParseOptions.ImportType.getImportTypeFromViewTypeCode( rvb
					.getViewTypeCode() ) );

			InputStream uploadStream = form.getUpload().getInputStream();
			byte[] byteData;
			try {
				byteData = readStreamBytes( uploadStream );
			} finally {
				uploadStream.close();
			}

			end = System.currentTimeMillis();
			log.debug( "Reading file into byte array took " + ( end - start ) + "ms" );

			//	store bytes, so they can be parsed again with different options
			form.setCsvRawData( byteData );

			parseCsvData( form, true );

			//	generate templates for all columns
			buildCsvTemplates( form, replaceData );
			return;

		} catch ( ActionErrorsException e ) {
			throw e;

		} catch ( Exception e ) {
			log.error( "Error: " + e, e );
			throw new ActionErrorsException( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
					"error.excel.readingfile" ), e );
		}
	}

	/**
	 * Calculates values for all template columns based on source field names and
	 * functions and stores them in {@link MIForm#getCsvPreviewData()}.
	 * 
	 * @param form
	 */
	public static void recreatePreviewData(MIForm form) throws ActionErrorsException {
		ReportViewBean rvb = form.getCsvRvb();
		// A query sequence of 1 marks a header row in the data, which is skipped.
		int firstRow = rvb.getQuerySequence() == 1 ? 1 : 0;
		int rowCount = form.getCsvData().size();
		Map<Integer, Integer> subTemplateMap = new HashMap<Integer, Integer>();
		Object[] rowData;
		Object[] previewRow;
		List<Object[]> result;
		Integer srcColumnIndex;
		CalculatedFieldCallbackViewImpl cfcb;
		CalculatedFieldParser parser;
		boolean isGrouping;

		//	map sub view field template IDs to column numbers
		for ( int i = 0; i < form.getCsvSubTemplates().size(); i++ ) {
			subTemplateMap.put( form.getCsvSubTemplates().get( i ).getFieldTemplateId(), i );
		}

		int colCount = form.getCsvTemplates().size();

		//	build the calc fields parser callback from the list of templates
		cfcb = new CalculatedFieldCallbackViewImpl( form.getCsvTemplates() );

		result = new ArrayList<Object[]>();
		//	for each row after row 1 (or from row 1)
		for ( int r = firstRow; r < rowCount; r++ ) {
			rowData = form.getCsvData().get( r );
			previewRow = new Object[colCount];

			//	for each column
			for ( int c = 0; c < colCount; c++ ) {
				ReportFieldTemplateBean fieldBean = form.getCsvTemplates().get( c );

				if ( fieldBean.getRefRltshpTypeCode() == null || fieldBean.getRefRltshpTypeCode().trim().length() == 0 ) {
					//	if its a normal column, get value from matching sub template column

					srcColumnIndex = subTemplateMap.get( fieldBean.getSubViewFieldTemplateId() );
					if ( srcColumnIndex == null ) {
						log.warn( "No sub template found for field " + fieldBean.getFieldTemplateId() );

					} else {
						// A row shorter than the source column index leaves the preview cell null
						// instead of failing.
						if ( srcColumnIndex < rowData.length ) {
							if ( "TEXT".equals( fieldBean.getConvertedDataType() ) && rowData[srcColumnIndex] != null ) {
								previewRow[c] = rowData[srcColumnIndex].toString();
							} else {
								previewRow[c] = rowData[srcColumnIndex];
							}
						}
					}

				} else {
					isGrouping = "GROUPEDVALUES".equals( fieldBean.getRefRltshpTypeCode() );

					if ( isGrouping || "CALCFIELD".equals( fieldBean.getRefRltshpTypeCode() ) ) {
						//	if its a calc or grouping field, send the row to the parser and get the result

						try {
							// previewRow is handed to the parser while it is still being filled
							// from left to right, so a calculated field sees values only for
							// columns before c; later columns are still null at this point.
							parser = new CalculatedFieldParser( fieldBean.getValidationFunctionName(), cfcb, rvb
									.getSourceId(), previewRow, cfcb.getFieldIds() );

							//	calculate in memory, not as SQL
							parser.setSqlConversionEnabled( false );

							parser.setConcatenationAllowed( false );

							if (isGrouping) {
								parser.setIgnoreIncompatibleDataTypes( true );
							}
							previewRow[c] = parser.parseValue();
							// Grouping results are shown as text.
							if ( isGrouping ) {
								if ( previewRow[c] != null )
									previewRow[c] = previewRow[c].toString();
							}

						} catch ( Exception e ) {
							// A failing calculation leaves the cell null and is logged only at
							// debug level.
							log.debug( "Error parsing calculated field: " + e );
						}

					} else if ( "CUSTOMFUNCTION".equals( fieldBean.getRefRltshpTypeCode() )
							|| "DATEHIERARCHY".equals( fieldBean.getRefRltshpTypeCode() ) ) {

						//	not calculated, show a sample value for the data type
						previewRow[c] = sampleValueForType( fieldBean.getDataTypeCode() );

					} else if ( "DUPLICATEDFIELD".equals( fieldBean.getRefRltshpTypeCode() )
							|| "TIMESTAMPFIELD".equals( fieldBean.getRefRltshpTypeCode() )
							|| "DATEFIELD".equals( fieldBean.getRefRltshpTypeCode() )
							|| "CONVERTEDNUMERICFIELD".equals( fieldBean.getRefRltshpTypeCode() ) ) {

						//	derived fields use the same code as a normal field
						//	(the sub view field template points to the source column)
						srcColumnIndex = subTemplateMap.get( fieldBean.getSubViewFieldTemplateId() );
						if ( srcColumnIndex == null ) {
							log.warn( "No sub template found for field " + fieldBean.getFieldTemplateId() );

						} else {
							if ( srcColumnIndex < rowData.length ) {
								if ( "TEXT".equals( fieldBean.getConvertedDataType() ) && rowData[srcColumnIndex] != null ) {
									previewRow[c] = rowData[srcColumnIndex].toString();
								} else {
									previewRow[c] = rowData[srcColumnIndex];
								}
							}
						}

					} else {
						log.warn( "Invalid type: " + fieldBean.getRefRltshpTypeCode() );
					}
				}
			}
			result.add( previewRow );
		}
		form.setCsvPreviewData( result );
	}

	/**
	 * Fixed placeholder values for columns that are not calculated in memory; unknown types show
	 * null.
	 */
	private static Object sampleValueForType( String dataTypeCode ) {
		if ( MIReportProcess.isNumeric( dataTypeCode ) ) {
			return new Integer( 123 );
		} else if ( "DATE".equals( dataTypeCode ) ) {
			return Date.valueOf( "2000-01-01" );
		} else if ( "TIMESTAMP".equals( dataTypeCode ) ) {
			return Timestamp.valueOf( "2000-01-01 13:45:00" );
		} else if ( "TIME".equals( dataTypeCode ) ) {
			return Time.valueOf( "13:45:00" );
		} else if ( MIReportProcess.isText( dataTypeCode ) ) {
			return "ABC";
		} else {
			return null;
		}
	}

	/**
	 * Updates the content of column titles from the first row of imported data.
	 * 
	 * @param form
	 */
	public static void setColumnTitlesFromData(MIForm form) throws ActionErrorsException {
		if ( form.getCsvData().size() == 0 )
			return;

		//	get colum titles
		Object[] topRow = form.getCsvData().get( 0 );

		Map<Integer, ReportFieldTemplateBean> subTemplateMap = new HashMap<Integer, ReportFieldTemplateBean>();
		Map<Integer, Integer> subTemplateColMap = new HashMap<Integer, Integer>();
		ReportFieldTemplateBean tempSubTemplateBean;
		ReportFieldTemplateBean tempTemplateBean;

		// map templates to field template IDs
		//  we also map them to column indices, which are the integer positions in the sub view templates collection,
		//  so that we can pull up titles from the top row of the data set
		for ( int i = 0; i < form.getCsvSubTemplates().size(); i++ ) {
			tempSubTemplateBean = form.getCsvSubTemplates().get( i );
			subTemplateMap.put( tempSubTemplateBean.getFieldTemplateId(), tempSubTemplateBean );
			subTemplateColMap.put( tempSubTemplateBean.getFieldTemplateId(), i );
		}

		Integer columnMap;

		//		for each column
		for ( int i = 0; i < form.getCsvTemplates().size(); i++ ) {

			tempTemplateBean = form.getCsvTemplates().get( i );

			//			only data fields are handled, calculated fields are skipped
			if ( tempTemplateBean.getRefRltshpTypeCode() == null
					|| tempTemplateBean.getRefRltshpTypeCode().trim().length() <= 0 ) {

				//				get matching source field column number from sub view template and get sub template
				tempSubTemplateBean = subTemplateMap.get( tempTemplateBean.getSubViewFieldTemplateId() );
				columnMap = subTemplateColMap.get( tempTemplateBean.getSubViewFieldTemplateId() );
				// A field with no sub template gets a generic title by its own position. One whose
				// source column lies past the end of the top row gets a generic title by that
				// source column instead.
				if ( columnMap == null ) {
					log.warn( "No sub template found for field " + tempTemplateBean.getFieldTemplateId() );
					tempTemplateBean.setShortDescription( CSVViewProcess.getGenericColumnTitle( i ) );

				} else if ( CSVViewProcess.isDateConversionField( tempSubTemplateBean )
						|| CSVViewProcess.isTimestampConversionField( tempSubTemplateBean )
						|| CSVViewProcess.isNumericConversionField( tempSubTemplateBean ) ) {

					tempTemplateBean.setShortDescription( tempSubTemplateBean.getShortDescription() );

				} else {
					//				use sub template with same column number as title
					//				get the label in the top row, then use it as the title
					if ( columnMap < topRow.length && topRow[columnMap] != null ) {
						tempTemplateBean.setShortDescription( topRow[columnMap].toString() );

					} else {
						tempTemplateBean.setShortDescription( CSVViewProcess.getGenericColumnTitle( columnMap ) );
					}

				}

			}
		}

	}

	/**
	 * Re-parses the raw data and converts the column values. If requested, the
	 * data types of all the columns are re-inferred from the data first.
	 * 
	 * @param form
	 */
	public static void reprocessRawData(MIForm form, boolean recalculateDataTypes) throws ActionErrorsException {
		boolean hasHeader = ( form.getCsvRvb().getQuerySequence() == 1 ? true : false );

		try {

			if ( recalculateDataTypes ) {

				ReportViewSourceBean source = form.getDataSourceList().get(
						form.getCsvRvb().getSourceId() );
				ReportViewBean rvb = form.getCsvRvb();

				// Re-parsing reads only the examine depth rows and replaces the stored data, so
				// the inferred types come from that sample alone.
				parseCsvData( form, false );

				ReportFieldTemplateBean subFieldTemplate;
				Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer, ReportFieldTemplateBean>();

				//		for each sub field
				for ( int i = 0; i < form.getCsvSubTemplates().size(); i++ ) {
					subFieldTemplate = form.getCsvSubTemplates().get( i );

					//	if its a conversion field (technically none data field), skip it
					if ( CSVViewProcess.isDateConversionField( subFieldTemplate )
							|| CSVViewProcess.isTimestampConversionField( subFieldTemplate )
							|| CSVViewProcess.isNumericConversionField( subFieldTemplate ) ) {
						continue;
					}

					// The sub template's position i is used directly as the raw column index.
					inferColumnTemplate( form.getCsvData(), subFieldTemplate, i, hasHeader, form
							.getCsvParseOptions() );
					templateMap.put( subFieldTemplate.getFieldTemplateId(), subFieldTemplate );

				}

				//		for each field in sequence
				//		(base field and grouping fields and calculated fields)
				for ( ReportFieldTemplateBean globalTemplate : form.getCsvTemplates() ) {

					//	if its not a calc field and not a timestamp conversion and not a numeric conversion just copy stuff from the generated template
					if ( globalTemplate.getSubViewFieldTemplateId() != null
							&& !Const.ZERO.equals( globalTemplate.getSubViewFieldTemplateId() )
							&& !CSVViewProcess.isNumericConversionField( globalTemplate )
							&& !CSVViewProcess.isTimestampConversionField( globalTemplate ) ) {

						// Templates keep their own settings unless the inferred type changed. Only
						// then are type, format and group function copied, and category and
						// permissions refreshed.
						subFieldTemplate = templateMap.get( globalTemplate.getSubViewFieldTemplateId() );
						if ( subFieldTemplate == null ) {
							log.warn( "Sub view template not found for field " + globalTemplate.getFieldTemplateId() );
							continue;
						}

						//	if the type of sub field has changed
						if ( !globalTemplate.getDataTypeCode().equals( subFieldTemplate.getDataTypeCode() ) ) {

							//	copy stuff
							globalTemplate.setDataTypeCode( subFieldTemplate.getDataTypeCode() );
							globalTemplate.setFieldTypeCode( subFieldTemplate.getFieldTypeCode() );
							globalTemplate.setConvertedDataType( subFieldTemplate.getConvertedDataType() );
							globalTemplate.setCustomDataType( subFieldTemplate.getCustomDataType() );
							globalTemplate.setDefaultGroupFunctionCode( subFieldTemplate.getDefaultGroupFunctionCode() );
							globalTemplate.setFormatCode( subFieldTemplate.getFormatCode() );
							CSVViewProcess.updateFieldCategory( globalTemplate, rvb, source );
							CSVViewProcess.updateFieldPermissions( globalTemplate );
						}
					}
				}

			} else {
				// Without re-inference, the whole file is re-parsed and each column is converted
				// to the stored type of its sub template.
				parseCsvData( form, true );

				ReportFieldTemplateBean subTemplateBean;

				int subFieldTemplateSize = form.getCsvSubTemplates().size();
				for ( int i = 0; i < subFieldTemplateSize; i++ ) {
					subTemplateBean = form.getCsvSubTemplates().get( i );

					if ( CSVViewProcess.isDateConversionField( subTemplateBean )
							|| CSVViewProcess.isTimestampConversionField( subTemplateBean )
							|| CSVViewProcess.isNumericConversionField( subTemplateBean ) ) {

						continue;
					}

					Integer dataFieldId = i;
					subTemplateBean = form.getCsvSubTemplates().get( dataFieldId );
					convertColumnValues( form.getCsvData(), dataFieldId, subTemplateBean.getDataTypeCode(), hasHeader,
							form.getCsvParseOptions() );

				}

			}
		} catch ( ActionErrorsException e ) {
			throw e;

		} catch ( Exception e ) {
			log.error( "Error: " + e, e );
			throw new ActionErrorsException( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
					"error.process" ), e );
		}

		//	recreate timestamp and date columns

		CSVViewProcess.recreateConversionData( form );

		//	recreate calculated fields, so we can see their effect in the preview

		recreatePreviewData( form );

	}

	/**
	 * Parses the raw data and converts each column to the data type of the
	 * template at the same position.
	 * 
	 * @return converted data rows
	 */
	public static List<Object[]> reprocessRawData(byte[] rawData, List<ReportFieldTemplateBean> templates,
			boolean hasHeaderRow, int examineDepth, String csvFileCharset, CSVParseOptions csvParseOptions) throws ActionErrorsException {
		// A row limit of 0 reads every row.
		List<Object[]> csvData = parseRawData( rawData, 0, examineDepth, csvFileCharset );
		try {
			for (int i = 0; i < templates.size(); i++) {
				convertColumnValues(csvData, i, templates.get( i ).getDataTypeCode(), hasHeaderRow, csvParseOptions);
			}

			return csvData;
		} catch ( ActionErrorsException e ) {
			throw e;

		} catch ( Exception e ) {
			log.error( "Error: " + e, e );
			throw new ActionErrorsException( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
					"error.process" ), e );
		}
	}

	public static void checkStreamFormat(InputStream uploadedStream, int rowCount, int delimiter, String csvFileCharset)
			throws ActionErrorsException {
		//	open stream and do the minimum to check the file format
		try {
			//	read file into byte array
			parseRawData( readStreamBytes( uploadedStream ), rowCount, delimiter, csvFileCharset );
			return;

		} catch ( ActionErrorsException e ) {
			throw e;

		} catch ( Exception e ) {
			log.error( "Error reading file: " + e, e );
			throw new ActionErrorsException( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
					"error.excel.readingfile" ), e );
		}
	}

	/**
	 * Read all data off a stream and put it into a byte array.
	 * 
	 * @return Byte array.
	 */
	private static byte[] readStreamBytes(InputStream inputStream) throws Exception {
		byte buffer[] = new byte[bufferSize];

		//	store the data read
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//	read the entire stream
		int len = 0;
		// read returns -1 only at the end of the stream. The whole stream is held in memory; the
		// 20 KB buffer only sets the size of each read.
		while ( ( len = inputStream.read( buffer ) ) >= 0 ) {
			baos.write( buffer, 0, len );
		}

		//	The general use of a ByteArrayOutputStream implies that you don't need to close it.
		//	The "close" in that case has no effect.

		return baos.toByteArray();
	}

	/**
	 * @param hasHeaderRow
	 *            <code>true</code> to parse all rows instead of only the examine depth.
	 */
	private static void parseCsvData(MIForm form, boolean hasHeaderRow) throws ActionErrorsException {
		//	read intial data set from source
		byte[] rawData = form.getCsvRawData();
		int rowLimit = form.getExamineDepth();
		// Despite the name, true means read every row. False reads only the examine depth rows,
		// which is what the first upload and type re-inference use.
		if ( hasHeaderRow ) {
			rowLimit = -1;
		}
		char fieldSeparator;
		String fieldSeparatorStr = form.getCsvFieldSeparator();
		// A missing or empty separator falls back to a comma; only the first character of the
		// setting is used.
		if ( fieldSeparatorStr == null || fieldSeparatorStr.length() < 1 ) {
			fieldSeparator = ',';
		} else {
			fieldSeparator = fieldSeparatorStr.charAt( 0 );
		}

		List<Object[]> csvData = parseRawData( rawData, rowLimit, fieldSeparator, form.getCsvFileCharset() );
		form.setCsvData( csvData );
	}

	public static List<Object[]> parseRawData(byte[] rawData, int rowLimit, int delimiter, String csvFileCharset) throws ActionErrorsException {
		return parseRawData( rawData, rowLimit, delimiter, true, csvFileCharset );
	}

	/**
	 * @param rawData
	 *            Array to read from.
	 * @param rowLimit
	 *            Maximum number of lines to read, or 0 or less to read all.
	 * 
	 * @return List of data rows.
	 */
	public static List<Object[]> parseRawData(byte[] rawData, int rowLimit, int delimiter, boolean enforceCorrectRowLengths, String csvFileCharset)
			throws ActionErrorsException {
		try {
			if ( rawData == null )
				throw new Exception( "rawFileData must be set before calling parseRawData()" );

			long now = System.currentTimeMillis();

			CSVTokeniser tokeniser;
			String[] tokens;
			List<Object[]> result = new ArrayList<Object[]>();
			Object[] dataRow;

			//	create tokenizer that reads from the byte array
			tokeniser = new CSVTokeniser( new ByteArrayInputStream( rawData ), csvFileCharset );

			tokeniser.setSeparatorChar( delimiter );

			//	for each line, blank lines included
			int i = 0;
			int previousEmptyCount = 0;

			// The row limit counts every line read, blank ones included, so blank lines reduce the
			// number of data rows returned. A limit of 0 or less reads the whole input.
			while ( tokeniser.hasNext() && ( rowLimit <= 0 || i < rowLimit ) ) {
				tokens = tokeniser.next();
				i++;

				/* Possibility of multiple Blank Lines between lines with data.
				 * To keep a completely blank line from giving the CSV a false row length,
				 * start counting blank lines as soon as data has been found and
				 * add them as empty rows once data resumes again.
				*/
				if ( tokens.length == 0 || ( tokens.length == 1 && tokens[0].equals( "" ) ) ) {
					if ( result.size() != 0 ) {
						previousEmptyCount++;
					}
					continue;
				}

				// Pending blank lines become all-null rows sized to the first row, so they pass
				// the length check and keep row positions. For example, a data line, two blank
				// lines and another data line give four rows.
				if ( result.size() > 0 ) {
					Object[] firstRow = result.get( 0 );
					int previousTokensLength = firstRow.length;
					for ( int j = 0; j < previousEmptyCount; j++ ) {
						result.add( new Object[previousTokensLength] );
					}
				}
				previousEmptyCount = 0;

				// The first non-blank row fixes the column count. The reported row number is
				// result.size() + 1, the 1-based position among kept rows, so leading blank lines
				// are not counted.
				if ( result.size() > 0 && enforceCorrectRowLengths ) {
					int colCount = result.get( 0 ).length;
					if ( tokens.length != colCount ) {
						throw new ActionErrorsException( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
								"error.excel.csvformat", ( result.size() + 1 ) ) );
					}
				}

				//	copy tokens into an object array
				dataRow = Arrays.copyOf( tokens, tokens.length, Object[].class );
				result.add( dataRow );
			}

			long end = System.currentTimeMillis();
			log.debug( "Parsing byte array took " + ( end - now ) + "ms" );

			return result;
		} catch ( ActionErrorsException e ) {
			throw e;
		} catch ( Exception e ) {
			log.error( "Error: " + e, e );
			throw new ActionErrorsException( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
					"error.excel.readingfile" ), e );
		}
	}

	private static void buildCsvTemplates(MIForm form, boolean hasHeaderRow) throws Exception {
		List<Object[]> csvData = form.getCsvData();

		if ( csvData.size() == 0 ) {
			return;
		}

		//	for each column
		int colCount = csvData.get( 0 ).length;
		List<ReportFieldTemplateBean> result = new ArrayList<ReportFieldTemplateBean>();
		for ( int i = 0; i < colCount; i++ ) {
			result.add( createTemplateForColumn( csvData, i, hasHeaderRow, form.getCsvParseOptions() ) );
		}
		form.setCsvTemplates( result );
	}

	private static ReportFieldTemplateBean createTemplateForColumn(List<Object[]> data, int colIndex,
			boolean hasHeaderRow, CSVParseOptions csvParseOptions) throws Exception {
		ReportFieldTemplateBean fieldBean = new ReportFieldTemplateBean();

		inferColumnTemplate( data, fieldBean, colIndex, hasHeaderRow, csvParseOptions );

		//	make sure title is not empty, if empty use column generic title
		if ( fieldBean.getColumnName() == null || fieldBean.getColumnName().trim().length() == 0 ) {
			fieldBean.setColumnName( CSVViewProcess.getGenericColumnTitle( colIndex ) );
		}
		fieldBean.setShortDescription( fieldBean.getColumnName() );
		fieldBean.setLongDescription( fieldBean.getColumnName() );
		fieldBean.setStatusCode( "OPEN" );
		fieldBean.setDisplayPermitted( Boolean.TRUE );
		fieldBean.setSortPermitted( Boolean.TRUE );
		fieldBean.setGroupingPermitted( Boolean.TRUE );
		fieldBean.setCalculationPermitted( Boolean.TRUE );
		fieldBean.setAccessCode( "GLOBAL" );
		fieldBean.setSortOrder( colIndex );
		fieldBean.setOriginalFieldTemplateId( colIndex );
		fieldBean.setRestrictBySourceFilter( Boolean.TRUE );

		if ( "MEASURE".equals( fieldBean.getFieldTypeCode() )
				&& !csvParseOptions.isViewLevelImport() ) {
			fieldBean.setDefaultGroupFunctionCode( "SUM" );
		}

		//	check if user can access field
		CSVViewProcess.updateFieldPermissions( fieldBean );

		return fieldBean;
	}

	private static void inferColumnTemplate(List<Object[]> data, ReportFieldTemplateBean fieldBean, int colIndex,
			boolean hasHeaderRow, CSVParseOptions csvParseOptions) throws Exception {
		//	use column titles if necessary
		String dataTypeCode = null;
		Object dataRow[] = null;
		Object value;

		if ( hasHeaderRow && data.size() > 0 ) {
			dataRow = data.get( 0 );
			value = dataRow[colIndex];

			if ( value != null ) {
				fieldBean.setColumnName( value.toString() );
			}
		}
		if ( fieldBean.getColumnName() == null || fieldBean.getColumnName().trim().length() == 0 ) {
			fieldBean.setColumnName( CSVViewProcess.getGenericColumnTitle( colIndex ) );
		}

		//	re-infer type of data in column
		int rowIndex = hasHeaderRow ? 1 : 0;
		fieldBean.setDataTypeCode( null );
		// Columns with detection switched off are forced to VARCHAR without looking at the data.
		// The switch is looked up by field template ID.
		if ( csvParseOptions != null && !csvParseOptions.isDataTypeDetectionEnabledForColumn( fieldBean.getFieldTemplateId() ) ) {
			fieldBean.setDataTypeCode( "VARCHAR" );
		} else {
			while ( rowIndex < data.size() ) {
				dataRow = data.get( rowIndex );
				value = dataRow[colIndex];

				if ( value != null ) {

					//	parse string cells into a typed value
					if ( value instanceof String ) {
						//	do not use empty cells to infer data type
						if ( value.toString().length() == 0 ) {
							rowIndex++;
							continue;
						}

						value = parseCellValue( ( String )value, csvParseOptions );
					}

					//	find the data type of the cell value
					if ( value instanceof String ) {
						dataTypeCode = "VARCHAR";

					} else if ( value instanceof Number ) {
						dataTypeCode = "DECIMAL";

					} else if ( value instanceof Boolean ) {
						dataTypeCode = "BOOLEAN";

					} else if ( value instanceof Timestamp ) {
						dataTypeCode = "TIMESTAMP";

					} else if ( value instanceof Date ) {
						if ( csvParseOptions.isDateTypeSupportedBySourceDb() ) {
							dataTypeCode = "DATE";
						} else {
							//	the source database has no date type, use a timestamp
							dataTypeCode = "TIMESTAMP";
						}
						
					} else if ( value instanceof Time ) {
						dataTypeCode = "TIME";
					}

					//	mixed types in one column fall back to text
					if ( fieldBean.getDataTypeCode() == null ) {
						fieldBean.setDataTypeCode( dataTypeCode );

					} else if ( !fieldBean.getDataTypeCode().equals( dataTypeCode ) ) {
						fieldBean.setDataTypeCode( "VARCHAR" );
					}
				}
				rowIndex++;
			}

			if ( fieldBean.getDataTypeCode() == null ) {
				fieldBean.setDataTypeCode( "VARCHAR" );
			}
		}

		//	convert the values to their correct type after determining new data type
		convertColumnValues( data, colIndex, fieldBean.getDataTypeCode(), hasHeaderRow, csvParseOptions );

		//	if numbers or text are used, determine the size
		if ( "DECIMAL".equals( fieldBean.getDataTypeCode() )
				|| "VARCHAR".equals( fieldBean.getDataTypeCode() ) ) {
			rowIndex = hasHeaderRow ? 1 : 0;
			int maxPrecision = 0;
			int maxScale = 0;
			int maxCharLength = 0;
			BigDecimal bd;
			while ( rowIndex < data.size() ) {
				dataRow = data.get( rowIndex );
				value = dataRow[colIndex];

				// convertColumnValues above has already turned empty cells of a DECIMAL column
				// into null, so they are skipped here rather than counted.
				if ( value != null ) {
					try {
						value = convertToDataType( value, fieldBean.getDataTypeCode(), csvParseOptions );
						dataRow[colIndex] = value;
					} catch ( Exception e ) {
					} // ignore that value if we can't format them

					if ( "DECIMAL".equals( fieldBean.getDataTypeCode() ) ) {

						if ( value instanceof BigDecimal ) {
							bd = ( BigDecimal )value;
						} else {

							if (value.toString().length() == 0) {
								bd = new BigDecimal( 0 );
							} else {
								bd = new BigDecimal( value.toString() );
							}
						}
						int scale = bd.scale();
						// A negative scale comes from exponent notation, such as "1E3" (unscaled
						// 1, scale -3). setScale(0) turns it into 1000, which then counts as 4
						// integer digits with scale 0.
						if ( scale < 0 ) {
							bd = bd.setScale( 0 );
							scale = 0;
						}
						int digitsBeforeDecPoint = bd.precision() - scale;

						if ( scale > maxScale ) {
							maxScale = scale;
						}
						if ( digitsBeforeDecPoint > maxPrecision ) {
							maxPrecision = digitsBeforeDecPoint;
						}

					} else if ( "VARCHAR".equals( fieldBean.getDataTypeCode() ) ) {
						//	measure the string size in bytes of the csv encoding
						String encoding = csvParseOptions.getEncoding();
						// Length is counted in bytes of the file encoding, not in characters, so a
						// character that takes two bytes in UTF-8 counts as 2.
						int cellValueLength = value.toString().getBytes( encoding ).length;
						if ( cellValueLength > maxCharLength ) {
							maxCharLength = cellValueLength;
						}
					}
				}
				rowIndex++;
			}

			if ( "DECIMAL".equals( fieldBean.getDataTypeCode() ) ) {

				// Precision and scale are doubled to leave room for wider values than the sample
				// holds, then capped. Example: 123.45 and 7.125 give 3 integer digits and scale 3,
				// so (3 + 3) * 2 = 12 and 3 * 2 = 6, giving "(12, 6)"; with a precision maximum of
				// 10 this becomes "(10, 6)".
				int newMaxPrecision = ( maxPrecision + maxScale ) * 2;
				int newMaxScale = maxScale * 2;

				if ( newMaxPrecision > csvParseOptions.getMaxDecimalPrecision().intValue() ) {
					newMaxPrecision = csvParseOptions.getMaxDecimalPrecision();
				}
				if ( newMaxScale > csvParseOptions.getMaxDecimalScale().intValue() ) {
					newMaxScale = csvParseOptions.getMaxDecimalScale();
				}

				String validationLength = "(" + newMaxPrecision + ", " + newMaxScale + ")";
				fieldBean.setValidationFunctionName( validationLength );

			} else if ( "VARCHAR".equals( fieldBean.getDataTypeCode() ) ) {
				// Example: a longest cell of 8 bytes gives "(26)"; a column with no values gives
				// "(10)".
				String validationLength = "(" + ( maxCharLength * 2 + 10 ) + ")";
				fieldBean.setValidationFunctionName( validationLength );
			}
		}

		//	decimals are measures, everything else is a dimension
		String fieldTypeCode = fieldBean.getFieldTypeCode();
		if ( "DECIMAL".equals( fieldBean.getDataTypeCode() ) ) {
			fieldBean.setFieldTypeCode( "MEASURE" );
			fieldBean.setChildFieldTemplateId( null );

			// SUM is only assigned when the field was not already a measure, so re-inference keeps
			// a group function chosen earlier. View-level imports never get a default.
			if ( !"MEASURE".equals( fieldTypeCode ) && !csvParseOptions.isViewLevelImport() ) {
				fieldBean.setDefaultGroupFunctionCode( "SUM" );
			}

		} else {
			fieldBean.setFieldTypeCode( "DIMENSION" );
			fieldBean.setDefaultGroupFunctionCode( null );
		}

		//	reset display format
		fieldBean.setFormatCode( null );

		//	re-infer the converted type from the data type
		List<RefCodeUtilBean> refCodeList = RefCodeList.getInstance().getRltshpList(
				"PRIMARY", "DATATYPE", "NATIVETYPE",
				fieldBean.getDataTypeCode() );
		// The first matching relationship decides the converted type. With no match it is cleared,
		// and so is the custom data type below.
		if ( refCodeList.size() > 0 ) {
			fieldBean.setConvertedDataType( refCodeList.get( 0 ).getValue2() );
		} else {
			fieldBean.setConvertedDataType( null );
		}

		//	re-infer the custom java type from the converted type
		CustomFormatter customFormatter =
			CustomFormatterList.getInstance().getDefaultFormatter(
				CustomFormatter.getNativeType( fieldBean.getConvertedDataType() ) );
		if ( customFormatter != null ) {
			fieldBean.setCustomDataType( customFormatter.getClass().getName() );
		} else {
			fieldBean.setCustomDataType( null );
		}

	}

	/**
	 * Updates values stored in a column to match them to their assigned data type.
	 */
	private static void convertColumnValues(List<Object[]> data, int colIndex, String dataType, boolean hasHeaderRow,
			CSVParseOptions csvParseOptions) throws Exception {
		//	convert the values to their correct type after determining new data type
		int rowIndex = hasHeaderRow ? 1 : 0;
		Object dataRow[] = null;
		Object value;

		while ( rowIndex < data.size() ) {
			dataRow = data.get( rowIndex );
			value = dataRow[colIndex];

			if ( value != null ) {
				// A value that fails to convert is left as it was, so a column can still hold
				// mixed types, for instance a String in a DECIMAL column. The header row is never
				// converted.
				try {
					value = convertToDataType( value, dataType, csvParseOptions );
					dataRow[colIndex] = value;
				} catch ( Exception e ) {
				} // ignore that value if we can't format them
			}
			rowIndex++;
		}
	}

	/**
	 * Order matters: boolean first, then number, then timestamp, date and time, with text last. A
	 * value like "2000" therefore becomes a number, never a date. The decimal separator is swapped
	 * for '.' before parsing, so with ',' the cell "3,5" becomes 3.5, while "1.234,5" becomes
	 * "1.234.5", fails every parse and stays text.
	 */
	private static Object parseCellValue(String value, CSVParseOptions csvParseOptions) {
		if ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" ) ) {
			return Boolean.parseBoolean( value );
		} else {
			try {
				return new BigDecimal( value.replace( csvParseOptions.getDecimalSeparator(), '.' ) );
			} catch ( Exception e ) {
				try {
					return Timestamp.valueOf( value );
				} catch ( Exception e2 ) {
					Date dateValue = parseDate( value );
					if ( dateValue != null ) {
						return dateValue;
					} else {
						try {
							return Time.valueOf( value );
						} catch ( Exception e3 ) {
							return value;
						}
					}
				}
			}
		}
	}

	/**
	 * @param value
	 *            Date string.
	 * @return Date or null if the string is not a valid date.
	 */
	private static Date parseDate(String value) {
		if ( value == null )
			return null;
		try {
			return Date.valueOf( value );
		} catch ( Exception e ) {
			// Only year-first forms parse. "2000/01/31" becomes "2000-01-31", while day-first text
			// such as "31/01/2000" gives null.
			String dateValue = value.replace( "/", "-" );
			try {
				return Date.valueOf( dateValue );
			} catch ( Exception e2 ) {
				return null;
			}
		}
	}

	/**
	 * @param value
	 *            Timestamp string (ISO format).
	 * @return Timestamp or null if the string is not a valid timestamp.
	 */
	private static Timestamp parseTimestamp(String value) {
		if ( value == null )
			return null;
		try {
			return Timestamp.valueOf( value );
		} catch ( Exception e ) {
			// Try a parse a date instead
			Date dateValue = parseDate( value );
			if ( dateValue == null )
				return null;

			// A plain date string becomes a timestamp at local midnight of that day.
			return new Timestamp( dateValue.getTime() );
		}
	}

	private static Object convertToDataType(Object value, String dataType, CSVParseOptions csvParseOptions)
			throws Exception {
		if ( "BOOLEAN".equals( dataType ) ) {
			if ( value instanceof Boolean ) {
				return value;
			} else {
				// Any text other than "true", in any letter case, converts to false.
				return Boolean.parseBoolean( value.toString() );
			}

		} else if ( "DECIMAL".equals( dataType ) ) {
			if ( value instanceof Number ) {
				return value;
			} else {
				if ( value.toString().length() == 0 ) {
					return null;
				} else {
					String numbString = value.toString();
					return new BigDecimal( numbString.replace( csvParseOptions.getDecimalSeparator(), '.' ) );
				}
			}

		} else if ( "TIMESTAMP".equals( dataType ) ) {
			if ( value instanceof Timestamp ) {
				return value;
			} else {
				if ( value.toString().length() == 0 ) {
					return null;
				} else {
					Timestamp ts = parseTimestamp( value.toString() );
					if ( ts == null ) {
						throw new Exception( "Invalid timestamp format: " + value );
					} else {
						return ts;
					}
				}
			}

		} else if ( "DATE".equals( dataType ) ) {
			if ( value instanceof Date ) {
				return value;
			} else if ( value instanceof java.util.Date ) {
				// java.sql.Timestamp is a java.util.Date, so a timestamp value becomes a DATE
				// through its milliseconds.
				return new Date( ( ( java.util.Date )value ).getTime() );
			} else {
				if ( value.toString().length() == 0 ) {
					return null;
				} else {
					Date dt = parseDate( value.toString() );
					if ( dt == null ) {
						throw new Exception( "Invalid date format: " + value );
					} else {
						return dt;
					}
				}
			}

		} else if ( "TIME".equals( dataType ) ) {
			if ( value instanceof Time ) {
				return value;
			} else {
				// Unlike DECIMAL, TIMESTAMP and DATE, empty text is not mapped to null here.
				// Time.valueOf throws, and the caller then keeps the original string.
				return Time.valueOf( value.toString() );
			}

		} else if ( "VARCHAR".equals( dataType ) ) {
			if ( value instanceof String ) {
				return value;
			} else {
				return value.toString();
			}

		} else {
			throw new Exception( "Invalid data type: " + dataType );
		}
	}

	public static List<String> getDistinctValuesForColumn(MIForm form, ReportFieldTemplateBean field) {

		//	find field index
		int index = 0;
		for ( ReportFieldTemplateBean t : form.getCsvTemplates() ) {
			if ( field.getFieldTemplateId().equals( t.getFieldTemplateId() ) ) {
				break;
			}
			index++;
		}

		//	if invalid field
		if ( index >= form.getCsvTemplates().size() ) {
			return new ArrayList<String>();
		}

		//	build a set of all values in the CSV preview data column and then return it as a list for display
		TreeSet<String> distinctValues = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
		List<Object[]> data = form.getCsvPreviewData();
		int r = 0;
		int rowCount = data.size();
		String value = null;
		Object dataRow[] = null;

		for ( ; r < rowCount; r++ ) {
			dataRow = data.get( r );
			if ( dataRow[index] != null ) {
				value = dataRow[index].toString();
				if ( value.trim().length() != 0 ) {
					distinctValues.add( value );
				}
			}
		}

		return new ArrayList<String>( distinctValues );
	}

	public static void loadCsvParseOptions(MIForm form, Integer sourceId, CSVParseOptions.ImportType importType) {
		CSVParseOptions csvParseOptions = new CSVParseOptions();
		JDBCInfo jdbcInfo = CSVViewProcess.getJdbcInfoForDataSource( sourceId );
		if ( jdbcInfo != null ) {
			csvParseOptions.setMaxDecimalPrecision( jdbcInfo.getNumericMaximumBounds() );
			// SQL Server and Oracle sources are treated as having no DATE type, so date columns
			// are inferred as TIMESTAMP. With no JDBC info the defaults remain: precision 30, and
			// dates supported.
			csvParseOptions.setDateTypeSupportedBySourceDb(! ( jdbcInfo.getDbType() == DBType.SQL_SERVER || jdbcInfo.getDbType() == DBType.ORACLE ));
		}
		csvParseOptions.setEncoding( form.getCsvFileCharset() );
		csvParseOptions.setImportType( importType );

		// A zero char means no separator was chosen, and the option then keeps its default.
		if ( form.getCsvDecimalSeparator() != 0 ) {
			csvParseOptions.setDecimalSeparator( form.getCsvDecimalSeparator() );
		}

		form.setCsvParseOptions( csvParseOptions );
	}
}
