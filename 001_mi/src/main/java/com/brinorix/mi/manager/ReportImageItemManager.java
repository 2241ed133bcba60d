/*
 * Reads and writes rows of the ReportImageItem table, turning each row into a ReportImageItemBean
 * and each bean back into SQL text. Each method builds its statement in a StringBuffer by
 * concatenating fixed SQL with column and filter values, hands the text to the caller's DBAction
 * with setStmtString, then runs doSelect, doInsert or doUpdate on it. The select methods share one
 * 39-column list whose order is mirrored by a positional bean constructor call, and each bean is
 * reset with resetEBChangeStat before it is returned. The class holds no per-call state; its only
 * shared member is the static logger, and the DBAction, with whatever connection it carries,
 * belongs to the caller. On failure the message and the statement text are logged and the
 * exception is rethrown.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Manager to manage the database transactions of ReportImageItem table and java object ReportImageItemBean .
 */
public class ReportImageItemManager {
	
	private static final String cvsRevisionId = "$Id: ReportImageItemManager.java,v 1.15 2013/10/09 22:57:05 devuser Exp $";
	
	/**
	 * One log4j Category shared by every instance and every call; debug output traces entry,
	 * completion, row counts and the generated SQL, and error output records the failing statement
	 * text.
	 */
	static Category logger = Category.getInstance(ReportImageItemManager.class.getName());

