package com.brinorix.mi.process;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.util.CSVColumn;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.DBType;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.StringHolder;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilString;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import jxl.Sheet;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {
	
	// Logging
	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	
	private static final String lockCloningKey = "LOCK_CLONING";
		
	/**
	 * Create table from list of columns 
	 */
	@Deprecated
	public static ActionErrors createCsvTable(ArrayList<CSVColumn> columns, jxl.Sheet sheet, ReportViewBean view, TreeMap<Integer, ArrayList<String>> data, StringHolder dbView) {
		DBAction mainAction = null;
		DBAction destAction = null;
		logger.debug("Entering createCsvTable()");
		
		try {
			mainAction = new DBAction();
			
			StringBuffer CreateViewBuffer = new StringBuffer();
			StringBuffer columnListBuffer = new StringBuffer();
			StringBuffer valuesListBuffer = new StringBuffer();
			
			String csvView = dbView.Value();
			
			ArrayList<String> keyColumns = new ArrayList<String>();
			
			SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat formatterDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			// Reject duplicate column names
			TreeSet<String> columnNames = new TreeSet<String>();
			
			columnListBuffer.append("(");
			valuesListBuffer.append("(");
			
			// Create CSV Table
			destAction = new DBAction(mainAction, view.getSourceId(), "Create Excel Table", true);
			// Create SQL table from spreadsheet
            // Create a mapping for all data types supported
            Map<Integer, Map<String, Object>> typeInfoMap = buildTypeInfoMap(destAction);
			String quote = destAction.getDBInfo().getIdentifierQuoteString();
			boolean quotes = true;
			if (quote.equals(" ")) {
				quotes = false;
			}
			if (quotes) {
				csvView = quote + csvView + quote;
			}
			ReportViewSourceBean sourceBean = ViewCache.getInstance().getSourceBean(mainAction, view.getSourceId());
			if (!UtilString.isNullOrEmpty(sourceBean.getDatabasePath())) {
				if (quotes) {
					csvView = quote + sourceBean.getDatabasePath() + quote + "." + csvView;
				} else {
					csvView = sourceBean.getDatabasePath() + "." + csvView;
				}
			}
			CreateViewBuffer.append("CREATE TABLE ");
			CreateViewBuffer.append(csvView);
			CreateViewBuffer.append(" (");
			
			for (int col = 0; col < columns.size(); col++) {
				String columnName = columns.get(col).getName();
				if (!columnNames.add(columnName)) {
					logger.error("Column name duplicates");
					ActionErrors errors = new ActionErrors();
					ActionError error = new ActionError("error.excel.columnduplicate", columnName);
					errors.add(ActionErrors.GLOBAL_MESSAGE, error);
					return errors;
				}
				String strDataType = columns.get(col).getType();
				String COLUMN_NAME = columnName.replace(" ", "_"); //$NON-NLS-1$
                if (Types.TIMESTAMP == columns.get(col).getTypeCode()) {
                    Map<String, Object> colTypeInfo = typeInfoMap.get(new Integer(Types.TIMESTAMP));
                    if (colTypeInfo == null) {
                        throw new Exception("Type TIMESTAMP unknown for test column on source " + destAction.getSourceId());
                    }
                    strDataType = (String) colTypeInfo.get("LOCAL_DATA_TYPE_NAME");
                    columns.get(col).setType(strDataType);
                }

				if (quotes) {
					COLUMN_NAME = COLUMN_NAME.replace(quote, "");
					strDataType = strDataType.replace(quote, "");
				}
				if (col > 0) {
					CreateViewBuffer.append(", ");
					columnListBuffer.append(", ");
					valuesListBuffer.append(", ");
				}
				if (quotes) {
					CreateViewBuffer.append(quote);
				}
				CreateViewBuffer.append(COLUMN_NAME);
				if (quotes) {
					CreateViewBuffer.append(quote + " ");
				}
				CreateViewBuffer.append(strDataType);
				if (columns.get(col).getFormat() != null) {
					CreateViewBuffer.append(columns.get(col).getFormat());
				}
				if (quotes) {
					columnListBuffer.append(quote);
				}
				columnListBuffer.append(COLUMN_NAME);
				if (quotes) {
					columnListBuffer.append(quote);
				}
				valuesListBuffer.append("?");
				
				//Index all columns marked as key
				if (columns.get(col).getKey()) {
					keyColumns.add(COLUMN_NAME);
				}
			}
			
			CreateViewBuffer.append(")");
			columnListBuffer.append(")");
			valuesListBuffer.append(")");
			
			// Execute SQL statement create CSV table
			destAction.setStmtString(CreateViewBuffer.toString());
			destAction.doUpdate();
			destAction.commit();
			
			// Create indexes on columns marked as key
			for (String COLUMN_NAME:keyColumns) {
				StringBuffer indexStatement = new StringBuffer();
				StringBuffer COLUMN_NAME_NEW = new StringBuffer();
				if (quotes) {
					indexStatement.append(quote);
					COLUMN_NAME_NEW.append(quote);
				}
				indexStatement.append(COLUMN_NAME);
				indexStatement.append("_index");
				COLUMN_NAME_NEW.append(COLUMN_NAME);
				if (quotes) {
					indexStatement.append(quote);
					COLUMN_NAME_NEW.append(quote);
				}
				destAction.setStmtString("CREATE INDEX " + indexStatement.toString() + " ON " + csvView + "(" + COLUMN_NAME_NEW.toString() + ")");
				destAction.doUpdate();
			}
			PreparedStatement exportStatement = destAction.prepareStatement("INSERT INTO " + csvView + " " + columnListBuffer + " VALUES " + valuesListBuffer);

			// Populate CSV table

			if (mainAction.getDBInfo().supportsBatchUpdates()) {

				// import data
				int batchSize = 1000;
				SublistIterator sublist = new SublistIterator(data.get(0), batchSize);

				int batch = 0;
				for (Iterator batchIterator = sublist.iterator(); batchIterator.hasNext();) {
					List batchList = (List) batchIterator.next();
					for (int i=0; i< batchList.size(); i++) {
						for (Integer col : data.keySet()) {
							String value = null;
							if (batch*batchSize+i < data.get(col).size()) {
								value = data.get(col).get(batch*batchSize+i);
							}
							try {
							    if (Types.DECIMAL == columns.get(col).getTypeCode()) {
			                        exportStatement.setBigDecimal(col + 1, new BigDecimal(value));
			                    } else if (Types.BOOLEAN == columns.get(col).getTypeCode()) {
			                        exportStatement.setBoolean(col + 1, Boolean.valueOf(value));
			                    } else if (Types.TIMESTAMP == columns.get(col).getTypeCode()) {
			                        boolean dateSet = false;
			                        java.sql.Timestamp ts = null;
			                        java.util.Date d = null;
			                        try {
			                            d = formatterDateTime.parse(value);
			                            ts = new Timestamp(d.getTime());
			                            dateSet = true;                         
			                        } catch (java.text.ParseException pe) {
			                            // do nothing
			                        }
			                        if (!dateSet) {
			                            try {
			                                d = formatterTime.parse(value);
			                                ts = new Timestamp(d.getTime());
			                                dateSet = true;     
			                            } catch (java.text.ParseException pe) {
			                                // do nothing
			                            }
			                        }  
			                        if (!dateSet) {
			                            try {
			                                d = formatterDate.parse(value);
			                                ts = new Timestamp(d.getTime());
			                                dateSet = true;     
			                            } catch (java.text.ParseException pe) {
			                                // do nothing
			                            }
			                        }                           
			                        exportStatement.setTimestamp(col + 1, ts);
			                    } else {
			                        exportStatement.setObject(col + 1, value);
			                    }
							}  catch (Exception e) {
								exportStatement.setObject(col + 1, null);
							}
						}
						exportStatement.addBatch();
					}
					exportStatement.executeBatch();
					batch++;
				}
				
			} else {
				for (int i=0; i< data.get(0).size(); i++) {
					for (Integer col : data.keySet()) {
						String value = null;
						if (i < data.get(col).size()) {
							value = data.get(col).get(i);
						}
						try {
						    if (Types.DECIMAL == columns.get(col).getTypeCode()) {
		                        exportStatement.setBigDecimal(col + 1, new BigDecimal(value));
		                    } else if (Types.BOOLEAN == columns.get(col).getTypeCode()) {
		                        exportStatement.setBoolean(col + 1, Boolean.valueOf(value));
		                    } else if (Types.TIMESTAMP == columns.get(col).getTypeCode()) {
		                        boolean dateSet = false;
		                        java.sql.Timestamp ts = null;
		                        java.util.Date d = null;
		                        try {
		                            d = formatterDateTime.parse(value);
		                            ts = new Timestamp(d.getTime());
		                            dateSet = true;                         
		                        } catch (java.text.ParseException pe) {
		                            // do nothing
		                        }
		                        if (!dateSet) {
		                            try {
		                                d = formatterTime.parse(value);
		                                ts = new Timestamp(d.getTime());
		                                dateSet = true;     
		                            } catch (java.text.ParseException pe) {
		                                // do nothing
		                            }
		                        }  
		                        if (!dateSet) {
		                            try {
		                                d = formatterDate.parse(value);
		                                ts = new Timestamp(d.getTime());
		                                dateSet = true;     
		                            } catch (java.text.ParseException pe) {
		                                // do nothing
		                            }
		                        }
		                        exportStatement.setTimestamp(col + 1, ts);
		                    } else {
		                        exportStatement.setObject(col + 1, value);
		                    }
						}  catch (Exception e) {
							exportStatement.setObject(col + 1, null);
						}
					}
					try {
						exportStatement.executeUpdate();
					} catch (Exception e) {
						logger.error("Importing spreadsheet, line " + i);
						logger.error("Error: " + e);
						e.printStackTrace();
						ActionErrors errors = new ActionErrors();
						ActionError error = new ActionError("error.process");
						errors.add(ActionErrors.GLOBAL_MESSAGE, error);
						return errors;
					}
					exportStatement.clearParameters();
					if (i%10000 == 0) {
						logger.debug(i + " rows inserted");
					}
					
				}
			}
			destAction.commit();
			return null;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			ActionError error = new ActionError("error.process");
			errors.add(ActionErrors.GLOBAL_MESSAGE, error);
			return errors;
		} finally {
			try {
				if (destAction != null) {	
					destAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			try {
				if (mainAction != null) {	
					mainAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			
		}
	}

    private static String resolveColumnType(Map<String, Object> colTypeInfo, Map<Integer, Map<String, Object>> typeInfoMap, DBAction srcAction, DBAction destAction) throws Exception {
        String colDataType = null;

        // Get type information from dictionary
        DBType srcType = srcAction.getDbType();
        DBType destType = destAction.getDbType();
        Integer dataTypeI = (Integer) colTypeInfo.get("DATA_TYPE");
        String dataTypeName = (String) colTypeInfo.get("DATA_TYPE_NAME");
        if ((srcType == DBType.MYSQL) && (srcType != destType)) {
            // Map unsigned MySQL types to larger data types to avoid loss of
            // data
            if (dataTypeI.intValue() == Types.INTEGER && "INTEGER UNSIGNED".equals(dataTypeName)) {
                dataTypeI = -5;
            } else if (dataTypeI.intValue() == Types.SMALLINT && "SMALLINT UNSIGNED".equals(dataTypeName)) {
                dataTypeI = Types.INTEGER;
            } else if (dataTypeI == Types.TINYINT && "TINYINT UNSIGNED".equals(dataTypeName)) {
                dataTypeI = Types.SMALLINT;
            }
        }
        // Oracle might return a type number with precision and scale set to 0
        if ((srcType == DBType.ORACLE) && (dataTypeI == Types.NUMERIC)) {
            int prec = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            int scale = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            if ((prec <= 0) && (scale <= 0)) {
                dataTypeI = Types.INTEGER;
            }
        }
        //Fix issue with PostgreSql not knowing TEXT types
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT || destType == DBType.NETEZZA) && ("TEXT").equalsIgnoreCase(dataTypeName)) {
            dataTypeI = Types.CLOB;
        }
        int textCharWidth = -1;
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT || destType == DBType.NETEZZA) && destType != srcType && (dataTypeI.intValue() == Types.VARCHAR || dataTypeI.intValue() == Types.LONGVARCHAR)) {
            int charWidth = ((Integer) colTypeInfo.get("CHARWIDTH")).intValue();
            if (charWidth <= 0) {
                charWidth = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            }
            if (charWidth >= 10485760) {
                //Map to TEXT
                if (typeInfoMap.containsKey(new Integer(Types.CLOB))) {
                    dataTypeI = Types.CLOB;
                } else {
                    //No TEXT type, just set width to max for varchar type
                    textCharWidth = 10485760;
                }
            }
        }
        //Fix issue with Oracle not knowing TEXT types
        if (destType == DBType.ORACLE && destType != srcType) {
            if (dataTypeI.intValue() == Types.LONGVARCHAR) {
                dataTypeI = Types.CLOB;
            }
            if (dataTypeI.intValue() == Types.LONGVARCHAR || dataTypeI.intValue() == Types.VARCHAR || dataTypeI.intValue() == Types.CHAR) {
                if ((((Integer) colTypeInfo.get("CHARWIDTH")).intValue()) > 4000) {
                    dataTypeI = Types.CLOB;
                } else {
                    dataTypeI = Types.VARCHAR;
                }
            }
        }
        //Fix issue with SQL Server not knowing TEXT types
        if (destType == DBType.SQL_SERVER && destType != srcType) {
            if (dataTypeI.intValue() == Types.LONGVARCHAR || dataTypeI.intValue() == Types.VARCHAR || dataTypeI.intValue() == Types.CHAR) {
                if ((((Integer) colTypeInfo.get("CHARWIDTH")).intValue()) > 8000) {
                    dataTypeI = Types.CLOB;
                } else {
                    dataTypeI = Types.VARCHAR;
                }
            }
        }
        
        // Resolve against the dictionary of the destination connection

        Map<String, Object> typeInfo = typeInfoMap.get(dataTypeI);
        if (typeInfo != null) {
            colDataType = (String) typeInfo.get("LOCAL_DATA_TYPE_NAME");
        } else {
            throw new Exception("Data type " + dataTypeI + " not found in dest type info");
        }
        // Apply local specifics
        boolean useCharWidth = false;
        boolean useSize = ((Boolean) new Boolean((String) typeInfo.get("PRECISION_REQUIRED"))).booleanValue();
        boolean useScale = ((Boolean) new Boolean((String) typeInfo.get("SCALE_REQUIRED"))).booleanValue();
        useCharWidth = ((Boolean) new Boolean((String) typeInfo.get("CHARWIDTH_REQUIRED"))).booleanValue();
        // Special handling for ORACLE
        if ((destType == DBType.ORACLE) && (dataTypeI.intValue() == Types.INTEGER)) {
            useScale = false;
            useSize = false;
        }
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT) && dataTypeI.intValue() == Types.CLOB) {
            useScale = false;
            useSize = false;
            useCharWidth = false;
        }
        // Retrieve data and check bounds
        int prec = 0;
        int scale = 0;
        if (useSize) {
            prec = (Integer) colTypeInfo.get("PRECISION");
            if (prec > 100) {
                prec = 100;
            }
        }
        if (useScale) {
            Integer scaleInt = (Integer) colTypeInfo.get("SCALE");
            if (scaleInt == null) {
                // No scale found - default to zero
                scaleInt = Const.ZERO;
            }
            scale = scaleInt.intValue();
        }
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT) && useSize && useScale && prec <= 0 && scale <= 0) {
            useSize = false;
            useScale = false;
        }
        if (useSize) {
            if (prec < destAction.getDBInfo().getNumericMinimumBounds()) {
                prec = destAction.getDBInfo().getNumericMinimumBounds();
            } else if (prec > destAction.getDBInfo().getNumericMaximumBounds()) {
                prec = destAction.getDBInfo().getNumericMaximumBounds();
            }
        }
        if (useScale) {
            if (scale < 0) {
                scale = 0;
            }
            if (scale > destAction.getDBInfo().getNumericMaximumBounds()) {
                scale = destAction.getDBInfo().getNumericMaximumBounds();
            }
        }

        // Add parameters
        if (useCharWidth) {
            int charWidth = textCharWidth;
            if (charWidth <= 0) {
                charWidth = ((Integer) colTypeInfo.get("CHARWIDTH")).intValue();
            }
            if (charWidth <= 0) {
                charWidth = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            }
            if (charWidth <= 0) {
                charWidth = 100;
            }
            colDataType += "(";
            colDataType += String.valueOf(charWidth);
            colDataType += ")";
        } else if (useSize || useScale) {
            colDataType += "(";
            if (useSize) {
                colDataType += String.valueOf(prec);
                if (useScale) {
                    colDataType += ", ";
                }
            }
            if (useScale) {
                colDataType += String.valueOf(scale);
            }
            colDataType += ")";
        }
        // Sybase ASE columns are declared nullable explicitly
        if (destType == DBType.SYBASE_ASE) {
            colDataType += " null";
        }

        return colDataType;
    }

    private static void processViews(DBAction srcAction, DBAction destAction, ReportViewBean srcView, ReportViewBean destView) throws Exception {
			boolean updateStats = false;
			populateViewTable(srcAction, destAction, srcView, destView, updateStats);
	}
}
