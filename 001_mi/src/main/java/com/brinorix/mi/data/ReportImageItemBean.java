/*
 * Holds one image row in memory as boxed column fields, plus a byte state (0 unchanged, 1 update,
 * 2 insert, 3 delete) that the setters advance when a value really changes. A row starts as an
 * insert, from either constructor. Callers load or save it and then call resetEBChangeStat, so
 * that later setter calls compare against the stored values. Some columns have only a getter, so
 * they can be set only by the full constructor or copied by duplicate(). The non-column members
 * (binary data, layers, zones, thumbnails and two flags) are plain holders that never change the
 * state.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIImageProcess.ThumbnailSize;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportImageItem row: an uploaded image, a map, a map layer or a
 * thumbnail of another image (ParentImageId, ThumbnailTypeCode). In memory it also holds the
 * decoded image data, the layers of a map, the zones of a map layer and the thumbnails of the
 * image by size, and whether an uploaded map layer differs in size from its map (WrongSize);
 * duplicate() copies the row values only.
 * It tracks its own persistence state in ReportImageItemChangeStat.
 */
public class ReportImageItemBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportImageItemBean.class);

	/**
	 * Every column starts null, the lists and maps start empty, the flags start false and the
	 * state starts at insert. Each setter called on a bean built this way stores its value without
	 * comparing.
	 */
	public ReportImageItemBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportImageItemBean(
		Integer ImageId,
		String ImageName,
		String ImageDescription,
		String ImageCodec,
		Integer ImageHeight,
		Integer ImageWidth,
		Integer IpOrg,
		BigDecimal GeoTopLeftLongtitude,
		BigDecimal GeoTopLeftLatitude,
		BigDecimal GeoTopRightLongtitude,
		BigDecimal GeoTopRightLatitude,
		BigDecimal GeoBottomLeftLongtitude,
		BigDecimal GeoBottomLeftLatitude,
		BigDecimal GeoBottomRightLongtitude,
		BigDecimal GeoBottomRightLatitude,
		String GeoDatumCode,
		String GeoProjectionCode,
		Integer GeoScalePixels,
		String GeoScaleCode,
		String ImageTypeCode,
		Timestamp UploadDate,
		String ImageStatusCode,
		String ImageMimeType,
		String Filename,
		String FilenameExtension,
		Integer FileSize,
		String StorageCodec,
		Integer StorageSize,
		Integer StorageChunks,
		Integer ParentImageId,
		String ImageCheckSum,
		String MapRefTypeCode,
		String MapRefCode,
		String MapZoneRefTypeCode,
		String MapDrillToRefTypeCode,
		Integer LayerOrder,
		Integer ThumbnailId,
		String ImageUUID,
		String ThumbnailTypeCode) {

		// Each argument goes straight into its field in parameter order. Many neighbouring
		// parameters share a type, such as the eight BigDecimal corners or the String codes, so a
		// caller that passes two of them in the wrong order gets no compile error and silently
		// swaps the columns.
		this.ImageId = ImageId;
		this.ImageName = ImageName;
		this.ImageDescription = ImageDescription;
		this.ImageCodec = ImageCodec;
		this.ImageHeight = ImageHeight;
		this.ImageWidth = ImageWidth;
		this.IpOrg = IpOrg;
		// For each corner the longitude argument comes before the latitude argument: top left, top
		// right, bottom left, bottom right.
		this.GeoTopLeftLongtitude = GeoTopLeftLongtitude;
		this.GeoTopLeftLatitude = GeoTopLeftLatitude;
		this.GeoTopRightLongtitude = GeoTopRightLongtitude;
		this.GeoTopRightLatitude = GeoTopRightLatitude;
		this.GeoBottomLeftLongtitude = GeoBottomLeftLongtitude;
		this.GeoBottomLeftLatitude = GeoBottomLeftLatitude;
		this.GeoBottomRightLongtitude = GeoBottomRightLongtitude;
		this.GeoBottomRightLatitude = GeoBottomRightLatitude;
		this.GeoDatumCode = GeoDatumCode;
		this.GeoProjectionCode = GeoProjectionCode;
		this.GeoScalePixels = GeoScalePixels;
		this.GeoScaleCode = GeoScaleCode;
		this.ImageTypeCode = ImageTypeCode;
		this.UploadDate = UploadDate;
		this.ImageStatusCode = ImageStatusCode;
		this.ImageMimeType = ImageMimeType;
		this.Filename = Filename;
		this.FilenameExtension = FilenameExtension;
		this.FileSize = FileSize;
		this.StorageCodec = StorageCodec;
		this.StorageSize = StorageSize;
		this.StorageChunks = StorageChunks;
		this.ParentImageId = ParentImageId;
		this.ImageCheckSum = ImageCheckSum;
		this.MapRefTypeCode = MapRefTypeCode;
		this.MapRefCode = MapRefCode;
		this.MapZoneRefTypeCode = MapZoneRefTypeCode;
		this.MapDrillToRefTypeCode = MapDrillToRefTypeCode;
		this.LayerOrder = LayerOrder;
		this.ThumbnailId = ThumbnailId;
		this.ImageUUID = ImageUUID;
		this.ThumbnailTypeCode = ThumbnailTypeCode;
	} // End ReportImageItemBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportImageItemChangeStat = EBC_INSERT;

	/**
	 * Returns the raw byte with no mapping, so a value outside 0 to 3 stored through
	 * setEBChangeStat comes back as it is.
	 */
	public byte getEBChangeStat() { return ReportImageItemChangeStat; }
	/**
	 * There is no range check. Setting 3 marks the row for delete, and from then on every setter
	 * stores its value without touching the state. Setting 0 makes the setters compare values
	 * again.
	 */
	public void setEBChangeStat(byte changeVal) { ReportImageItemChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportImageItemChangeStat = EBC_UNCHANGED; }

	private Integer ImageId = null;

	public Integer getImageId() { return ImageId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setImageId(Integer value) {
		// Any state other than 0 takes this branch, including an out-of-range value set by hand,
		// so the value is always stored and the state never changes here.
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageId = value;
		} else if ((ImageId != null || value != null) &&
			(ImageId == null || value == null || !value.equals(ImageId))) {
			// Example on an unchanged bean: ImageId 7 and value 7 fail the equals test and nothing
			// happens. 7 to 8, or 7 to null, reaches here and the state becomes 1. Integer.equals
			// compares by value, so two separate Integer objects holding 7 count as equal.
			ImageId = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String ImageName = null;

	public String getImageName() { return ImageName; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setImageName(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageName = value;
		} else if ((ImageName != null || value != null) &&
			(ImageName != null || value == null || !value.trim().equals("")) &&
			(ImageName == null || value == null || !value.equals(ImageName))) {
			// Example on an unchanged bean: from null, "  " is ignored and the state stays 0. From
			// null, "Map" is stored and the state becomes 1. From "Map", "  " is stored, because
			// the blank rule applies only over null. From "Map", "Map" does nothing.
			ImageName = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String ImageDescription = null;

	public String getImageDescription() { return ImageDescription; }
	public void setImageDescription(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageDescription = value;
		} else if ((ImageDescription != null || value != null) &&
			(ImageDescription != null || value == null || !value.trim().equals("")) &&
			(ImageDescription == null || value == null || !value.equals(ImageDescription))) {
			ImageDescription = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Has no setter, so ImageCodec can change only through the full constructor or duplicate(),
	 * and it never moves the state.
	 */
	private String ImageCodec = null;

	public String getImageCodec() { return ImageCodec; }

	private Integer ImageHeight = null;

	public Integer getImageHeight() { return ImageHeight; }
	public void setImageHeight(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageHeight = value;
		} else if ((ImageHeight != null || value != null) &&
			(ImageHeight == null || value == null || !value.equals(ImageHeight))) {
			ImageHeight = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer ImageWidth = null;

	public Integer getImageWidth() { return ImageWidth; }
	public void setImageWidth(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageWidth = value;
		} else if ((ImageWidth != null || value != null) &&
			(ImageWidth == null || value == null || !value.equals(ImageWidth))) {
			ImageWidth = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }
	public void setIpOrg(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			IpOrg = value;
		} else if ((IpOrg != null || value != null) &&
			(IpOrg == null || value == null || !value.equals(IpOrg))) {
			IpOrg = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * BigDecimal.equals also compares scale, so on an unchanged bean 1.5 replaced by 1.50 counts
	 * as a change and sets the state to 1, even though the numbers are equal.
	 */
	private BigDecimal GeoTopLeftLongtitude = null;

	public BigDecimal getGeoTopLeftLongtitude() { return GeoTopLeftLongtitude; }
	public void setGeoTopLeftLongtitude(BigDecimal value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			GeoTopLeftLongtitude = value;
		} else if ((GeoTopLeftLongtitude != null || value != null) &&
			(GeoTopLeftLongtitude == null || value == null || !value.equals(GeoTopLeftLongtitude))) {
			GeoTopLeftLongtitude = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private BigDecimal GeoTopLeftLatitude = null;

	public BigDecimal getGeoTopLeftLatitude() { return GeoTopLeftLatitude; }
	public void setGeoTopLeftLatitude(BigDecimal value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			GeoTopLeftLatitude = value;
		} else if ((GeoTopLeftLatitude != null || value != null) &&
			(GeoTopLeftLatitude == null || value == null || !value.equals(GeoTopLeftLatitude))) {
			GeoTopLeftLatitude = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * The top-right and bottom-left corners below have only getters, while the top-left and
	 * bottom-right corners have tracked setters. The getter-only corners change only through the
	 * full constructor or duplicate().
	 */
	private BigDecimal GeoTopRightLongtitude = null;

	public BigDecimal getGeoTopRightLongtitude() { return GeoTopRightLongtitude; }

	private BigDecimal GeoTopRightLatitude = null;

	public BigDecimal getGeoTopRightLatitude() { return GeoTopRightLatitude; }

	private BigDecimal GeoBottomLeftLongtitude = null;

	public BigDecimal getGeoBottomLeftLongtitude() { return GeoBottomLeftLongtitude; }

	private BigDecimal GeoBottomLeftLatitude = null;

	public BigDecimal getGeoBottomLeftLatitude() { return GeoBottomLeftLatitude; }

	private BigDecimal GeoBottomRightLongtitude = null;

	public BigDecimal getGeoBottomRightLongtitude() { return GeoBottomRightLongtitude; }
	public void setGeoBottomRightLongtitude(BigDecimal value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			GeoBottomRightLongtitude = value;
		} else if ((GeoBottomRightLongtitude != null || value != null) &&
			(GeoBottomRightLongtitude == null || value == null || !value.equals(GeoBottomRightLongtitude))) {
			GeoBottomRightLongtitude = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private BigDecimal GeoBottomRightLatitude = null;

	public BigDecimal getGeoBottomRightLatitude() { return GeoBottomRightLatitude; }
	public void setGeoBottomRightLatitude(BigDecimal value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			GeoBottomRightLatitude = value;
		} else if ((GeoBottomRightLatitude != null || value != null) &&
			(GeoBottomRightLatitude == null || value == null || !value.equals(GeoBottomRightLatitude))) {
			GeoBottomRightLatitude = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Getter only: GeoDatumCode, GeoScalePixels and GeoScaleCode are fixed after construction.
	 */
	private String GeoDatumCode = null;

	public String getGeoDatumCode() { return GeoDatumCode; }

	private String GeoProjectionCode = null;

	public String getGeoProjectionCode() { return GeoProjectionCode; }
	/**
	 * The same blank-over-null rule as the other String setters: on an unchanged bean, setting ""
	 * when the code is null leaves both the field and the state untouched.
	 */
	public void setGeoProjectionCode(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			GeoProjectionCode = value;
		} else if ((GeoProjectionCode != null || value != null) &&
			(GeoProjectionCode != null || value == null || !value.trim().equals("")) &&
			(GeoProjectionCode == null || value == null || !value.equals(GeoProjectionCode))) {
			GeoProjectionCode = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer GeoScalePixels = null;

	public Integer getGeoScalePixels() { return GeoScalePixels; }

	private String GeoScaleCode = null;

	public String getGeoScaleCode() { return GeoScaleCode; }

	private String ImageTypeCode = null;

	public String getImageTypeCode() { return ImageTypeCode; }
	public void setImageTypeCode(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageTypeCode = value;
		} else if ((ImageTypeCode != null || value != null) &&
			(ImageTypeCode != null || value == null || !value.trim().equals("")) &&
			(ImageTypeCode == null || value == null || !value.equals(ImageTypeCode))) {
			ImageTypeCode = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp UploadDate = null;

	public Timestamp getUploadDate() { return UploadDate; }
	/**
	 * Timestamp.equals also compares nanoseconds, so two times that differ only below the
	 * millisecond still count as a change and set the state to 1.
	 */
	public void setUploadDate(Timestamp value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			UploadDate = value;
		} else if ((UploadDate != null || value != null) &&
			(UploadDate == null || value == null || !value.equals(UploadDate))) {
			UploadDate = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String ImageStatusCode = null;

	public String getImageStatusCode() { return ImageStatusCode; }
	public void setImageStatusCode(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageStatusCode = value;
		} else if ((ImageStatusCode != null || value != null) &&
			(ImageStatusCode != null || value == null || !value.trim().equals("")) &&
			(ImageStatusCode == null || value == null || !value.equals(ImageStatusCode))) {
			ImageStatusCode = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String ImageMimeType = null;

	public String getImageMimeType() { return ImageMimeType; }
	public void setImageMimeType(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageMimeType = value;
		} else if ((ImageMimeType != null || value != null) &&
			(ImageMimeType != null || value == null || !value.trim().equals("")) &&
			(ImageMimeType == null || value == null || !value.equals(ImageMimeType))) {
			ImageMimeType = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String Filename = null;

	public String getFilename() { return Filename; }
	public void setFilename(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			Filename = value;
		} else if ((Filename != null || value != null) &&
			(Filename != null || value == null || !value.trim().equals("")) &&
			(Filename == null || value == null || !value.equals(Filename))) {
			Filename = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String FilenameExtension = null;

	public String getFilenameExtension() { return FilenameExtension; }
	public void setFilenameExtension(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			FilenameExtension = value;
		} else if ((FilenameExtension != null || value != null) &&
			(FilenameExtension != null || value == null || !value.trim().equals("")) &&
			(FilenameExtension == null || value == null || !value.equals(FilenameExtension))) {
			FilenameExtension = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer FileSize = null;

	public Integer getFileSize() { return FileSize; }
	public void setFileSize(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			FileSize = value;
		} else if ((FileSize != null || value != null) &&
			(FileSize == null || value == null || !value.equals(FileSize))) {
			FileSize = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String StorageCodec = null;

	public String getStorageCodec() { return StorageCodec; }
	public void setStorageCodec(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			StorageCodec = value;
		} else if ((StorageCodec != null || value != null) &&
			(StorageCodec != null || value == null || !value.trim().equals("")) &&
			(StorageCodec == null || value == null || !value.equals(StorageCodec))) {
			StorageCodec = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer StorageSize = null;

	public Integer getStorageSize() { return StorageSize; }
	public void setStorageSize(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			StorageSize = value;
		} else if ((StorageSize != null || value != null) &&
			(StorageSize == null || value == null || !value.equals(StorageSize))) {
			StorageSize = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer StorageChunks = null;

	public Integer getStorageChunks() { return StorageChunks; }
	public void setStorageChunks(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			StorageChunks = value;
		} else if ((StorageChunks != null || value != null) &&
			(StorageChunks == null || value == null || !value.equals(StorageChunks))) {
			StorageChunks = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Links a thumbnail or layer row to another image row by id. The setter follows the same
	 * Integer comparison as ImageId.
	 */
	private Integer ParentImageId = null;

	public Integer getParentImageId() { return ParentImageId; }
	public void setParentImageId(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ParentImageId = value;
		} else if ((ParentImageId != null || value != null) &&
			(ParentImageId == null || value == null || !value.equals(ParentImageId))) {
			ParentImageId = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Getter only: the checksum comes only from the full constructor or duplicate().
	 */
	private String ImageCheckSum = null;

	public String getImageCheckSum() { return ImageCheckSum; }

	private String MapRefTypeCode = null;

	public String getMapRefTypeCode() { return MapRefTypeCode; }
	public void setMapRefTypeCode(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			MapRefTypeCode = value;
		} else if ((MapRefTypeCode != null || value != null) &&
			(MapRefTypeCode != null || value == null || !value.trim().equals("")) &&
			(MapRefTypeCode == null || value == null || !value.equals(MapRefTypeCode))) {
			MapRefTypeCode = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String MapRefCode = null;

	public String getMapRefCode() { return MapRefCode; }
	public void setMapRefCode(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			MapRefCode = value;
		} else if ((MapRefCode != null || value != null) &&
			(MapRefCode != null || value == null || !value.trim().equals("")) &&
			(MapRefCode == null || value == null || !value.equals(MapRefCode))) {
			MapRefCode = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Both map reference type codes here have only getters and are fixed after construction.
	 */
	private String MapZoneRefTypeCode = null;

	public String getMapZoneRefTypeCode() { return MapZoneRefTypeCode; }

	private String MapDrillToRefTypeCode = null;

	public String getMapDrillToRefTypeCode() { return MapDrillToRefTypeCode; }

	private Integer LayerOrder = null;

	public Integer getLayerOrder() { return LayerOrder; }
	/**
	 * Tracked like the other Integer columns, so reordering layers on an unchanged bean marks each
	 * moved layer for update.
	 */
	public void setLayerOrder(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			LayerOrder = value;
		} else if ((LayerOrder != null || value != null) &&
			(LayerOrder == null || value == null || !value.equals(LayerOrder))) {
			LayerOrder = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer ThumbnailId = null;

	public Integer getThumbnailId() { return ThumbnailId; }
	public void setThumbnailId(Integer value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ThumbnailId = value;
		} else if ((ThumbnailId != null || value != null) &&
			(ThumbnailId == null || value == null || !value.equals(ThumbnailId))) {
			ThumbnailId = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String ImageUUID = null;

	public String getImageUUID() { return ImageUUID; }
	public void setImageUUID(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ImageUUID = value;
		} else if ((ImageUUID != null || value != null) &&
			(ImageUUID != null || value == null || !value.trim().equals("")) &&
			(ImageUUID == null || value == null || !value.equals(ImageUUID))) {
			ImageUUID = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	private String ThumbnailTypeCode = null;

	public String getThumbnailTypeCode() { return ThumbnailTypeCode; }
	public void setThumbnailTypeCode(String value) {
		if (ReportImageItemChangeStat != EBC_UNCHANGED) {
			ThumbnailTypeCode = value;
		} else if ((ThumbnailTypeCode != null || value != null) &&
			(ThumbnailTypeCode != null || value == null || !value.trim().equals("")) &&
			(ThumbnailTypeCode == null || value == null || !value.equals(ThumbnailTypeCode))) {
			ThumbnailTypeCode = value;
			ReportImageItemChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private byte[] BinaryData = null;

	/**
	 * Returns the held array itself, so a caller that writes into it changes this bean's data. No
	 * state change follows either way.
	 */
	public byte[] getBinaryData() { return BinaryData; }
	public void setBinaryData(byte[] value) { BinaryData = value; }

	// Not a column: not tracked, not written by the manager.
	private ArrayList<ReportImageItemBean> ImageLayers = new ArrayList<ReportImageItemBean>();

	/**
	 * Returns the live list, so adding to it changes this bean. setImageLayers may store null, and
	 * the getter has no lazy creation, so it would then return null.
	 */
	public ArrayList<ReportImageItemBean> getImageLayers() { return ImageLayers; }
	public void setImageLayers(ArrayList<ReportImageItemBean> value) { ImageLayers = value; }

	// Not a column: not tracked, not written by the manager.
	private HashMap<String,ReportImageMapZoneBean> ImageZones = new HashMap<String, ReportImageMapZoneBean>();

	/**
	 * The map is returned live and keyed by String. setImageZones may store null, which the getter
	 * then returns as is.
	 */
	public HashMap<String,ReportImageMapZoneBean> getImageZones() { return ImageZones; }
	public void setImageZones(HashMap<String,ReportImageMapZoneBean> value) { ImageZones = value; }

	// Not a column: not tracked, not written by the manager.
	private boolean ImageZonesLoaded = false;

	/**
	 * Independent of ImageZones: the map starts empty whether this flag is true or false, and
	 * nothing here sets it.
	 */
	public boolean getImageZonesLoaded() { return ImageZonesLoaded; }
	public void setImageZonesLoaded(boolean value) { ImageZonesLoaded = value; }

	// Not a column: not tracked, not written by the manager.
	private boolean WrongSize = false;

	/**
	 * Nothing in this class sets or reads the flag, so it stays false until a caller sets it.
	 */
	public boolean getWrongSize() { return WrongSize; }
	public void setWrongSize(boolean value) { WrongSize = value; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportImageItemBean duplicate() {
		// Built with the default constructor, so the non-column members get fresh defaults rather
		// than this bean's values: null BinaryData, empty layers and zones, both flags false and
		// no thumbnails.
		ReportImageItemBean copy = new ReportImageItemBean();
		// Fields are copied directly rather than through the setters, so no comparison runs. The
		// state is copied last and overwrites the copy's initial insert state.
		copy.ImageId = ImageId;
		copy.ImageName = ImageName;
		copy.ImageDescription = ImageDescription;
		copy.ImageCodec = ImageCodec;
		copy.ImageHeight = ImageHeight;
		copy.ImageWidth = ImageWidth;
		copy.IpOrg = IpOrg;
		copy.GeoTopLeftLongtitude = GeoTopLeftLongtitude;
		copy.GeoTopLeftLatitude = GeoTopLeftLatitude;
		copy.GeoTopRightLongtitude = GeoTopRightLongtitude;
		copy.GeoTopRightLatitude = GeoTopRightLatitude;
		copy.GeoBottomLeftLongtitude = GeoBottomLeftLongtitude;
		copy.GeoBottomLeftLatitude = GeoBottomLeftLatitude;
		copy.GeoBottomRightLongtitude = GeoBottomRightLongtitude;
		copy.GeoBottomRightLatitude = GeoBottomRightLatitude;
		copy.GeoDatumCode = GeoDatumCode;
		copy.GeoProjectionCode = GeoProjectionCode;
		copy.GeoScalePixels = GeoScalePixels;
		copy.GeoScaleCode = GeoScaleCode;
		copy.ImageTypeCode = ImageTypeCode;
		// Timestamp is mutable, so it is cloned. clone() returns Object, hence the cast. The
		// Integer, String and BigDecimal values are immutable, so sharing them cannot let one bean
		// change the other.
		copy.UploadDate = UploadDate == null ? null : (Timestamp) UploadDate.clone();
		copy.ImageStatusCode = ImageStatusCode;
		copy.ImageMimeType = ImageMimeType;
		copy.Filename = Filename;
		copy.FilenameExtension = FilenameExtension;
		copy.FileSize = FileSize;
		copy.StorageCodec = StorageCodec;
		copy.StorageSize = StorageSize;
		copy.StorageChunks = StorageChunks;
		copy.ParentImageId = ParentImageId;
		copy.ImageCheckSum = ImageCheckSum;
		copy.MapRefTypeCode = MapRefTypeCode;
		copy.MapRefCode = MapRefCode;
		copy.MapZoneRefTypeCode = MapZoneRefTypeCode;
		copy.MapDrillToRefTypeCode = MapDrillToRefTypeCode;
		copy.LayerOrder = LayerOrder;
		copy.ThumbnailId = ThumbnailId;
		copy.ImageUUID = ImageUUID;
		copy.ThumbnailTypeCode = ThumbnailTypeCode;
		// Example: an unchanged original gives an unchanged copy, so setters on the copy compare
		// values. A copy of a row marked 3 is also marked 3.
		copy.ReportImageItemChangeStat = ReportImageItemChangeStat;
		return copy;
	}

	// Thumbnails of this image by size. Not a column; built when the image is loaded.
	private Map<ThumbnailSize, ReportImageItemBean> thumbnails = null;

	/**
	 * The thumbnails of this image by size; an empty map is created on first use.
	 */
	public Map<ThumbnailSize, ReportImageItemBean> getThumbnails() {
		// Created on first use, and again after setThumbnails(null), so callers of getThumbnails
		// never receive null.
		if (thumbnails == null) {
			thumbnails = new HashMap<ThumbnailSize, ReportImageItemBean>();
		}
		return thumbnails;
	}

	/**
	 * Stores the given map as is and keeps no copy of it. A null is replaced by an empty map on
	 * the next getThumbnails call.
	 */
	public void setThumbnails(Map<ThumbnailSize, ReportImageItemBean> thumbnails) {
		this.thumbnails = thumbnails;
	}

	/**
	 * The thumbnail of the given size, or null when there is none.
	 */
	public ReportImageItemBean getThumbnail(ThumbnailSize size) {
		// Goes through getThumbnails, so this never fails on a missing map. A size with no entry
		// returns null.
		return getThumbnails().get(size);
	}

	/**
	 * The thumbnail of the default size, or null when there is none.
	 */
	public ReportImageItemBean getThumbnail() {
		// Same lookup as above with the size taken from MIImageProcess.DEFAULT_THUMBNAIL_SIZE.
		return getThumbnail(MIImageProcess.DEFAULT_THUMBNAIL_SIZE);
	}

	@Override
	public String toString() {

		// 1024 is only the starting capacity. The buffer grows as needed for long names or
		// descriptions.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportImageItem Bean Contents:\n");

		// There is no default case, so a state outside 0 to 3 adds no Change Stat text, and the
		// output continues straight with the ImageId line.
		switch (ReportImageItemChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		// Each column is appended through StringBuffer.append(Object), so a null prints as "null".
		// BinaryData, layers, zones, thumbnails and the flags are not printed.
		sbuf.append("\nImageId: ");
		sbuf.append(ImageId);
		sbuf.append("\nImageName: ");
		sbuf.append(ImageName);
		sbuf.append("\nImageDescription: ");
		sbuf.append(ImageDescription);
		sbuf.append("\nImageCodec: ");
		sbuf.append(ImageCodec);
		sbuf.append("\nImageHeight: ");
		sbuf.append(ImageHeight);
		sbuf.append("\nImageWidth: ");
		sbuf.append(ImageWidth);
		sbuf.append("\nIpOrg: ");
		sbuf.append(IpOrg);
		sbuf.append("\nGeoTopLeftLongtitude: ");
		sbuf.append(GeoTopLeftLongtitude);
		sbuf.append("\nGeoTopLeftLatitude: ");
		sbuf.append(GeoTopLeftLatitude);
		sbuf.append("\nGeoTopRightLongtitude: ");
		sbuf.append(GeoTopRightLongtitude);
		sbuf.append("\nGeoTopRightLatitude: ");
		sbuf.append(GeoTopRightLatitude);
		sbuf.append("\nGeoBottomLeftLongtitude: ");
		sbuf.append(GeoBottomLeftLongtitude);
		sbuf.append("\nGeoBottomLeftLatitude: ");
		sbuf.append(GeoBottomLeftLatitude);
		sbuf.append("\nGeoBottomRightLongtitude: ");
		sbuf.append(GeoBottomRightLongtitude);
		sbuf.append("\nGeoBottomRightLatitude: ");
		sbuf.append(GeoBottomRightLatitude);
		sbuf.append("\nGeoDatumCode: ");
		sbuf.append(GeoDatumCode);
		sbuf.append("\nGeoProjectionCode: ");
		sbuf.append(GeoProjectionCode);
		sbuf.append("\nGeoScalePixels: ");
		sbuf.append(GeoScalePixels);
		sbuf.append("\nGeoScaleCode: ");
		sbuf.append(GeoScaleCode);
		sbuf.append("\nImageTypeCode: ");
		sbuf.append(ImageTypeCode);
		sbuf.append("\nUploadDate: ");
		sbuf.append(UploadDate);
		sbuf.append("\nImageStatusCode: ");
		sbuf.append(ImageStatusCode);
		sbuf.append("\nImageMimeType: ");
		sbuf.append(ImageMimeType);
		sbuf.append("\nFilename: ");
		sbuf.append(Filename);
		sbuf.append("\nFilenameExtension: ");
		sbuf.append(FilenameExtension);
		sbuf.append("\nFileSize: ");
		sbuf.append(FileSize);
		sbuf.append("\nStorageCodec: ");
		sbuf.append(StorageCodec);
		sbuf.append("\nStorageSize: ");
		sbuf.append(StorageSize);
		sbuf.append("\nStorageChunks: ");
		sbuf.append(StorageChunks);
		sbuf.append("\nParentImageId: ");
		sbuf.append(ParentImageId);
		sbuf.append("\nImageCheckSum: ");
		sbuf.append(ImageCheckSum);
		sbuf.append("\nMapRefTypeCode: ");
		sbuf.append(MapRefTypeCode);
		sbuf.append("\nMapRefCode: ");
		sbuf.append(MapRefCode);
		sbuf.append("\nMapZoneRefTypeCode: ");
		sbuf.append(MapZoneRefTypeCode);
		sbuf.append("\nMapDrillToRefTypeCode: ");
		sbuf.append(MapDrillToRefTypeCode);
		sbuf.append("\nLayerOrder: ");
		sbuf.append(LayerOrder);
		sbuf.append("\nThumbnailId: ");
		sbuf.append(ThumbnailId);
		sbuf.append("\nImageUUID: ");
		sbuf.append(ImageUUID);
		sbuf.append("\nThumbnailTypeCode: ");
		sbuf.append(ThumbnailTypeCode);

		return sbuf.toString();
	} // End toString()

}