	/**
	 * Looks up one row by its ImageId. The id is the only filter, so unlike the list and thumbnail
	 * lookups the row is returned whatever its ImageStatusCode, DELETED included. The result is a
	 * bean built from the first row the database hands back, or null when no row matches;
	 * exceptions from building or running the query propagate after being logged.
	 */
	public ReportImageItemBean selectReportImageItem(DBAction dbAction, Integer imageId) throws Exception {

		// Declared before the try so the finally block can still reach it; it stays null when
		// doSelect throws before returning, and that null is what closeResultSet then receives.
		ResultSet rs = null;
		// Declared outside the try so the catch block can log whatever text had been built before
		// a failure; 1024 is only the starting capacity, and the buffer grows past it as the long
		// column list is appended.
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectReportImageItem()");
		
		DEBUG : {
			try
			{
				// The 39 columns are selected in a fixed order and the constructor call below
				// reads them back purely by position: ImageId is 1, UploadDate is 21,
				// ParentImageId is 30, ThumbnailTypeCode is 39. The same list appears in every
				// select of this class, so adding, removing or reordering a column means changing
				// each list and each constructor call together, or values land in the wrong bean
				// fields.
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				stmt.append("WHERE ImageId = ");
				// The id is concatenated into the statement text through UtilString.toSQL, so the
				// SQL written to the error log shows the literal exactly as it was sent.
				stmt.append(UtilString.toSQL(imageId));

				// doSelect takes no arguments, so the text has to be handed over with
				// setStmtString first; both calls go to the same caller-owned dbAction.
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				ReportImageItemBean reportImageItem = null;
				// Only the first row is read. The query has no ORDER BY, so if several rows
				// matched, which one becomes the result depends on the database; any remaining
				// rows are left unread.
				if (rs.next()) {
					// Values are converted by type group: Integer columns (1, 5 to 7, 18, 26, 28
					// to 30, 36, 37) go through ResultSetUtil.getInteger, the eight corner
					// coordinates (8 to 15) through ResultSetUtil.getBigDecimal, UploadDate (21)
					// is read as a Timestamp and the rest as Strings. Reading with getObject first
					// means a SQL NULL reaches the helper as null rather than the 0 that getInt
					// would give.
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					// resetEBChangeStat is called on the freshly built bean before it leaves this
					// method; every select in this class does the same, so beans start from the
					// same reset state whichever lookup produced them.
					reportImageItem.resetEBChangeStat();
				}
				logger.debug ("Method selectReportImageItem() completed successfully");
				// Null, not an exception, signals that no row had the requested ImageId, so
				// callers must check for it.
				return reportImageItem;
			}
			catch (Exception e)
			{
				// Logs the message and then the statement as far as it had been built, which may
				// be partial if the failure happened while appending; the same exception object is
				// rethrown, so callers see its original type and stack trace.
				logger.error ("Errors occured obtaining ReportImageItemBean: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				// Runs on success and after the rethrow alike, so the result set is handed back to
				// dbAction on every path out of the method.
				dbAction.closeResultSet(rs);
			}
		}
	}

	/**
	 * Looks up one row using whichever of ImageId, ParentImageId and ImageTypeCode are set on pb;
	 * all other bean fields are ignored. No status filter is applied, so DELETED rows can be
	 * returned. With all three filters null the query matches any row with a non-null ImageId, and
	 * the first one returned becomes the result.
	 */
	public ReportImageItemBean selectReportImageItem(DBAction dbAction, ReportImageItemBean pb) throws Exception {

		ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectReportImageItem()");
		
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				// A condition that holds for every row with an id, so each optional filter below
				// can start with AND without tracking whether a condition already exists. Example:
				// pb with only ParentImageId 7 set produces WHERE ImageId IS NOT NULL, a newline,
				// then AND ParentImageId = followed by the toSQL text for 7.
				stmt.append("WHERE ImageId IS NOT NULL");
				if (null != pb.getImageId()) {
					stmt.append("\nAND ImageId = ");
					stmt.append(UtilString.toSQL(pb.getImageId()));
				}
				if (null != pb.getParentImageId()) {
					stmt.append("\nAND ParentImageId = ");
					stmt.append(UtilString.toSQL(pb.getParentImageId()));
				}
				if (null != pb.getImageTypeCode()) {
					stmt.append("\nAND ImageTypeCode = ");
					stmt.append(UtilString.toSQL(pb.getImageTypeCode()));
				}

				// The check skips building the concatenated log string when debug logging is off;
				// the statement itself is built either way.
				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				ReportImageItemBean reportImageItem = null;
				// As in the id lookup only the first row counts; a filter such as ParentImageId
				// alone can match many rows, and without ORDER BY this code does not decide which
				// of them is returned.
				if (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
				}
				logger.debug ("Method selectReportImageItem() completed successfully");
				return reportImageItem;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBean: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}

	/** 
	 * Selects an active sub-chart thumbnail by its thumbnail id, optionally restricted
	 * to the given image width and/or height.
	 * @param dbAction
	 * @param thumbnailId
	 * @param imageWidth may be null
	 * @param imageHeight may be null
	 * @return the first matching record, or null
	 * @throws Exception
	 */
	public ReportImageItemBean selectSubchartThumbnail(DBAction dbAction, Integer thumbnailId, Integer imageWidth,
            Integer imageHeight) throws Exception {

		ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectReportThumbnail()");
		
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				// Both the type code and the status are fixed literals in the SQL, so only ACTIVE
				// rows of type SUBCHARTTHUMBNAIL can match; rows of the same thumbnail with any
				// other status are never returned here.
				stmt.append("WHERE ImageTypeCode = 'SUBCHARTTHUMBNAIL'" + "\n");
				stmt.append("AND ImageStatusCode = 'ACTIVE'" + "\n");
				// ThumbnailId is part of the filter on every call, compared by equality with its
				// text produced by UtilString.toSQL.
				stmt.append("AND ThumbnailId = ");
				stmt.append(UtilString.toSQL(thumbnailId));
				// Width and height are independent optional filters, each added on its own line
				// only when non-null. Example: thumbnailId 12, imageWidth 200 and imageHeight null
				// add AND ImageWidth = with the toSQL text for 200 and no height condition, so
				// rows of any height but width 200 qualify.
				if (null != imageWidth) {
					stmt.append("\n");
					stmt.append("AND ImageWidth = ");
					stmt.append(UtilString.toSQL(imageWidth));
				}
				if (null != imageHeight) {
					stmt.append("\n");
					stmt.append("AND ImageHeight = ");
					stmt.append(UtilString.toSQL(imageHeight));
				}

				if (logger.isDebugEnabled()) {
					logger.debug("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				ReportImageItemBean reportImageItem = null;
				// When several sizes exist and neither dimension is given, any matching size may
				// come back, since there is no ORDER BY and only the first row is read.
				if (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)),
							rs.getString(2), rs.getString(3), rs.getString(4),
							ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)),
							ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)),
							ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)),
							ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)),
							ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)),
							ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16),
							rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)),
							rs.getString(19), rs.getString(20), rs.getTimestamp(21),
							rs.getString(22), rs.getString(23), rs.getString(24),
							rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)),
							rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)),
							ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)),
							rs.getString(31), rs.getString(32), rs.getString(33),
							rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)),
							ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
				}
				
				logger.debug ("Method selectReportImageItem() completed successfully");
				return reportImageItem;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBean: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}

	/** 
	 * Selects an active report thumbnail by its thumbnail id, optionally restricted
	 * to the given image width and/or height.
	 * @param dbAction
	 * @param thumbnailId
	 * @param iWidth may be null
	 * @param iHeight may be null
	 * @return the first matching record, or null
	 * @throws Exception
	 */
	public ReportImageItemBean selectReportThumbnail(DBAction dbAction, Integer thumbnailId, Integer iWidth, Integer iHeight) throws Exception {

		ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectReportThumbnail()");
		
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				// Same query shape as the sub-chart lookup above; only the ImageTypeCode literal
				// differs, so the three thumbnail lookups stay identical apart from this value.
				stmt.append("WHERE ImageTypeCode = 'RPTTHUMBNAIL'" + "\n");
				stmt.append("AND ImageStatusCode = 'ACTIVE'" + "\n");
				stmt.append("AND ThumbnailId = ");
				stmt.append(UtilString.toSQL(thumbnailId));
				// The optional size filters behave as in the sub-chart lookup: a null iWidth or
				// iHeight leaves that dimension unconstrained, and passing both asks for an exact
				// size match.
				if (null != iWidth) {
					stmt.append("\n");
					stmt.append("AND ImageWidth = ");
					stmt.append(UtilString.toSQL(iWidth));
				}
				if (null != iHeight) {
					stmt.append("\n");
					stmt.append("AND ImageHeight = ");
					stmt.append(UtilString.toSQL(iHeight));
				}

				if (logger.isDebugEnabled()) {
					logger.debug("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				ReportImageItemBean reportImageItem = null;
				if (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
				}
				
				logger.debug ("Method selectReportImageItem() completed successfully");
				return reportImageItem;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBean: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}

	/** 
	 * Selects an active dashboard thumbnail by its thumbnail id, optionally restricted
	 * to the given image width and/or height.
	 * @param dbAction
	 * @param thumbnailId
	 * @param iWidth may be null
	 * @param iHeight may be null
	 * @return the first matching record, or null
	 * @throws Exception
	 */
	public ReportImageItemBean selectDashThumbnail(DBAction dbAction, Integer thumbnailId, Integer iWidth, Integer iHeight) throws Exception {

		ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectDashThumbnail()");
		
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				// Type DASHTHUMBNAIL and status ACTIVE are fixed, the same filter used by
				// selectDashThumbnails further down, which differs only in having no size
				// conditions and returning a list.
				stmt.append("WHERE ImageTypeCode = 'DASHTHUMBNAIL'" + "\n");
				stmt.append("AND ImageStatusCode = 'ACTIVE'" + "\n");
				stmt.append("AND ThumbnailId = ");
				stmt.append(UtilString.toSQL(thumbnailId));
				if (null != iWidth) {
					stmt.append("\n");
					stmt.append("AND ImageWidth = ");
					stmt.append(UtilString.toSQL(iWidth));
				}
				if (null != iHeight) {
					stmt.append("\n");
					stmt.append("AND ImageHeight = ");
					stmt.append(UtilString.toSQL(iHeight));
				}

				if (logger.isDebugEnabled()) {
					logger.debug("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				ReportImageItemBean reportImageItem = null;
				if (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
				}
				
				logger.debug ("Method selectDashThumbnail() completed successfully");
				return reportImageItem;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBean: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}

	/**
	 * Retrieves the non-deleted child images of a given parent image
	 * @param dbAction
	 * @param parentImageId
	 * @param imageTypeCode can be null for all types
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ReportImageItemBean> selectChildReportImageItems(DBAction dbAction, Integer parentImageId, String imageTypeCode) throws Exception {

		ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectChildReportImageItems()");
		
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				// Every status other than DELETED qualifies; rows whose ImageStatusCode is NULL do
				// not satisfy a != comparison in SQL and are left out as well.
				stmt.append("WHERE ImageStatusCode != 'DELETED'\n");
				// The parent id is required here; each condition ends with a newline so the next
				// AND starts on its own line, which keeps the logged SQL readable.
				stmt.append("AND ParentImageId = ").append(UtilString.toSQL(parentImageId)).append("\n");
				// A null imageTypeCode drops the type condition entirely, so the parent's children
				// are returned whatever their type.
				if (imageTypeCode != null)
					stmt.append("AND ImageTypeCode = ").append(UtilString.toSQL(imageTypeCode)).append("\n");

				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				ArrayList<ReportImageItemBean> reportImageItemBeans = new ArrayList<ReportImageItemBean>();
				ReportImageItemBean reportImageItem = null;
				// Unlike the single-row lookups this drains the whole result set; the list comes
				// back empty, not null, when the parent has no qualifying children, and its order
				// is the database's row order since there is no ORDER BY.
				while (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
					reportImageItemBeans.add(reportImageItem);
				}
				logger.debug ("Method selectChildReportImageItems() completed successfully");
				logger.debug (reportImageItemBeans.size() + " rows returned");
				return reportImageItemBeans;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBeans: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}
	
    /**
     * Retrieves the non-deleted child images for a collection of parent image ids
     * @param dbAction The dao object
     * @param parentImageIds A collection of report image ids
     * @param imageTypeCode can be null for all types
     * @return A list of report image objects
     * @throws Exception
     */
    public List<ReportImageItemBean> selectChildReportImageItems(DBAction dbAction, Collection<Integer> parentImageIds, String imageTypeCode) throws Exception {
        // Null or empty input returns a new empty list without touching dbAction; besides saving a
        // round trip, this keeps an IN list with nothing inside out of the statement, which SQL
        // does not accept.
        if (parentImageIds == null || parentImageIds.size() == 0) {
            return new ArrayList<ReportImageItemBean>();
        }

        ResultSet rs = null;
        StringBuffer stmt = new StringBuffer(1024);

        logger.debug ("Entering method selectChildReportImageItems()");
        
        DEBUG : {
            try
            {
                stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
                stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
                stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
                stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
                stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
                stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
                stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
                stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
                stmt.append("FROM ReportImageItem" + "\n");
                stmt.append("WHERE ImageStatusCode != 'DELETED'\n");
                // The IN list is built by writing a comma and space before every id except the
                // first, tracked by the first flag. Example: parent ids 4 and 8 give ParentImageId
                // IN ( the toSQL text for 4, a comma, the toSQL text for 8 ). Duplicate ids are
                // written twice, which does not change the rows matched.
                stmt.append("AND ParentImageId IN (");
                boolean first = true;
                for (Integer parentImageId : parentImageIds) {
                    if (!first)
                        stmt.append(", ");
                    stmt.append(UtilString.toSQL(parentImageId));
                    first = false;
                }
                // Closes the IN list; its length is not capped, so a large collection produces one
                // correspondingly long statement.
                stmt.append(")\n");
                if (imageTypeCode != null)
                    stmt.append("AND ImageTypeCode = ").append(UtilString.toSQL(imageTypeCode)).append("\n");

                if (logger.isDebugEnabled()) {
                    logger.debug ("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
                }
                dbAction.setStmtString(stmt.toString());
                rs = dbAction.doSelect();
            
                // Children of all requested parents come back in one flat list with no grouping; a
                // caller needing them per parent can read getParentImageId on each bean.
                List<ReportImageItemBean> reportImageItemBeans = new ArrayList<ReportImageItemBean>();
                ReportImageItemBean reportImageItem = null;
                while (rs.next()) {
                    reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
                    // Each bean is reset with resetEBChangeStat before it is added, as in the
                    // single-parent version.
                    reportImageItem.resetEBChangeStat();
                    reportImageItemBeans.add(reportImageItem);
                }
                logger.debug ("Method selectChildReportImageItems() completed successfully");
                logger.debug (reportImageItemBeans.size() + " rows returned");
                return reportImageItemBeans;
            }
            catch (Exception e)
            {
                logger.error ("Errors occured obtaining ReportImageItemBeans: " + e.getMessage());
                logger.error ("SQL Stmt: " + "\n" + stmt.toString());
                throw e;
            }
            finally
            {
                dbAction.closeResultSet(rs);
            }
        }
    }
    
	/**
	 * Retrieves non-deleted images matching the filters set on the given bean.
	 * Without an image type code, only MAP, IMAGE, WMSLAYER, INFOGRAPHIC and BACKGROUND images are returned.
	 * @param dbAction
	 * @param pb
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ReportImageItemBean> selectReportImageItems(DBAction dbAction, ReportImageItemBean pb) throws Exception {

		ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectReportImageItems()");
		
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				// Same anchor condition as the single-bean lookup, so each optional filter below
				// can begin with AND.
				stmt.append("WHERE ImageId IS NOT NULL" + "\n");
				// IpOrg, MapRefTypeCode and ParentImageId are applied only when set on pb; other
				// bean fields play no part in the query.
				if (pb.getIpOrg() != null)
					stmt.append("AND IpOrg = ").append(UtilString.toSQL(pb.getIpOrg())).append("\n");
				// When pb has an ImageTypeCode, exactly that type is matched and the five-type
				// default is skipped; for example a pb with ImageTypeCode DASHTHUMBNAIL can return
				// dashboard thumbnails, which the default list leaves out.
				if (pb.getImageTypeCode() != null)
					stmt.append("AND ImageTypeCode = ").append(UtilString.toSQL(pb.getImageTypeCode())).append("\n");
				else
					stmt.append("AND ImageTypeCode IN ('MAP', 'IMAGE', 'WMSLAYER', 'INFOGRAPHIC', 'BACKGROUND')\n");
				// This condition is added whatever pb holds, so rows marked DELETED are never
				// returned by this method; rows with a NULL status also fail the <> comparison.
				stmt.append("AND ImageStatusCode <> 'DELETED'\n");
				if (pb.getMapRefTypeCode() != null)
					stmt.append("AND MapRefTypeCode = ").append(UtilString.toSQL(pb.getMapRefTypeCode())).append("\n");
				if (pb.getParentImageId() != null)
					stmt.append("AND ParentImageId = ").append(UtilString.toSQL(pb.getParentImageId())).append("\n");

				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				ArrayList<ReportImageItemBean> reportImageItemBeans = new ArrayList<ReportImageItemBean>();
				ReportImageItemBean reportImageItem = null;
				// All matching rows are collected; with no filters set on pb this can be every
				// non-deleted row of the five default types.
				while (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
					reportImageItemBeans.add(reportImageItem);
				}
				logger.debug ("Method selectReportImageItems() completed successfully");
				logger.debug (reportImageItemBeans.size() + " rows returned");
				return reportImageItemBeans;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBeans: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}

	/**
	 * Loads several rows by ImageId in a single query and returns them keyed by ImageId. Ids with
	 * no row are simply absent from the map, and no status filter is applied, so DELETED rows are
	 * included.
	 */
	public Map<Integer, ReportImageItemBean> selectReportImageItems(DBAction dbAction, Collection<Integer> imageIds) throws Exception {
	    // A null or empty collection returns a new empty HashMap before any SQL is built, which
	    // keeps an empty IN list out of the statement.
	    if (imageIds == null || imageIds.size() == 0)
	        return new HashMap<Integer, ReportImageItemBean>();
	    
	    ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectReportImageItems()");
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				stmt.append("WHERE ImageId IS NOT NULL" + "\n");
				stmt.append("AND ImageId IN (");
				boolean first = true;
				// Each id is appended with StringBuffer.append, joined by a comma and space.
				// Example: ids 3, 5 and 9 produce AND ImageId IN (3, 5, 9).
				for (Integer imageId : imageIds) {
				    if (!first)
				        stmt.append(", ");
				    stmt.append(imageId);
				    first = false;
				}
				stmt.append(")");

				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				Map<Integer, ReportImageItemBean> map = new HashMap<Integer, ReportImageItemBean>();
				ReportImageItemBean reportImageItem = null;
				while (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), rs.getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19), rs.getString(20), rs.getTimestamp(21), rs.getString(22), rs.getString(23), rs.getString(24), rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), rs.getString(31), rs.getString(32), rs.getString(33), rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
					// Keyed by the bean's own ImageId read from column 1, so an id requested twice
					// still yields one entry; if two rows shared an ImageId the later one read
					// would replace the earlier. The HashMap does not keep the order of imageIds.
					map.put(reportImageItem.getImageId(), reportImageItem);
				}
				logger.debug ("Method selectReportImageItems() completed successfully");
				logger.debug (map.size() + " rows returned");
				return map;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBeans: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}

	/**
	 * Writes one new row with all 39 columns taken from pb, ImageId included; no key is generated
	 * in this method, so the id must already be on the bean. Nothing is returned, and a failure
	 * surfaces only as the rethrown exception.
	 */
	public void insertReportImageItem(DBAction dbAction, ReportImageItemBean pb) throws Exception {

		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method insertReportImageItem()");
		
		DEBUG : {
			try
			{
				// The column list and the VALUES sequence below are matched by position and follow
				// the same order as the select list, so a column added to one must be added at the
				// same place in the other.
				stmt.append("INSERT INTO ReportImageItem (");
				stmt.append("   ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode ) VALUES (" + "\n");
				// Values are appended in column order, each separated by a comma, giving 39 values
				// for 39 columns.
				stmt.append(UtilString.toSQL(pb.getImageId()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageName()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageDescription()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageCodec()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageHeight()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageWidth()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getIpOrg()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoTopLeftLongtitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoTopLeftLatitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoTopRightLongtitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoTopRightLatitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoBottomLeftLongtitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoBottomLeftLatitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoBottomRightLongtitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoBottomRightLatitude()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoDatumCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoProjectionCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoScalePixels()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getGeoScaleCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageTypeCode()));
				stmt.append(",");
				// UploadDate is written from the bean as it stands; this method sets no timestamp
				// of its own.
				stmt.append(UtilString.toSQL(pb.getUploadDate()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageStatusCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageMimeType()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getFilename()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getFilenameExtension()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getFileSize()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getStorageCodec()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getStorageSize()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getStorageChunks()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getParentImageId()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageCheckSum()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getMapRefTypeCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getMapRefCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getMapZoneRefTypeCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getMapDrillToRefTypeCode()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getLayerOrder()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getThumbnailId()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getImageUUID()));
				stmt.append(",");
				stmt.append(UtilString.toSQL(pb.getThumbnailTypeCode()));
				stmt.append(")");

				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem INSERT SQL: \n" + stmt.toString() + "\n");
				}
				dbAction.setStmtString(stmt.toString());
				// doInsert runs only after setStmtString, the same order the selects use; anything
				// it returns is not used here.
				dbAction.doInsert();
				logger.debug ("Method insertReportImageItem() completed successfully");
			}
			catch (Exception e)
			{
				logger.error ("Errors occured inserting into ReportImageItem: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
		}
	}

	/**
	 * Overwrites every column of the row identified by pb's ImageId with the bean's current
	 * values, with no check for which fields changed. A caller changing one field should therefore
	 * load the full bean, change it and pass it back. Returns the count from doUpdate.
	 */
	public int updateReportImageItem(DBAction dbAction, ReportImageItemBean pb) throws Exception {

		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method updateReportImageItem()");
		
		DEBUG : {
			try
			{
				// ImageId and ImageUUID are the only columns absent from the SET list: ImageId
				// because it picks the row, and ImageUUID, so the value stored at insert time
				// stays as it was after any update.
				stmt.append("UPDATE ReportImageItem " + "\n");
				stmt.append("SET ImageName = ");
				stmt.append(UtilString.toSQL(pb.getImageName()));
				stmt.append(", ImageDescription = ");
				stmt.append(UtilString.toSQL(pb.getImageDescription()));
				stmt.append(", ImageCodec = ");
				stmt.append(UtilString.toSQL(pb.getImageCodec()));
				stmt.append(", ImageHeight = ");
				stmt.append(UtilString.toSQL(pb.getImageHeight()));
				stmt.append(", ImageWidth = ");
				stmt.append(UtilString.toSQL(pb.getImageWidth()));
				stmt.append(", IpOrg = ");
				stmt.append(UtilString.toSQL(pb.getIpOrg()));
				stmt.append(", GeoTopLeftLongtitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoTopLeftLongtitude()));
				stmt.append(", GeoTopLeftLatitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoTopLeftLatitude()));
				stmt.append(", GeoTopRightLongtitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoTopRightLongtitude()));
				stmt.append(", GeoTopRightLatitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoTopRightLatitude()));
				stmt.append(", GeoBottomLeftLongtitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoBottomLeftLongtitude()));
				stmt.append(", GeoBottomLeftLatitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoBottomLeftLatitude()));
				stmt.append(", GeoBottomRightLongtitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoBottomRightLongtitude()));
				stmt.append(", GeoBottomRightLatitude = ");
				stmt.append(UtilString.toSQL(pb.getGeoBottomRightLatitude()));
				stmt.append(", GeoDatumCode = ");
				stmt.append(UtilString.toSQL(pb.getGeoDatumCode()));
				stmt.append(", GeoProjectionCode = ");
				stmt.append(UtilString.toSQL(pb.getGeoProjectionCode()));
				stmt.append(", GeoScalePixels = ");
				stmt.append(UtilString.toSQL(pb.getGeoScalePixels()));
				stmt.append(", GeoScaleCode = ");
				stmt.append(UtilString.toSQL(pb.getGeoScaleCode()));
				stmt.append(", ImageTypeCode = ");
				stmt.append(UtilString.toSQL(pb.getImageTypeCode()));
				stmt.append(", UploadDate = ");
				stmt.append(UtilString.toSQL(pb.getUploadDate()));
				stmt.append(", ImageStatusCode = ");
				stmt.append(UtilString.toSQL(pb.getImageStatusCode()));
				stmt.append(", ImageMimeType = ");
				stmt.append(UtilString.toSQL(pb.getImageMimeType()));
				stmt.append(", Filename = ");
				stmt.append(UtilString.toSQL(pb.getFilename()));
				stmt.append(", FilenameExtension = ");
				stmt.append(UtilString.toSQL(pb.getFilenameExtension()));
				stmt.append(", FileSize = ");
				stmt.append(UtilString.toSQL(pb.getFileSize()));
				stmt.append(", StorageCodec = ");
				stmt.append(UtilString.toSQL(pb.getStorageCodec()));
				stmt.append(", StorageSize = ");
				stmt.append(UtilString.toSQL(pb.getStorageSize()));
				stmt.append(", StorageChunks = ");
				stmt.append(UtilString.toSQL(pb.getStorageChunks()));
				stmt.append(", ParentImageId = ");
				stmt.append(UtilString.toSQL(pb.getParentImageId()));
				stmt.append(", ImageCheckSum = ");
				stmt.append(UtilString.toSQL(pb.getImageCheckSum()));
				stmt.append(", MapRefTypeCode = ");
				stmt.append(UtilString.toSQL(pb.getMapRefTypeCode()));
				stmt.append(", MapRefCode = ");
				stmt.append(UtilString.toSQL(pb.getMapRefCode()));
				stmt.append(", MapZoneRefTypeCode = ");
				stmt.append(UtilString.toSQL(pb.getMapZoneRefTypeCode()));
				stmt.append(", MapDrillToRefTypeCode = ");
				stmt.append(UtilString.toSQL(pb.getMapDrillToRefTypeCode()));
				stmt.append(", LayerOrder = ");
				stmt.append(UtilString.toSQL(pb.getLayerOrder()));
				stmt.append(", ThumbnailId = ");
				stmt.append(UtilString.toSQL(pb.getThumbnailId()));
				stmt.append(", ThumbnailTypeCode = ");
				stmt.append(UtilString.toSQL(pb.getThumbnailTypeCode()));
				stmt.append("\n");
				// Only the row with pb's ImageId is targeted and no status condition is added, so
				// rows of any status, DELETED included, are updated.
				stmt.append("WHERE ImageId = ");
				stmt.append(UtilString.toSQL(pb.getImageId()));

				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem UPDATE SQL: \n" + stmt.toString() + "\n");
				}
				dbAction.setStmtString(stmt.toString());
				// The int from doUpdate is logged as the number of rows updated and returned
				// unchanged, which lets the caller tell whether any row had that ImageId.
				int result = dbAction.doUpdate();
				logger.debug ("Method updateReportImageItem() completed successfully");
				logger.debug (result + " rows updated");
				return result;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured updating ReportImageItem: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
		}
	}

	/**
	 * Removes the row with the given ImageId from the table. This differs from the status
	 * filtering in the list lookups, which hide rows whose ImageStatusCode is DELETED but leave
	 * them stored; rows pointing to this id through ParentImageId are not touched by this
	 * statement.
	 */
	public int deleteReportImageItem(DBAction dbAction, Integer pk) throws Exception {

		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method deleteReportImageItem()");
		
		DEBUG : {
			try
			{
				stmt.append("DELETE FROM ReportImageItem\n");
				stmt.append("WHERE ImageId = ");
				stmt.append(UtilString.toSQL(pk));

				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem DELETE SQL: \n" + stmt.toString() + "\n");
				}
				dbAction.setStmtString(stmt.toString());
				// DELETE is run through doUpdate, the same call used for UPDATE, and its int is
				// returned as the deleted-row count.
				int result = dbAction.doUpdate();
				logger.debug ("Method deleteReportImageItem() completed successfully");
				logger.debug (result + " rows deleted");
				return result;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured deleting from ReportImageItem: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
		}
	}

	/** 
	 * Selects the active dashboard thumbnail with the given thumbnail id.
	 * The returned list holds at most the first matching record.
	 * @param dbAction
	 * @param thumbnailId
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ReportImageItemBean> selectDashThumbnails(DBAction dbAction, Integer thumbnailId) throws Exception {

		ResultSet rs = null;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug ("Entering method selectDashThumbnail()");
		
		DEBUG : {
			try
			{
				stmt.append("SELECT ImageId, ImageName, ImageDescription, ImageCodec," + "\n");
				stmt.append("   ImageHeight, ImageWidth, IpOrg, GeoTopLeftLongtitude, GeoTopLeftLatitude," + "\n");
				stmt.append("   GeoTopRightLongtitude, GeoTopRightLatitude, GeoBottomLeftLongtitude, GeoBottomLeftLatitude, GeoBottomRightLongtitude," + "\n");
				stmt.append("   GeoBottomRightLatitude, GeoDatumCode, GeoProjectionCode, GeoScalePixels, GeoScaleCode," + "\n");
				stmt.append("   ImageTypeCode, UploadDate, ImageStatusCode, ImageMimeType, Filename," + "\n");
				stmt.append("   FilenameExtension, FileSize, StorageCodec, StorageSize, StorageChunks," + "\n");
				stmt.append("   ParentImageId, ImageCheckSum, MapRefTypeCode, MapRefCode, MapZoneRefTypeCode," + "\n");
				stmt.append("   MapDrillToRefTypeCode, LayerOrder, ThumbnailId, ImageUUID, ThumbnailTypeCode" + "\n");
				stmt.append("FROM ReportImageItem" + "\n");
				// Same fixed type and status filters as selectDashThumbnail, without any width or
				// height conditions.
				stmt.append("WHERE ImageTypeCode = 'DASHTHUMBNAIL'" + "\n");
				stmt.append("AND ImageStatusCode = 'ACTIVE'" + "\n");
				stmt.append("AND ThumbnailId = ");
				stmt.append(UtilString.toSQL(thumbnailId));

				if (logger.isDebugEnabled()) {
					logger.debug ("ReportImageItem SELECT SQL: \n" + stmt.toString() + "\n");
				}
				
				dbAction.setStmtString(stmt.toString());
				rs = dbAction.doSelect();
			
				// The list is created before reading so the caller always receives a list, empty
				// when nothing matched.
				ArrayList<ReportImageItemBean> reportImageItemBeans = new ArrayList<ReportImageItemBean>();
				ReportImageItemBean reportImageItem = null;
				// An if rather than a loop: at most the first matching row is added, so the
				// returned list has size 0 or 1 even when several sizes of the thumbnail exist.
				if (rs.next()) {
					reportImageItem = new ReportImageItemBean(ResultSetUtil.getInteger(rs.getObject(1)), 
							rs.getString(2), rs.getString(3), rs.getString(4), 
							ResultSetUtil.getInteger(rs.getObject(5)), ResultSetUtil.getInteger(rs.getObject(6)), 
							ResultSetUtil.getInteger(rs.getObject(7)), ResultSetUtil.getBigDecimal(rs.getObject(8)), 
							ResultSetUtil.getBigDecimal(rs.getObject(9)), ResultSetUtil.getBigDecimal(rs.getObject(10)), 
							ResultSetUtil.getBigDecimal(rs.getObject(11)), ResultSetUtil.getBigDecimal(rs.getObject(12)), 
							ResultSetUtil.getBigDecimal(rs.getObject(13)), ResultSetUtil.getBigDecimal(rs.getObject(14)), 
							ResultSetUtil.getBigDecimal(rs.getObject(15)), rs.getString(16), 
							rs.getString(17), ResultSetUtil.getInteger(rs.getObject(18)), 
							rs.getString(19), rs.getString(20), rs.getTimestamp(21), 
							rs.getString(22), rs.getString(23), rs.getString(24), 
							rs.getString(25), ResultSetUtil.getInteger(rs.getObject(26)), 
							rs.getString(27), ResultSetUtil.getInteger(rs.getObject(28)), 
							ResultSetUtil.getInteger(rs.getObject(29)), ResultSetUtil.getInteger(rs.getObject(30)), 
							rs.getString(31), rs.getString(32), rs.getString(33), 
							rs.getString(34), rs.getString(35), ResultSetUtil.getInteger(rs.getObject(36)), 
							ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39));
					reportImageItem.resetEBChangeStat();
					reportImageItemBeans.add(reportImageItem);
				}
				
				logger.debug ("Method selectDashThumbnail() completed successfully");
				logger.debug (reportImageItemBeans.size() + " records returned");
				return reportImageItemBeans;
			}
			catch (Exception e)
			{
				logger.error ("Errors occured obtaining ReportImageItemBeans: " + e.getMessage());
				logger.error ("SQL Stmt: " + "\n" + stmt.toString());
				throw e;
			}
			finally
			{
				dbAction.closeResultSet(rs);
			}
		}
	}

}
