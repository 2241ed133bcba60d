package com.brinorix.mi.process;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.charting.WMSLayer;
import com.brinorix.mi.charting.WMSLoader;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageDataBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportImageMapZoneBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportImageDataManager;
import com.brinorix.mi.manager.ReportImageItemManager;
import com.brinorix.mi.manager.ReportImageMapZoneManager;
import com.brinorix.mi.timeline.process.SettingsLoadProcess;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.ImageCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.DBAction;
import com.brinorix.util.ImageInfo;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic utility methods to help load, save and manipulate images.
 * 
 */
public class MIImageProcess {
	/** Used for Version Control reference */
	private static final String revisionTag = "$Id: MIImageProcess.java,v 1.78 2014/08/13 03:14:46 devuser Exp $";

	private static final Logger LOG = Logger.getLogger(MIImageProcess.class);

	/** Maximum length of each stored base64 image data chunk */
	private static final int MAX_CHUNK_LENGTH = 4000;

	/** How an image is resized into a thumbnail */
	public enum ThumbnailResizeStrategy {
		/** Resize, ignore the aspect ratio */
		STRETCH,
		/** Scale (shrink as much as required to fit the designated space) */
		SCALE,

		/** Scale to fit and center inside the full thumbnail area */
		SCALEFILL,

		/** Scale and crop (cut-off) the excess */
		CROP,

		/**
		 * Scale the width to fit (cut-off the height if it doesn't fit the
		 * defined size)
		 */
		SCALEWIDTH_MAXHEIGHT;
	}

	/** Each image has multiple pre-generated thumbnails of different sizes */
	public enum ThumbnailSize {
		THUMB_STRETCH_100x60(100, 60, ThumbnailResizeStrategy.STRETCH), THUMB_SCALE_100x100(100, 100, ThumbnailResizeStrategy.SCALE), THUMB_SCALE_200x200(200, 200, ThumbnailResizeStrategy.SCALE),
		// A rectangle series of rectangle thumbnails that preserve the
		// aspect-ratio but are cropped:
		THUMB_CROP_180x150(180, 150, ThumbnailResizeStrategy.CROP), THUMB_CROP_290x170(290, 170, ThumbnailResizeStrategy.CROP), THUMB_SCALEWIDTH_MAXHEIGHT_290x400(290, 400,
				ThumbnailResizeStrategy.SCALEWIDTH_MAXHEIGHT), THUMB_SCALEFILL_50x50(50, 50, ThumbnailResizeStrategy.SCALEFILL), THUMB_SCALE_250x250(250, 250, ThumbnailResizeStrategy.SCALE);

		private final int pixelWidth, pixelHeight;
		private final ThumbnailResizeStrategy strategy;

		private ThumbnailSize(int pixelWidth, int pixelHeight, ThumbnailResizeStrategy strategy) {
			this.pixelWidth = pixelWidth;
			this.pixelHeight = pixelHeight;
			this.strategy = strategy;
		}

		public int width() {
			return pixelWidth;
		}

		public int height() {
			return pixelHeight;
		}

		public ThumbnailResizeStrategy resizeStrategy() {
			return strategy;
		}
	}

	/**
	 * Default thumbnail size; its image ID is stored as the image's thumbnail ID
	 */
	public static final ThumbnailSize DEFAULT_THUMBNAIL_SIZE = ThumbnailSize.THUMB_SCALE_200x200;

	/** Which thumbnail sizes should be generated automatically */
	public static final ThumbnailSize[] STANDARD_THUMBNAIL_SIZES = { ThumbnailSize.THUMB_STRETCH_100x60, ThumbnailSize.THUMB_SCALE_100x100, ThumbnailSize.THUMB_SCALE_200x200,
			ThumbnailSize.THUMB_CROP_180x150, ThumbnailSize.THUMB_CROP_290x170, ThumbnailSize.THUMB_SCALEWIDTH_MAXHEIGHT_290x400, ThumbnailSize.THUMB_SCALEFILL_50x50 };

	/**
	 * Which thumbnail sizes should be generated automatically when the image
	 * represents a profile photo
	 */
	private static final ThumbnailSize[] PROFILE_THUMBNAIL_SIZES = { ThumbnailSize.THUMB_SCALEFILL_50x50, ThumbnailSize.THUMB_SCALE_250x250 };

	/**
	 * (overloading support) Load a collection of images associated with two
	 * organisations. The secondary organisation is only queried when it differs
	 * from the primary one.
	 * 
	 * @param ipPrimaryOrg
	 *            Organisation primary Key
	 * @param ipSecondaryOrg
	 *            Organisation primary Key
	 * @param imageTypeCode
	 *            (optional) What kind of images should load in. If no image
	 *            type is provided, all active images will be retrieved
	 * @param mapRefTypeCode
	 *            (optional) If one of the images is a map, which types of
	 *            reference codes should be included? This only applies to maps;
	 *            all other image types will be retrieved
	 * @param images
	 *            Collection of MI images to populate
	 * @return If errors occure, this method will return an action errors object,
	 *         or null when successful.
	 */
	public static ActionErrors loadImages(DBAction action, Integer ipPrimaryOrg, Integer ipSecondaryOrg, String imageTypeCode, String mapRefTypeCode, ArrayList<ReportImageItemBean> images) {
		ArrayList<ReportImageItemBean> tmpImgs = new ArrayList<ReportImageItemBean>();

		// Load images for the primary organisation
		ActionErrors errors = loadImages(action, ipPrimaryOrg, imageTypeCode, mapRefTypeCode, tmpImgs);
		if (errors != null) {
			return errors;
		}

		// Load images for the secondary organisation
		ArrayList<ReportImageItemBean> tmpImgs2 = new ArrayList<ReportImageItemBean>();
		if (!ipPrimaryOrg.equals(ipSecondaryOrg)) {
			errors = loadImages(action, ipSecondaryOrg, imageTypeCode, mapRefTypeCode, tmpImgs2);
			if (errors != null) {
				return errors;
			}
		}

		// (Combine the results)
		images.clear();
		images.addAll(tmpImgs);
		images.addAll(tmpImgs2);
		return null;
	}

	/**
	 * Load a collection of images (just header information) from the data
	 * source.
	 * 
	 * @param ipOrg
	 *            Organisation primary Key. Only images associated with this
	 *            organisation will load.
	 * @param mapRefTypeCode
	 *            (optional) If one of the images is a map, which types of
	 *            reference codes should be included? This only applies to maps;
	 *            all other image types will be retrieved
	 * @param images
	 *            Collection to populate
	 * @return If errors occure, this method will return an action errors object,
	 *         or null when successful.
	 */
	public static ActionErrors loadImages(DBAction action, Integer ipOrg, String imageTypeCode, String mapRefTypeCode, ArrayList<ReportImageItemBean> images) {
		DBAction LocalAction = null;
		boolean UseCallerTransaction = action != null;

		LOG.debug("Entering loadImages()");
		try {
			if (!UseCallerTransaction) {
				LocalAction = new DBAction();
			}

			ReportImageItemManager iiPersist = new ReportImageItemManager();
			ReportImageItemBean whereImageFilter = new ReportImageItemBean();
			whereImageFilter.setIpOrg(ipOrg);
			whereImageFilter.setImageTypeCode(imageTypeCode);
			whereImageFilter.setMapRefTypeCode(mapRefTypeCode);

			images.clear();
			images.addAll(iiPersist.selectReportImageItems(action != null ? action : LocalAction, whereImageFilter));
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!UseCallerTransaction && LocalAction != null) {
					LocalAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("loadImages() completed successfully");
		return null;
	}

	/**
	 * Load a single image, its thumbnails and layers from the data source
	 * based on the primary key (image ID).
	 * 
	 * <p>
	 * When requested, the image data chunks are assembled into one contiguous
	 * block of data
	 * </p>
	 * 
	 * @param imageId
	 *            - Primary key. Null or 0 loads nothing.
	 * @param loadData
	 *            If true, the binary data is loaded as well
	 * @return The loaded image, or null if no image was found
	 */
	public static ReportImageItemBean loadImage(DBAction action, Integer imageId, boolean loadData) throws ActionErrorsException {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering loadImage()");
		if (imageId == null || imageId.intValue() == 0) {
			return null;
		}

		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ReportImageItemManager iiPersist = new ReportImageItemManager();
			ReportImageItemBean img = iiPersist.selectReportImageItem(action != null ? action : localAction, imageId);
			if (img == null) {
				return null;
			}

			if (loadData) {
				loadImageData(action != null ? action : localAction, img);
			}
			loadThumbnails(action != null ? action : localAction, img, loadData);
			ActionErrors errors = loadLayers(action != null ? action : localAction, img, loadData);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			LOG.debug("loadImage() completed successfully");
			return img;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
	}

	/**
	 * Load image data based on the parent image. This loader assembles the
	 * base64 image data chunks into one contiguous block of data.
	 */
	public static ActionErrors loadImageData(DBAction action, ReportImageItemBean img) {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering loadImageData()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ReportImageDataManager idPersist = new ReportImageDataManager();
			Collection<ReportImageDataBean> chunks = idPersist.selectReportImageDatas(action != null ? action : localAction, img.getImageId());
			img.setBinaryData(assembleImageBytes(chunks));
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
		LOG.debug("loadImageData() completed successfully");
		return null;
	}

	/**
	 * Convert a collection of image data chunks into a byte array so that it
	 * can be viewed as a standard image format.
	 * 
	 * <p>
	 * No effort is made here to ensure that the chunk entities are correctly
	 * sequenced or re-ordered. Chunks belonging to other images must be
	 * filtered out by the caller.
	 * </p>
	 * 
	 * @param chunks
	 *            Correctly sequenced collection of base64 chunks
	 * @return Array of image bytes
	 */
	private static byte[] assembleImageBytes(Collection<ReportImageDataBean> chunks) {
		StringBuilder image = new StringBuilder();
		for (ReportImageDataBean chunk : chunks) {
			image.append(chunk.getImageData());
		}
		return Base64.decode(image.toString());
	}

	/**
	 * Load header information for a group of images from the data-source.
	 * 
	 * @param imageIds
	 *            Group of primary keys to query. Only images with a matching ID
	 *            will load in.
	 * @param loadData
	 *            If true, image-data chunks will be loaded and assembled into
	 *            one binary block for each image (and for the loaded
	 *            thumbnails and layers).
	 * @param loadLayers
	 *            If true, the child layers and backgrounds of each image are
	 *            loaded, with their thumbnails and zones.
	 * @param loadThumbs
	 *            If true, thumbnails will be loaded in.
	 * @return The loaded images by image ID
	 * @throws ActionErrorsException
	 *             When loading fails
	 */
	public static Map<Integer, ReportImageItemBean> loadImages(DBAction action, Collection<Integer> imageIds, boolean loadData, boolean loadLayers, boolean loadThumbs)
			throws ActionErrorsException {
		LOG.debug("Entering loadImages()");
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ReportImageItemManager iiPersist = new ReportImageItemManager();
			Map<Integer, ReportImageItemBean> images = iiPersist.selectReportImageItems(action != null ? action : localAction, imageIds);
			if (loadData) {
				loadImageDataChunks(action != null ? action : localAction, images.values());
			}
			if (loadThumbs) {
				loadCollectionThumbnails(action != null ? action : localAction, images.values(), loadData);
			}
			if (loadLayers) {
				loadChildLayers(action != null ? action : localAction, images.values(), loadData);
			}
			return images;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
	}

	/**
	 * Loads and then assembles image data chunks into one contiguous block of
	 * data for each image. The chunks are loaded in batches of 20 images.
	 * 
	 * <p>
	 * All the chunks are loaded out of the data source, and then sorted
	 * according to the chunk ID before being assembled.
	 * </p>
	 * 
	 * @param objectives
	 *            Image collection to load the data for
	 * @throws Exception
	 */
	private static void loadImageDataChunks(DBAction action, Collection<ReportImageItemBean> objectives) throws Exception {
		ReportImageDataManager idPersist = new ReportImageDataManager();

		// Load all chunks based on the objective ID (these objectives may or
		// may not be connected)
		// The set of objectives is based on a map - we lose any duplicates
		// (shouldn't be any)
		Map<Integer, Integer> requiredIds = new HashMap<Integer, Integer>();
		for (ReportImageItemBean obj : objectives) {
			requiredIds.put(obj.getImageId(), obj.getImageId());
		}

		// For each objective what chunks belong to it? Map with the sequential
		// chunks for each image objective
		Map<Integer, List<ReportImageDataBean>> allChunks = new HashMap<Integer, List<ReportImageDataBean>>();

		// Based on the number of objectives we have to load, how many batches
		// are required ?
		SublistIterator<Integer> objIter = new SublistIterator<Integer>(requiredIds.keySet(), 20);

		// For each objective in the limited batch, load the image data chunks
		// to assemble later:
		Collection<ReportImageDataBean> batchchunks = null;
		List<ReportImageDataBean> associatedChunks = null;
		for (List<Integer> objIds : objIter) {
			batchchunks = idPersist.selectReportImageDatas(action, objIds);
			for (ReportImageDataBean chunk : batchchunks) {
				associatedChunks = allChunks.get(chunk.getImageId());
				if (associatedChunks == null) {
					associatedChunks = new ArrayList<ReportImageDataBean>();
					allChunks.put(chunk.getImageId(), associatedChunks);
				}
				associatedChunks.add(chunk);
			}
		}

		// For each objective, assemble the contiguous image data using a sorted
		// list of chunks
		UtilComparator comparator = new UtilComparator("ChunkId");
		for (ReportImageItemBean objective : objectives) {
			associatedChunks = allChunks.get(objective.getImageId());
			if (associatedChunks != null) {
				Collections.sort(associatedChunks, comparator);
				objective.setBinaryData(assembleImageBytes(associatedChunks));
			}
		}
	}

	/**
	 * Load the thumbnails associated with this image. Thumbnails are just
	 * special child images. This method populates the "thumbnail" map.
	 * Thumbnails with an unknown thumbnail type are matched to a free
	 * thumbnail size by their dimensions.
	 * 
	 * @param img
	 * @throws Exception
	 */
	private static void loadThumbnails(DBAction action, ReportImageItemBean img, boolean loadBinaryData) throws Exception {
		ReportImageItemManager iiPersist = new ReportImageItemManager();

		// Load all child images associated with this image, that are actually
		// thumbnail files
		Collection<ReportImageItemBean> imageThumbs = iiPersist.selectChildReportImageItems(action, img.getImageId(), "THUMBNAIL");

		ArrayList<ReportImageItemBean> extraneousThumbnails = new ArrayList<ReportImageItemBean>();
		ThumbnailSize thumbKey = null;
		for (ReportImageItemBean thumb : imageThumbs) {
			try {
				thumbKey = ThumbnailSize.valueOf(thumb.getThumbnailTypeCode());
			} catch (Exception e) {
				extraneousThumbnails.add(thumb);
				continue;
			}
			if (loadBinaryData) { // load image data
				ActionErrors errors = loadImageData(action, thumb);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
			img.getThumbnails().put(thumbKey, thumb);
		}
		// Add in any thumbnail image bean instances that are valid, but weren't
		// defined in the ThumbnailSize enum:
		for (ReportImageItemBean extraneousThumb : extraneousThumbnails) {
			for (ThumbnailSize defdSize : ThumbnailSize.values()) {
				if (!img.getThumbnails().containsKey(defdSize)) {
					if (extraneousThumb.getImageWidth().intValue() == defdSize.width() && extraneousThumb.getImageHeight().intValue() == defdSize.height()) {
						img.getThumbnails().put(defdSize, extraneousThumb);
						break;
					}
				}
			}
		}
	}

	/**
	 * Load the thumbnails for a collection of images, in batches of 20 images,
	 * and assemble their binary data if requested.
	 * 
	 * @param images
	 * @param loadBinaryData
	 * @throws Exception
	 */
	private static void loadCollectionThumbnails(DBAction action, Collection<ReportImageItemBean> images, boolean loadBinaryData) throws Exception {
		ReportImageItemManager iiPersist = new ReportImageItemManager();

		Map<Integer, ReportImageItemBean> imagesById = new HashMap<Integer, ReportImageItemBean>();
		for (ReportImageItemBean image : images) {
			imagesById.put(image.getImageId(), image);
		}

		// Load thumbnails for a small set images (based on image id)
		List<ReportImageItemBean> objectives = new ArrayList<ReportImageItemBean>();
		SublistIterator<Integer> objIter = new SublistIterator<Integer>(imagesById.keySet(), 20);
		for (List<Integer> objIds : objIter) {
			objectives.addAll(iiPersist.selectChildReportImageItems(action, objIds, "THUMBNAIL"));
		}

		if (loadBinaryData) {
			loadImageDataChunks(action, objectives);
		}

		// After assembly, thumbnails just need to be associated with their
		// parent images.
		ArrayList<ReportImageItemBean> extraneousThumbnails = new ArrayList<ReportImageItemBean>();
		ThumbnailSize thumbKey = null;
		for (ReportImageItemBean thumb : objectives) {
			try {
				thumbKey = ThumbnailSize.valueOf(thumb.getThumbnailTypeCode());
			} catch (Exception e) {
				extraneousThumbnails.add(thumb);
				continue;
			}
			imagesById.get(thumb.getParentImageId()).getThumbnails().put(thumbKey, thumb);
		}
		// Add in any thumbnail image bean instances that are valid, but weren't
		// defined in the ThumbnailSize enum:
		for (ReportImageItemBean extraneousThumb : extraneousThumbnails) {
			ReportImageItemBean item = imagesById.get(extraneousThumb.getParentImageId());

			for (ThumbnailSize defdSize : ThumbnailSize.values()) {
				if (!item.getThumbnails().containsKey(defdSize)) {
					if (extraneousThumb.getImageWidth().intValue() == defdSize.width() && extraneousThumb.getImageHeight().intValue() == defdSize.height()) {
						item.getThumbnails().put(defdSize, extraneousThumb);
						break;
					}
				}
			}
		}
	}

	/**
	 * Load the layers and backgrounds associated with this image, together
	 * with their thumbnails. When the binary data is loaded, the zones of each
	 * layer are built as well.
	 * 
	 * @param img
	 * @return Action errors, or null if successful
	 */
	public static ActionErrors loadLayers(DBAction action, ReportImageItemBean img, boolean loadBinaryData) {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering loadLayers()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ReportImageItemManager iiPersist = new ReportImageItemManager();
			ReportImageDataManager idPersist = new ReportImageDataManager();

			ArrayList<ReportImageItemBean> imageLayers = new ArrayList<ReportImageItemBean>();

			ReportImageItemBean inactiveLayersAllowed = new ReportImageItemBean();
			inactiveLayersAllowed.setParentImageId(img.getImageId());
			inactiveLayersAllowed.setImageTypeCode("LAYER");
			imageLayers.addAll(iiPersist.selectReportImageItems(action != null ? action : localAction, inactiveLayersAllowed));

			ReportImageItemBean inactiveBackgroundAllowed = new ReportImageItemBean();
			inactiveBackgroundAllowed.setParentImageId(img.getImageId());
			inactiveBackgroundAllowed.setImageTypeCode("BACKGROUND");
			imageLayers.addAll(iiPersist.selectReportImageItems(action != null ? action : localAction, inactiveBackgroundAllowed));

			for (ReportImageItemBean il : imageLayers) {
				if (il == null) {
					continue;
				}

				if (loadBinaryData) {
					ActionErrors errors = loadImageData(action != null ? action : localAction, il);
					if (errors != null) {
						return errors;
					}
				}
				img.getImageLayers().add(il);

				// Load zones associated with each layer when its binary data is
				// loaded. Background images can't have zones, so no need to
				// look these up:
				if ("LAYER".equals(il.getImageTypeCode()) && loadBinaryData) {
					ActionErrors errors = loadZones(action != null ? action : localAction, il);
					if (errors != null) {
						return errors;
					} // else image zone list is built up in memory already
				}

				loadThumbnails(action != null ? action : localAction, il, loadBinaryData);
			}
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("loadLayers() completed successfully");
		return null;
	}

	private static void loadChildLayers(DBAction action, Collection<ReportImageItemBean> images, boolean loadBinaryData) throws Exception {
		ReportImageItemManager iiPersist = new ReportImageItemManager();

		Map<Integer, ReportImageItemBean> imagesById = new HashMap<Integer, ReportImageItemBean>();
		for (ReportImageItemBean image : images) {
			imagesById.put(image.getImageId(), image);
		}

		// Load layers and backgrounds for a small set of images (based on image id)
		List<ReportImageItemBean> objectives = new ArrayList<ReportImageItemBean>();
		SublistIterator<Integer> objIter = new SublistIterator<Integer>(imagesById.keySet(), 20);
		for (List<Integer> objIds : objIter) {
			objectives.addAll(iiPersist.selectChildReportImageItems(action, objIds, "LAYER"));
			objectives.addAll(iiPersist.selectChildReportImageItems(action, objIds, "BACKGROUND"));
		}

		if (loadBinaryData) {
			loadImageDataChunks(action, objectives);
		}

		loadCollectionThumbnails(action, objectives, loadBinaryData);

		// After assembly, layers just need to be associated with their
		// parent images.
		ReportImageItemBean parent = null;
		for (ReportImageItemBean obj : objectives) {
			parent = imagesById.get(obj.getParentImageId());
			parent.getImageLayers().add(obj);

			// Load zones for layers. Background images can't have zones, so
			// no need to look these up:
			if ("LAYER".equals(obj.getImageTypeCode())) {
				ActionErrors errors = loadZones(action, parent);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				} // else image zone list is built up in memory already
			}
		}
	}

	/**
	 * Build the zone collection of an image from the colours in its binary
	 * data. Zones already stored in the data source are reused where their
	 * colour code matches; other colours get a new raster zone. Zone IDs are
	 * renumbered sequentially and the image is marked as having its zones
	 * loaded.
	 */
	public static ActionErrors loadZones(DBAction action, ReportImageItemBean img) {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering loadZones()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ReportImageMapZoneManager mzPersist = new ReportImageMapZoneManager();
			// What zones are in the data source right now?
			Iterator<ReportImageMapZoneBean> zoneIter = mzPersist.selectReportImageMapZones(action != null ? action : localAction, img.getImageId()).iterator();

			// Referencing the existing zones by colour code, which is a unique
			// property per map/image.
			HashMap<String, ReportImageMapZoneBean> existingZones = new HashMap<String, ReportImageMapZoneBean>();

			while (zoneIter.hasNext()) {
				ReportImageMapZoneBean zone = zoneIter.next();
				existingZones.put(zone.getZoneColourCode(), zone);
			} // while we have more zones to retrieve

			// What are the colours that make up this map?
			ArrayList<java.awt.Color> mapColours = new ArrayList<java.awt.Color>();
			MIImageProcess.getImageColours(img, mapColours);

			HashMap<String, ReportImageMapZoneBean> builtZones = new HashMap<String, ReportImageMapZoneBean>();
			String hexCode = null;
			ReportImageMapZoneBean zoneBean = null;

			// For each colour in this map, make sure an existing zone exists
			// also:
			java.util.Iterator<java.awt.Color> mapColoursIter = mapColours.iterator();
			for (int z = 0; mapColoursIter.hasNext(); ++z) {
				hexCode = UtilString.getHTMLColour(mapColoursIter.next());
				zoneBean = existingZones.get(hexCode);

				// If there isn't already a zone that exists, and there's a
				// colour in a map that doesn't match and existing zone:
				if (zoneBean == null) {
					zoneBean = new ReportImageMapZoneBean();
					zoneBean.setMapId(img.getImageId());
					zoneBean.setZoneColourCode(hexCode);
					zoneBean.setZoneType("RASTER");
				} // if we didn't find this colour already

				zoneBean.setZoneId(z);
				zoneBean.setZoneRefTypeCode(img.getMapZoneRefTypeCode());
				builtZones.put(zoneBean.getZoneId().toString(), zoneBean);
			} // for each zone in this map

			img.setImageZones(builtZones);
			img.setImageZonesLoaded(true);
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("loadZones() completed successfully");
		return null;
	}

	/**
	 * Creates an in-memory copy of an image. Duplicates are allowed. Calls the
	 * persist layer to store it in the data source.
	 * 
	 * <p>
	 * This method will clone all the core details of the image, including the
	 * first layer of a map and its assigned zones, although the layers and
	 * what they contain will be given their own primary key.
	 * </p>
	 * 
	 * <p>
	 * Missing thumbnails are generated, and these are committed to the data
	 * source at the same time.
	 * </p>
	 * 
	 * @param img
	 *            Objective to clone
	 * @throws ActionErrorsException
	 */
	public static ReportImageItemBean cloneImage(DBAction action, ReportImageItemBean img) throws ActionErrorsException {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering cloneImage()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ReportImageMapZoneManager zonePersist = new ReportImageMapZoneManager();
			ReportImageDataManager dataPersist = new ReportImageDataManager();
			ReportImageItemManager iiPersist = new ReportImageItemManager();

			// Make a copy of this image with a new ID
			ReportImageItemBean clonedImage = img.duplicate();
			clonedImage.setImageId(SeqManager.getNextObjectiveId(action != null ? action : localAction));

			String copySuffix = " " + UtilString.getResourceString("mi.text.image.copy.suffix");
			clonedImage.setImageName(clonedImage.getImageName() + copySuffix);

			iiPersist.insertReportImageItem(action != null ? action : localAction, clonedImage);
			clonedImage.resetEBChangeStat();

			if ("MAP".equals(img.getImageTypeCode())) {
				ArrayList<ReportImageItemBean> clonedLayers = new ArrayList<ReportImageItemBean>();

				// Only the first layer of a map is cloned
				if (img.getImageLayers().size() != 0) {
					ReportImageItemBean singleLayer = img.getImageLayers().get(0);

					// Clone/duplicate the top-level map layer parent object ...
					ReportImageItemBean clonedChildLayer = singleLayer.duplicate();

					clonedChildLayer.setImageName(clonedImage.getImageName());
					clonedChildLayer.setParentImageId(clonedImage.getImageId());

					// Setup the copied object so that the original parent
					// instance is not consumed as well:
					clonedChildLayer.setImageId(SeqManager.getNextObjectiveId(action != null ? action : localAction));
					iiPersist.insertReportImageItem(action != null ? action : localAction, clonedChildLayer);
					clonedChildLayer.resetEBChangeStat();

					// ... then copy the in-memory binary data of the layer:
					clonedChildLayer.setBinaryData(singleLayer.getBinaryData());

					// For each image data chunk in this copied query, store
					// a new instance in the data source:
					List<ReportImageDataBean> chunks = encodeImageData(clonedChildLayer);
					for (ReportImageDataBean chunk : chunks) {
						dataPersist.insertReportImageData(action != null ? action : localAction, chunk);
					}

					// What zones currently exist in memory for this map? Save
					// them in the map layer these contain.
					HashMap<String, ReportImageMapZoneBean> curZones = new HashMap<String, ReportImageMapZoneBean>();
					ReportImageMapZoneBean newZone = null;
					for (String zoneKey : singleLayer.getImageZones().keySet()) {
						newZone = singleLayer.getImageZones().get(zoneKey);
						// Zones without an assigned reference code are not
						// copied:
						if (newZone.getZoneRefCode() != null) {
							newZone = newZone.duplicate();
							newZone.setMapId(clonedChildLayer.getImageId());
							zonePersist.insertReportImageMapZone(action != null ? action : localAction, newZone);
							newZone.resetEBChangeStat();
							curZones.put(zoneKey, newZone);
						}
					}
					clonedChildLayer.setImageZones(curZones);
					clonedChildLayer.setImageZonesLoaded(singleLayer.getImageZonesLoaded());

					clonedLayers.add(clonedChildLayer);
					clonedImage.setImageLayers(clonedLayers);
				} // if an image actually exists for this map
			} else {
				// Clone/duplicate any sort of data that may have loaded in to
				// memory:
				clonedImage.setBinaryData(img.getBinaryData());

				// For each image data chunk in this copied query, store
				// a new instance in the data source:
				List<ReportImageDataBean> chunks = encodeImageData(clonedImage);
				for (ReportImageDataBean chunk : chunks) {
					dataPersist.insertReportImageData(action != null ? action : localAction, chunk);
				}
			}

			ActionErrors errors = generateMissingThumbnails(clonedImage, false);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}

			errors = saveImage(action != null ? action : localAction, clonedImage, true);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}

			if (!useCallersTransaction) {
				localAction.commit();
			}

			return clonedImage;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
	}

	/**
	 * Extract some properties from the FormFile object about the loaded image
	 * file on the web page.
	 * 
	 * @param fdata
	 *            FormFile object that the form action has as an associated
	 *            uploaded file
	 * @return If errors occure, this method will return an action errors object,
	 *         or null when successful.
	 */
	public static ActionErrors ParseImage(FormFile fdata, ReportImageItemBean ii) {
		InputStream imageStream = null;
		try {
			if (fdata == null) {
				ActionErrors errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.file.notfound"));
				return errors;
			} else if (fdata.getFileSize() == 0) {
				ActionErrors errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.file.zerolength"));
				return errors;
			}

			ImageInfo image = new ImageInfo();
			imageStream = fdata.getInputStream();
			image.setInput(imageStream);
			if (!image.check()) {
				ActionErrors errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.image.unknownformat"));
				return errors;
			}

			// Keep the extension for other reference
			ii.setFilename(fdata.getFileName());
			ii.setFileSize(fdata.getFileSize());
			int extensionIndex = fdata.getFileName().lastIndexOf(".");
			if (extensionIndex != -1) {
				ii.setFilenameExtension(fdata.getFileName().substring(extensionIndex + 1));
			}
			ii.setImageMimeType(image.getMimeType());
			ii.setImageHeight(image.getHeight());
			ii.setImageWidth(image.getWidth());
			ii.setUploadDate(new Timestamp(System.currentTimeMillis()));
			// Important! If this object was already populated with binary
			// data, we're replacing it, not appending to it:
			ii.setBinaryData(fdata.getFileData());
		} catch (Exception e) {
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException e) {
					LOG.error(e, e);
				}
			}
		}
		LOG.debug("loadImages() completed successfully");
		return null;
	}

	/**
	 * Generate thumbnails for the current image based on whether the data is
	 * compatible or not.
	 * 
	 * Profile images get the {@link #PROFILE_THUMBNAIL_SIZES}, all other
	 * images the {@link #STANDARD_THUMBNAIL_SIZES}. Thumbnails are stored as
	 * PNG.
	 * 
	 * @param img
	 *            Thumbnails will be added to, or replace this images
	 *            collection. This collection should be initialized by the
	 *            caller of the method.
	 * @param forceRegeneration
	 *            If true, thumbnails will be regenerated, replacing ones
	 *            existing in the collection. If false, thumbnails will only be
	 *            generated if not currently present in the collection.
	 * @return True if any thumbnails were actually generated, false if none
	 * @throws ActionErrorsException
	 *             Thrown after encountering a problem generating a thumbnail
	 */
	public static boolean generateThumbnails(ReportImageItemBean img, boolean forceRegeneration) throws ActionErrorsException {
		LOG.debug("generateThumbnails()");
		try {

			byte[] imageBytes = null;

			if ("MAP".equals(img.getImageTypeCode())) {
				// Lookup the image covering the whole map. Assume that there is
				// only ever one layer.
				for (ReportImageItemBean thumbImg : img.getImageLayers()) {
					if ("LAYER".equals(thumbImg.getImageTypeCode())) {
						imageBytes = thumbImg.getBinaryData();
						break;
					}
				}
				if (imageBytes == null) {
					LOG.warn("Image not found for map: " + img.getImageId());
					return false; // no changes are actually being made to the
									// objective.
				}
			} else {
				imageBytes = img.getBinaryData();
			}

			if (imageBytes == null) {
				LOG.warn("Image data not available for image: " + img.getImageId());
				return false;
			} else if (imageBytes.length == 0) {
				LOG.warn("Image data is empty for image: " + img.getImageId());
				return false;
			}

			// What's the aspect ratio of the original layer image?
			BufferedImage thumbLayer = null, thumbImage = null;
			try {
				thumbLayer = ImageIO.read(new ByteArrayInputStream(imageBytes));
			} catch (Exception e) {
				LOG.error("Error reading image: " + e, e);
				return false;
			}

			if (null == thumbLayer) {
				return false;
			}

			double origAspectRatio = thumbLayer.getWidth() / (double) thumbLayer.getHeight();

			ByteArrayOutputStream byteOut = null;

			int pxWidth = 0, pxHeight = 0;
			double aspectRatio = 0;

			String imageFormat = "png";
			// This method just appends the new thumbnails to the image
			// bean object:
			boolean thumbAdded = false;

			ThumbnailSize[] thumbmailSizes = null;
			if ("PROFILE".equals(img.getImageTypeCode())) {
				thumbmailSizes = PROFILE_THUMBNAIL_SIZES;
			} else {
				thumbmailSizes = STANDARD_THUMBNAIL_SIZES;
			}

			for (ThumbnailSize type : thumbmailSizes) {
				if (img.getThumbnail(type) != null && !forceRegeneration) {
					continue;
				}

				// stretch this image out to fit the standard format
				thumbImage = null;
				aspectRatio = type.width() / (double) type.height();

				switch (type.resizeStrategy()) {
					case STRETCH: {
						int thumbWidth = type.width(), thumbHeight = type.height();
						thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = thumbImage.createGraphics();
						g.drawImage(thumbLayer.getScaledInstance(thumbWidth, thumbHeight, Image.SCALE_AREA_AVERAGING), 0, 0, null);
						g.dispose();
						break;
					}
					case SCALE: {
						int thumbWidth = 0, thumbHeight = 0;
						if (origAspectRatio > aspectRatio) {
							// Scale the width to fit, use whatever height comes
							// out
							// the other end:
							thumbWidth = type.width();
							thumbHeight = (int) Math.round(thumbWidth / origAspectRatio);
						} else {
							// Scale the height, work out what the width is:
							thumbHeight = type.height();
							thumbWidth = (int) Math.round(thumbHeight * origAspectRatio);
						}

						thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = thumbImage.createGraphics();
						g.drawImage(thumbLayer.getScaledInstance(thumbWidth, thumbHeight, Image.SCALE_AREA_AVERAGING), 0, 0, null);
						g.dispose();
						break;
					}
					case SCALEFILL: {
						int thumbWidth = 0, thumbHeight = 0, topLeftX = 0, topLeftY = 0;

						// Maintain aspect ratio
						if (origAspectRatio > aspectRatio) {
							// Scale the width to fit, use whatever height comes
							// out the other end and that will scale as well:
							thumbWidth = type.width();
							thumbHeight = (int) Math.round(thumbWidth / origAspectRatio);
						} else {
							// Scale the height, work out what the width is:
							thumbHeight = type.height();
							thumbWidth = (int) Math.round(thumbHeight * origAspectRatio);
						}

						// Then position in center
						topLeftX=(type.width() - thumbWidth) / 2;
						topLeftY=(type.height() - thumbHeight) / 2;
						
						// Print into final image
						thumbImage = new BufferedImage(type.width(), type.height(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = thumbImage.createGraphics();
						g.drawImage(thumbLayer.getScaledInstance(thumbWidth, thumbHeight, Image.SCALE_AREA_AVERAGING), topLeftX, topLeftY, null);
						g.dispose();
						break;
					}
					case SCALEWIDTH_MAXHEIGHT: {
						// Scale the width to fit, use whatever height comes
						// out the other end. The height may actually exceed the
						// max defined height:
						pxWidth = type.width();
						pxHeight = (int) Math.round(pxWidth / origAspectRatio);

						Image scaledImage = thumbLayer.getScaledInstance(pxWidth, pxHeight, Image.SCALE_SMOOTH);
						int thumbImgType = thumbLayer.getType();
						if (thumbImgType == BufferedImage.TYPE_CUSTOM) {
							thumbImgType = BufferedImage.TYPE_INT_ARGB;
						}

						thumbImage = new BufferedImage(pxWidth, pxHeight, thumbImgType);
						Graphics2D g = thumbImage.createGraphics();
						g.drawImage(scaledImage, 0, 0, pxWidth, pxHeight, null);
						g.dispose();

						// crop this thumbnail it if exceeds the specified
						// maximum height:
						if (pxHeight > type.height()) {
							thumbImage = thumbImage.getSubimage(0, 0, pxWidth, type.height());
						}
						break;
					}
					case CROP: {
						// Scale so the image covers the thumbnail, then crop
						// the excess from the right or bottom.
						if (origAspectRatio > aspectRatio) {
							pxHeight = type.height();
							pxWidth = (int) Math.round(pxHeight * origAspectRatio);
						} else {
							pxWidth = type.width();
							pxHeight = (int) Math.round(pxWidth / origAspectRatio);
						}

						Image scaledImage = thumbLayer.getScaledInstance(pxWidth, pxHeight, Image.SCALE_SMOOTH);
						int thumbImgType = thumbLayer.getType();
						if (thumbImgType == BufferedImage.TYPE_CUSTOM) {
							thumbImgType = BufferedImage.TYPE_INT_ARGB;
						}

						BufferedImage scaledBi = new BufferedImage(pxWidth, pxHeight, thumbImgType);
						Graphics2D g = scaledBi.createGraphics();
						g.drawImage(scaledImage, 0, 0, pxWidth, pxHeight, null);
						g.dispose();

						thumbImage = scaledBi.getSubimage(0, 0, type.width(), type.height());
						break;
					}
				}

				// Construct a new image bean for this thumbnail type.
				byteOut = new ByteArrayOutputStream();
				ImageIO.write(thumbImage, imageFormat, byteOut);
				ReportImageItemBean thumb = new ReportImageItemBean();
				thumb.setIpOrg(img.getIpOrg());
				thumb.setImageName(img.getImageName());
				thumb.setImageDescription(img.getImageDescription());
				thumb.setUploadDate(img.getUploadDate());
				thumb.setFilenameExtension("png");

				// Change file extension if needed
				String currentFilename = img.getFilename();
				String currentFilenameExt=UtilString.getFilenameExtension(currentFilename);
				if(currentFilenameExt!=null && !currentFilenameExt.equalsIgnoreCase("png")) {
					// Remove existing extension
					currentFilename=currentFilename.substring(0, currentFilename.length()-currentFilenameExt.length());
					// Put .png extension
					currentFilename=currentFilename + "png";
				}
				thumb.setFilename(currentFilename);
				
				thumb.setFileSize(byteOut.size());
				thumb.setImageMimeType("image/" + imageFormat);
				thumb.setImageTypeCode("THUMBNAIL");
				thumb.setThumbnailTypeCode(type.name());
				thumb.setImageHeight(thumbImage.getHeight()); // Convenience
																	// only
				thumb.setImageWidth(thumbImage.getWidth()); // Convenience only
				thumb.setImageStatusCode("ACTIVE");
				// Assemble the thumbnail as binary data, but don't chunk it or
				// prepare it for being persisted.
				thumb.setBinaryData(byteOut.toByteArray());
				thumb.setParentImageId(img.getImageId());
				img.getThumbnails().put(type, thumb);

				thumbAdded = true;
			}
			// true if any thumbnails were generated (they are not saved here)
			return thumbAdded;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
		}
	}

	/**
	 * Generate WMS thumbnails by loading the image layer from the WMS service
	 * for each standard thumbnail size
	 * 
	 * @throws ActionErrorsException
	 */
	public static boolean generateWMSThumbnails(ReportImageItemBean img, boolean forceRegeneration) throws ActionErrorsException {
		LOG.debug("generateWMSThumbnails()");
		try {

			BufferedImage thumbImage = null;

			ByteArrayOutputStream byteOut = null;
			int pxWidth = 0, pxHeight = 0;

			String imageFormat = "png";

			// This method just appends the new thumbnails to the image
			// bean object:
			boolean thumbAdded = false;
			for (ThumbnailSize type : STANDARD_THUMBNAIL_SIZES) {

				if (img.getThumbnail(type) != null && !forceRegeneration) {
					continue;
				}

				pxWidth = type.width();
				pxHeight = type.height();

				// Load WMS image
				thumbImage = WMSLoader.loadImageLayer(img, img.getGeoTopLeftLongtitude().doubleValue(), img.getGeoTopLeftLatitude().doubleValue(),
						img.getGeoBottomRightLongtitude().doubleValue(), img.getGeoBottomRightLatitude().doubleValue(), pxWidth, pxHeight);
				if (thumbImage == null) {
					return thumbAdded;
				}

				// Construct a new image bean for this thumbnail type.
				byteOut = new ByteArrayOutputStream();
				ImageIO.write(thumbImage, imageFormat, byteOut);
				ReportImageItemBean thumb = new ReportImageItemBean();
				thumb.setIpOrg(img.getIpOrg());
				thumb.setImageName(img.getImageName());
				thumb.setImageDescription(img.getImageDescription());
				thumb.setUploadDate(img.getUploadDate());
				thumb.setFilename(img.getFilename());
				thumb.setFilenameExtension(img.getFilenameExtension());
				thumb.setFileSize(byteOut.size());
				thumb.setImageMimeType("image/" + imageFormat);
				thumb.setImageTypeCode("THUMBNAIL");
				thumb.setThumbnailTypeCode(type.name());
				thumb.setImageHeight(thumbImage.getHeight()); // Convenience
																// only
				thumb.setImageWidth(thumbImage.getWidth()); // Convenience
															// only
				thumb.setImageStatusCode("ACTIVE");
				// Assemble the thumbnail as binary data, but don't chunk
				// it or prepare it for being persisted.
				thumb.setBinaryData(byteOut.toByteArray());
				thumb.setParentImageId(img.getImageId());
				img.getThumbnails().put(type, thumb);

				thumbAdded = true;
			}
			// true if any thumbnails were generated (they are not saved here)
			return thumbAdded;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
		}
	}

	/**
	 * Generate missing thumbnails for an image and optionally save this object
	 * to the data source.
	 * 
	 * @param img
	 *            Image to check thumbnails for - binary data (or layer data)
	 *            should already be loaded before executing this method
	 * @param setAttribute
	 *            If true, the image is saved when thumbnails were generated
	 * @return Possible error that occurred - if that happens, this method
	 *         attempts to return the error so it can be handled by the user
	 *         interface layer.
	 */
	public static ActionErrors generateMissingThumbnails(ReportImageItemBean img, boolean setAttribute) {
		ActionErrors errors = null;
		DBAction localAction = null;

		LOG.debug("Entering generateMissingThumbnails()");

		try {
			boolean saveNeeded = false;
			if ("WMSLAYER".equals(img.getImageTypeCode())) {
				saveNeeded = MIImageProcess.generateWMSThumbnails(img, false);
			} else {
				saveNeeded = MIImageProcess.generateThumbnails(img, false);
			}

			if (setAttribute && saveNeeded) {
				localAction = new DBAction();
				errors = saveImage(localAction, img, true);
				if (errors != null) {
					return errors;
				}
				localAction.commit();
			}

		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("generateMissingThumbnails() completed successfully");
		return null;
	}

	/**
	 * Convert the in-memory binary data into a series of base64 chunks and
	 * return them. Update the image bean:
	 * <ul>
	 * <li>Number of chunks (storageChunks field)</li>
	 * <li>Codec (storageCodec field)</li>
	 * <li>Encoded size (storageSize field)</li>
	 * </ul>
	 * 
	 * @param img
	 *            Image to encode. Attempting to store the result more than once
	 *            for the same image will result in data duplication in the
	 *            data source.
	 */
	public static List<ReportImageDataBean> encodeImageData(ReportImageItemBean img) {
		byte[] data = img.getBinaryData();
		if (data == null) {
			return new ArrayList<ReportImageDataBean>(); // for now (binary data sometimes isn't set for save-only operations)
		}

		String chunk = Base64.encodeBytes(data);
		int idx = 0, limit = 0;
		int chunkid = 0, chunklen = chunk.length();
		ReportImageDataBean imageData = null;

		List<ReportImageDataBean> chunks = new ArrayList<ReportImageDataBean>();
		while (idx < chunklen) {
			limit = Math.min(MAX_CHUNK_LENGTH, chunklen - idx);
			imageData = new ReportImageDataBean();
			imageData.setChunkId(chunkid);
			imageData.setImageId(img.getImageId());
			imageData.setImageData(chunk.substring(idx, idx + limit));
			chunks.add(imageData);
			idx += limit;
			chunkid += 1;
		}

		img.setStorageChunks(chunkid);
		img.setStorageCodec("BASE64");
		img.setStorageSize(chunk.length());
		return chunks;
	}

	/**
	 * Convert a byte array to a buffered image
	 * 
	 * @param imgdata
	 *            Image data as an array of bytes
	 * @return Buffered image object
	 * @throws Exception
	 */
	public static BufferedImage ByteArrayToImage(byte[] imgdata) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(imgdata);
		return ImageIO.read(in);
	}

	/**
	 * Save an image and its data chunks to the data source. New images get a
	 * new ID and UUID. When forceSaveFullImage is true, the in-memory
	 * thumbnails (and layers of a map) are saved as well, and stored ones that
	 * are no longer in memory are deleted. Zones of a layer are only saved
	 * when they were loaded.
	 * 
	 * @param img
	 *            Image to persist to the data source
	 * @param forceSaveFullImage
	 *            True if the thumbnails and layers should be saved as well
	 * @return If errors occure, this method will return an action errors
	 *         object, or null when successful.
	 */
	public static ActionErrors saveImage(DBAction action, ReportImageItemBean img, boolean forceSaveFullImage) {
		ActionErrors errors = null;
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering saveImage()");

		ImageCache imageCache = ImageCache.getInstance();
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			// Change state 2 marks a new image
			if (img.getEBChangeStat() == EntityBean.EBC_INSERT) {
				img.setImageId(SeqManager.getNextObjectiveId(action != null ? action : localAction));
				if (img.getImageStatusCode() == null) {
					img.setImageStatusCode("ACTIVE");
				}
				img.setImageUUID( UUID.randomUUID().toString() );
			}

			if (forceSaveFullImage) {
				// The objectives that require attention:
				HashSet<Integer> Thumbs = new HashSet<Integer>();
				HashSet<Integer> Layers = new HashSet<Integer>();
				if (img.getEBChangeStat() != EntityBean.EBC_INSERT) {
					// Load the thumbnails and layers associated with the
					// current objective:
					ReportImageItemBean memObjective = loadImage(action != null ? action : localAction, img.getImageId(), false);
					loadThumbnails(action != null ? action : localAction, memObjective, false);
					for (ReportImageItemBean th : memObjective.getThumbnails().values()) {
						Thumbs.add(th.getImageId());
					}

					if ("MAP".equals(img.getImageTypeCode())) {
						loadLayers(action != null ? action : localAction, memObjective, false);
						for (ReportImageItemBean layer : memObjective.getImageLayers()) {
							Layers.add(layer.getImageId());
						}
					}
				}

				// Save all the in-memory thumbnails
				for (ReportImageItemBean thumb : img.getThumbnails().values()) {
					thumb.setParentImageId(img.getImageId());
					errors = saveImage(action != null ? action : localAction, thumb, false);
					if (errors != null) {
						return errors;
					}
					Thumbs.remove(thumb.getImageId());
				}

				// Delete stored thumbnails that are no longer in memory
				for (Integer thumbId : Thumbs) {
					errors = deleteImagePermanently(action != null ? action : localAction, thumbId);
					if (errors != null) {
						return errors;
					}
				}

				ReportImageItemBean thumb = img.getThumbnails().get(DEFAULT_THUMBNAIL_SIZE);
				if (thumb != null) {
					img.setThumbnailId(thumb.getImageId());
				}

				if ("MAP".equals(img.getImageTypeCode())) {
					// Save the in-memory layers and zones
					for (ReportImageItemBean layer : img.getImageLayers()) {
						layer.setParentImageId(img.getImageId());
						// recursive alert! This should only ever go 1 level deep :/
						errors = saveImage(action != null ? action : localAction, layer, true);
						if (errors != null) {
							return errors;
						}
						Layers.remove(layer.getImageId());
					}

					for (Integer layerId : Layers) {
						errors = deleteImagePermanently(action != null ? action : localAction, layerId);
						if (errors != null) {
							return errors;
						}
					}
				}
			}

			if (img.getImageTypeCode().equals("LAYER") && img.getImageZonesLoaded()) {
				// Also update the zones that were created, deleted etc:
				errors = saveZones(action != null ? action : localAction, img.getImageZones(), img);
				if (errors != null) {
					return errors;
				}
			}

			// What needs to be saved in the image data table for this image?
			List<ReportImageDataBean> chunks = encodeImageData(img);

			// Change state 2 is a new image, 1 an edited one
			if (img.getEBChangeStat() == EntityBean.EBC_INSERT || img.getEBChangeStat() == EntityBean.EBC_UPDATE) {
				ReportImageItemManager iiPersist = new ReportImageItemManager();
				ReportImageDataManager idPersist = new ReportImageDataManager();

				if (img.getEBChangeStat() == EntityBean.EBC_INSERT) {
					iiPersist.insertReportImageItem(action != null ? action : localAction, img);
				} else if (img.getEBChangeStat() == EntityBean.EBC_UPDATE) {
					iiPersist.updateReportImageItem(action != null ? action : localAction, img);
					idPersist.deleteReportImageData(action != null ? action : localAction, img.getImageId());
				}

				for (ReportImageDataBean chunk : chunks) {
					idPersist.insertReportImageData(action != null ? action : localAction, chunk);
				}
			}

			// Clear the cached image data.
			imageCache.removeImage(img.getImageId());
			img.resetEBChangeStat();

			if (!useCallersTransaction) {
				localAction.commit();
			}

		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
		LOG.debug("saveImage() completed successfully");
		return null;
	}

	/**
	 * <p>
	 * Commit a set of changes made to an image layer back into the data source.
	 * </p>
	 * 
	 * <p>
	 * All zone entities in the data source for this image will be deleted and
	 * the zones with a reference code re-inserted from scratch with new
	 * sequential zone IDs. User interface code <em>cannot</em> depend on any
	 * zone ID's to work from the the old set of zones. Zones without a
	 * reference code stay in the in-memory collection only.
	 * </p>
	 * 
	 * <p>
	 * Note that if the zones of this image were not loaded, this method throws
	 * a runtime exception, because saving would permanently delete the stored
	 * zones. See {@link #loadZones(DBAction, ReportImageItemBean)}.
	 * </p>
	 * 
	 * @param zones
	 *            Set of zones to save. If a zone bean has a null or empty
	 *            reference code, that colour/zone is removed from the data
	 *            source.
	 */
	private static ActionErrors saveZones(DBAction action, HashMap<String, ReportImageMapZoneBean> zones, ReportImageItemBean img) {
		if (!img.getImageZonesLoaded()) {
			throw new RuntimeException("Attempting to save image zones for an image that hasn't loaded existing image zones will result in the zones being permantantly deleted.");
		}

		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering SaveZones()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			Iterator<String> zoneIter = zones.keySet().iterator();
			ArrayList<ReportImageMapZoneBean> saveableZones = new ArrayList<ReportImageMapZoneBean>();

			ReportImageMapZoneManager mzPersist = new ReportImageMapZoneManager();

			ReportImageMapZoneBean zone = null;

			// Weed out the zones without a reference code before removing them
			// from the data source:
			while (zoneIter.hasNext()) {
				zone = zones.get(zoneIter.next());
				if (zone.getZoneRefCode() == null || zone.getZoneRefCode().equals("")) {
					continue;
				}
				zone.setZoneRefTypeCode(img.getMapZoneRefTypeCode());
				saveableZones.add(zone);
			}

			// Delete all zone data in the data source for this image:
			mzPersist.deleteReportImageMapZone(action != null ? action : localAction, img.getImageId());

			HashMap<String, ReportImageMapZoneBean> builtZones = new HashMap<String, ReportImageMapZoneBean>();

			// Insert zones into the data source
			Iterator<ReportImageMapZoneBean> saveableZoneIter = null;
			int z1 = 0;
			for (z1 = 0; z1 < saveableZones.size(); ++z1) {
				zone = saveableZones.get(z1);
				zone.setMapId(img.getImageId());
				zone.setZoneId(z1);
				zone.resetEBChangeStat();
				mzPersist.insertReportImageMapZone(action != null ? action : localAction, zone);

				// This is the new master list of zones:
				builtZones.put(zone.getZoneId().toString(), zone);
			} // for each zone added back to the data source

			// Keep the unsaved zones in memory under the following keys:
			saveableZoneIter = zones.values().iterator();
			while (saveableZoneIter.hasNext()) {
				zone = saveableZoneIter.next();
				if (!builtZones.containsValue(zone)) {
					builtZones.put(Integer.toString(z1++), zone);
				}
			}

			img.setImageZones(builtZones);

			if (!useCallersTransaction) {
				localAction.commit();
			}
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("SaveZones() completed successfully");
		return null;
	}

	/**
	 * Mark an image as being <em>deleted</em> in the data source - in other
	 * words remove that image from user-visible collections. The image record
	 * itself is kept.
	 * 
	 * @param img
	 *            The image to mark as deleted
	 * @return If errors occure, this method will return an action errors
	 *         object, or null when successful.
	 */
	public static ActionErrors DeleteImage(DBAction action, ReportImageItemBean img) {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering DeleteImage()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ReportImageItemManager iiPersist = new ReportImageItemManager();
			img.setImageStatusCode("DELETED");
			iiPersist.updateReportImageItem(action != null ? action : localAction, img);

			if (!useCallersTransaction) {
				localAction.commit();
			}

		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("DeleteImage() completed successfully");
		return null;
	}

	/**
	 * Permanently delete an image and its image data chunks from the data
	 * source.
	 * 
	 * @param imgid
	 *            ID of the image to delete
	 * @return If errors occure, this method will return an action errors
	 *         object, or null when successful.
	 */
	public static ActionErrors deleteImagePermanently(DBAction action, Integer imgid) {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;
		LOG.debug("Entering deleteImagePermanently()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}
			ReportImageItemManager iiPersist = new ReportImageItemManager();
			ReportImageDataManager idPersist = new ReportImageDataManager();

			iiPersist.deleteReportImageItem(action != null ? action : localAction, imgid);
			idPersist.deleteReportImageData(action != null ? action : localAction, imgid);

			if (!useCallersTransaction) {
				localAction.commit();
			}
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("deleteImagePermanently() completed successfully");
		return null;
	}

	/**
	 * Update the associations between a map object and the contextual objects
	 * bound to it via zone colour codes. All existing reference codes are
	 * cleared first, then each zone whose colour matches a mapping gets that
	 * reference code.
	 * 
	 * @param colorHexVsRefCode
	 *            Reference codes (hashmap key) mapped to zone colour codes
	 * @param existingZones
	 *            Zones to update
	 */
	public static void applyRefCodeMapChanges(Map<String, Object> colorHexVsRefCode, HashMap<String, ReportImageMapZoneBean> existingZones) {
		// Zero out the references to other content objectives
		for (String colourCode : existingZones.keySet()) {
			existingZones.get(colourCode).setZoneRefCode(null);
		}
		// For each zone contained in the update colour vs ref-code map for this
		// zone, re-populate the zone reference code (could be a new or
		// existing)
		String colourCode = null;
		for (String refCode : colorHexVsRefCode.keySet()) {
			colourCode = (String) colorHexVsRefCode.get(refCode);
			if (UtilString.isNullOrEmpty(colourCode)) {
				continue;
			}
			for (String zoneKey : existingZones.keySet()) {
				ReportImageMapZoneBean zone = existingZones.get(zoneKey);
				if (colourCode.equalsIgnoreCase(zone.getZoneColourCode())) {
					zone.setZoneRefCode(refCode);
				}
			} // for each zone in the collection
		} // for each ref code ==> colour code mapping
	}

	/**
	 * From a supplied map, build a ref-code-vs-colour map. Zones without a
	 * reference code are skipped.
	 * 
	 * @param existingZones
	 *            Zones to read the mappings from
	 */
	public static HashMap<String, Object> generateRefCodeColorMap(Integer ctxtTypeId, String mapRefTypeCode, HashMap<String, ReportImageMapZoneBean> existingZones) {
		HashMap<String, Object> colorVsRefCode = new HashMap<String, Object>();

		for (String colourCode : existingZones.keySet()) {
			ReportImageMapZoneBean zone = existingZones.get(colourCode);
			if (zone.getZoneRefCode() == null) {
				continue;
			}
			colorVsRefCode.put(zone.getZoneRefCode(), zone.getZoneColourCode());
		}

		return colorVsRefCode;
	}

	/**
	 * Scan a buffered image and return all distinct colours used in it. The
	 * collection <em>will</em> include black, if used.
	 * 
	 * @param mapImage
	 *            Image to scan
	 * @return A collection of colours in the image; empty for a null image.
	 */
	public static Collection<java.awt.Color> getImageColours(BufferedImage mapImage) {
		if (mapImage == null) {
			return new ArrayList<Color>();
		}
		int imagePixels[] = new int[mapImage.getWidth() * mapImage.getHeight()];
		PixelGrabber pg = new PixelGrabber(mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight(), imagePixels, 0, mapImage.getWidth());
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		HashMap<Integer, Color> colourMap = new HashMap<Integer, Color>();
		for (int p = 0; p < mapImage.getWidth() * mapImage.getHeight(); p++) {
			Integer colourInt = new Integer(imagePixels[p]);
			Color colour = new Color(colourInt.intValue());
			colourMap.put(colourInt, colour);
		}
		return colourMap.values();
	}

	/**
	 * Extract the colours from the binary data of an image
	 * 
	 * @param img
	 *            Extract colours from this image
	 * @param colours
	 *            Collection of colours
	 * @return Action errors, or null if successful
	 */
	public static ActionErrors getImageColours(ReportImageItemBean img, ArrayList<Color> colours) {
		try {
			byte[] imgdata = img.getBinaryData();
			if (imgdata != null) {
				BufferedImage mapLayer = MIImageProcess.ByteArrayToImage(imgdata);
				colours.addAll(MIImageProcess.getImageColours(mapLayer));
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		}
	}

	/**
	 * Load the available drill-down images of an organisation, keyed by map
	 * reference code and image ID.
	 * 
	 * @param ipOrg
	 *            Organisation to load the images for
	 * @param drillItems
	 *            Map to populate
	 * @return Action errors, if the operation failed, or null if successful
	 */
	public static ActionErrors loadAvailableDrill(DBAction action, Integer ipOrg, TreeMap<String, ReportImageItemBean> drillItems, String mapRefTypeCode) {
		DBAction localAction = null;
		boolean useCallersTransaction = action != null;

		LOG.debug("Entering loadAvailableDrill()");
		try {
			if (!useCallersTransaction) {
				localAction = new DBAction();
			}

			ArrayList<ReportImageItemBean> possibleImages = new ArrayList<ReportImageItemBean>();

			drillItems.clear();

			ActionErrors errors = loadImages(action != null ? action : localAction, ipOrg, null, mapRefTypeCode, possibleImages);
			if (errors != null) {
				return errors;
			}

			// Put everything in a map, ordered by map reference code
			Iterator<ReportImageItemBean> possIter = possibleImages.iterator();
			while (possIter.hasNext()) {
				ReportImageItemBean possibleImage = possIter.next();
				drillItems.put(possibleImage.getMapRefCode() + "|" + possibleImage.getImageId(), possibleImage);
			}

		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!useCallersTransaction && localAction != null) {
					localAction.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e, e);
			}
		}
		LOG.debug("loadAvailableDrill() completed successfully");
		return null;
	}

	/**
	 * Convert the hierarchy of WMS layers into an easy to traverse hierarchy
	 * of HTML tables. Each invocation of this method renders the current
	 * layer in the hierarchy, and the children. We use HTML tables to give the
	 * structure 2-dimensional depth and to enable hiding.
	 * 
	 * @param layer
	 *            Layer to render
	 * @param siblingPosition
	 *            Layer number (or sibling index) to prepare for
	 * @param siblingCount
	 *            How many siblings does this object have?
	 * @param row
	 *            Parents row marking (parent-position-position...)
	 * @param parentList
	 *            Pipe-delimited list of the parent layer identifiers
	 * @param mif
	 *            Form holding the selected layers
	 * @return The rendered HTML tables that represent the current state of the
	 *         layer tree.
	 */
	public static String generateWMSLayerTreeHTML(WMSLayer layer, int siblingPosition, int siblingCount, String row, String parentList, MIForm mif) {
		StringBuffer html = new StringBuffer();

		String ll = layer.getIdentifier();
		String parentListNew = parentList + ll;

		html.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" ");
		html.append(" id=\"");
		html.append(row);
		html.append("\"");
		if (layer.getThisDepth() > 1) {
			html.append(" class=\"child\"");
		}
		html.append(">\n");
		html.append("  <tr>\n");

		// Left cell with the connecting dotted lines
		html.append("    <td style=\"width: 18px; vertical-align:top");
		html.append("\">");
		html.append("<div style=\"height: 100%; background: url(images/dotsvertical.png) repeat-y top center\"> ");
		html.append(" <img src=\"images/spacer.gif\" height=\"10px\" width=\"3\"");
		html.append("</div>");
		html.append("<div ");
		if (siblingPosition < siblingCount) {
			html.append(" style=\" background: url(images/dotsvertical.png) repeat-y top center");
		}
		html.append("\" align=\"right\">");
		html.append("<img src=\"images/dotshorizontal.png\" width=\"50%\">");
		html.append("</div>");
		if (siblingPosition < siblingCount) {
			html.append("<div style=\" background: url(images/dotsvertical.png) repeat-y top center\"> ");
			html.append(" <img src=\"images/spacer.gif\" height=\"10px\" width=\"3\"");
			html.append("</div>");
		}
		html.append("</td>");
		html.append("    <td>");

		// In a second and third table cell, stick an expand/collapse image, and
		// the layer's name (if the name isn't null).
		html.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"");
		html.append("><tr><td>");
		if (layer.getChildLayers().size() > 0) {
			html.append("<a href=\"javascript:showChildLayers('");
			html.append(row);
			html.append("');\"><img src=\"images/expand.gif\" border=\"0\" openStatus=\"closed\" id=\"expand");
			html.append(row);
			html.append("\"></a>&nbsp;");
		}
		html.append("</td><td valign=\"bottom\">");
		if (layer.getName() != null) {
			html.append("<img src=\"images/icon_maplayer.gif\"/><input type=\"checkbox\" name=\"wmsLayerSel\" value=\"");
			html.append(escapeHtml(layer.getIdentifier()));
			html.append("\" onclick=\"layerSel()\" ");
			Boolean selected = false;
			if (mif.getWmsLayerSel() != null) {
				String[] selectedLayers = mif.getWmsLayerSel();
				for (String sel : selectedLayers) {
					if (sel.equals(layer.getName())) {
						selected = true;
						break;
					}
				}
			}
			if (selected) {
				html.append(" checked ");
			}

			html.append("id=\"layer");
			html.append(escapeHtml(layer.getIdentifier()));
			html.append("\" ");
			html.append("hierval=\"");
			html.append(escapeHtml(parentListNew));
			html.append("\"");
			html.append("\">");
		} else {
			html.append("<img src=\"images/icon_folder.gif\" openStatus=\"closed\" id=\"folder");
			html.append(row);
			html.append("\"/>");
		}
		html.append("&nbsp;</td><td class=\"i4bodytext\">");
		html.append(escapeHtml(layer.getTitle()));
		html.append("</td></tr></table>");

		html.append("    </td>");
		// End three parts of the row
		html.append("  </tr>\n");

		if (layer.getChildLayers().size() > 0) {
			html.append("  <tr>\n");
			html.append("    <td style=\"width: 18px;");
			if (siblingPosition < siblingCount) {
				html.append(" background: url(images/dotsvertical.png) repeat-y top center;");
			}
			html.append("\">");
			html.append("    </td>\n");

			// Get all the children for this owner.
			html.append("    <td>\n");
			int childSiblingPosition = 1;
			for (WMSLayer childLayer : layer.getChildLayers()) {
				// recursive call to the method (if needed):
				html.append(MIImageProcess.generateWMSLayerTreeHTML(childLayer, childSiblingPosition, layer.getChildLayers().size(), row + "-" + childSiblingPosition, parentListNew + "|", mif));
				++childSiblingPosition;
			} // for each child layer
			html.append("    </td>\n");
			html.append("  </tr>");
		} // if a layer has children
		html.append("</table>\n"); // end first table (depth/level row)

		return html.toString();
	}

	/** Escape a value for use in HTML text and attribute values */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public static ArrayList<HashSet<Cell>> findRegion(Image binaryMap, String targetHexColour) {
		TreeSet<String> colours = new TreeSet<String>();
		colours.add(targetHexColour);

		HashMap<String, ArrayList<HashSet<Cell>>> regions = findRegions(binaryMap, colours);
		return regions.get(targetHexColour);
	} // findRegion

	/**
	 * Scan an image looking for contiguous regions of identical colour. Only
	 * pixels that are not black and whose upper and left neighbours are not
	 * black either are considered.
	 * 
	 * @param binaryImg
	 *            Image object to scan
	 * @param colours
	 *            Hex colour browser values (#RRGGBB) for colours that should be
	 *            searched on. Other colours will not be returned in the result
	 * @return Each region found for a particular colour. For each item in the
	 *         return map, it's <tt>key</tt> will be the colour code, and a
	 *         collection of collections containing coordinates for each pixel in
	 *         that region.
	 */
	public static HashMap<String, ArrayList<HashSet<Cell>>> findRegions(Image binaryImg, TreeSet<String> colours) {
		// For each pixel in the image, what region are we currently in?
		HashMap<Cell, HashSet<Cell>> objective = new HashMap<Cell, HashSet<Cell>>();

		// Return the collection of regions separated out by colour
		HashMap<String, ArrayList<HashSet<Cell>>> returnValue = new HashMap<String, ArrayList<HashSet<Cell>>>();

		int w = binaryImg.getWidth(null);
		int h = binaryImg.getHeight(null);
		int pixels[] = new int[w * h];
		String colour;

		PixelGrabber pg = new PixelGrabber(binaryImg, 0, 0, w, h, pixels, 0, w);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {

				// Skip black pixels, and pixels with a black pixel above or to
				// the left:
				if (pixels[y * w + x] == 0 || (y != 0 && pixels[(y - 1) * w + x] == 0) || (x != 0 && pixels[y * w + (x - 1)] == 0)) {
					continue;
				}

				// Is the pixel above the same colour (and region)? If so then
				// join that region. Is the pixel to the left the same colour
				// (and region)? If so then join that region. If neither exists,
				// start a new region.
				colour = "#" + Integer.toHexString(pixels[y * w + x]).substring(2).toUpperCase();
				if (!colours.contains(colour)) {
					continue;
				}

				HashSet<Cell> pixelRegionAbove = null;
				if (y != 0 && ("#" + Integer.toHexString(pixels[((y - 1) * w + x)]).substring(2).toUpperCase()).equals(colour)) {
					pixelRegionAbove = objective.get(new Cell(x, y - 1));
				}

				HashSet<Cell> pixelRegionLeft = null;
				if (x != 0 && ("#" + Integer.toHexString(pixels[(y * w + (x - 1))]).substring(2).toUpperCase()).equals(colour)) {
					pixelRegionLeft = objective.get(new Cell(x - 1, y));
				}

				// No pixel to the left or above, separate/new region is needed
				if (pixelRegionAbove == null && pixelRegionLeft == null) {
					if (returnValue.get(colour) == null) {
						returnValue.put(colour, new ArrayList<HashSet<Cell>>());
					}
					HashSet<Cell> pixelRegion = new HashSet<Cell>();
					pixelRegion.add(new Cell(x, y));
					returnValue.get(colour).add(pixelRegion);
					objective.put(new Cell(x, y), pixelRegion);
				} // Join to pixel to the left:
				else if (pixelRegionAbove == null && pixelRegionLeft != null) {
					HashSet<Cell> pixelRegion = pixelRegionLeft;
					pixelRegion.add(new Cell(x, y));
					objective.put(new Cell(x, y), pixelRegion);
				} // Join to region above
				else if (pixelRegionAbove != null && pixelRegionLeft == null) {
					HashSet<Cell> pixelRegion = pixelRegionAbove;
					pixelRegion.add(new Cell(x, y));
					objective.put(new Cell(x, y), pixelRegion);
				} // Merge regions, if in fact they are actually separate
					// regions:
				else if (pixelRegionAbove != null && pixelRegionLeft != null) {
					if (!pixelRegionAbove.equals(pixelRegionLeft)) {
						for (Cell oldLoc : pixelRegionLeft) {
							objective.put(oldLoc, pixelRegionAbove);
							pixelRegionAbove.add(oldLoc);
						}
						returnValue.get(colour).remove(pixelRegionLeft);
					} // else regions are already merged
					  // Add the current pixel location into the region
					pixelRegionAbove.add(new Cell(x, y));
					objective.put(new Cell(x, y), pixelRegionAbove);
				}
			} // for each pixel in a row
		} // for each row
		return returnValue;
	}

	/**
	 * Create a polygon through the given path points.
	 * 
	 * @param waypoints
	 * @return
	 */
	public static Polygon createPathPoly(ArrayList<Cell> waypoints) {
		return createPathPoly(waypoints, 0, 0);
	}

	public static Polygon createPathPoly(ArrayList<Cell> waypoints, int halfWidth, int halfHeight) {
		Polygon path = new Polygon();
		Iterator<Cell> waypointIter = waypoints.iterator();
		Cell waypoint = null;
		while (waypointIter.hasNext()) {
			waypoint = waypointIter.next();
			path.addPoint(waypoint.getX() + halfWidth, waypoint.getY() + halfHeight);
		} // while we have more polygon points to add
		return path;
	}

	/**
	 * Walk the edge dictionary from an arbitrary start point and collect the
	 * corner points of the path. Visited edges are removed from the
	 * dictionary.
	 * 
	 * @return The corner points of the path, including start and end
	 */
	public static ArrayList<Cell> createPath(HashMap<Cell, ArrayList<Cell>> binaryEdges) {
		Cell preEdge = (Cell) binaryEdges.keySet().toArray()[0];
		Cell edge = preEdge;

		// The verticies that make up the path around the binary edge:
		Cell lastPathCornerPoint = edge;
		ArrayList<Cell> pathPointsBetweenVerticies = new ArrayList<Cell>();
		pathPointsBetweenVerticies.add(edge);

		Cell edgeNext = null;
		while (binaryEdges.get(edge) != null && binaryEdges.get(edge).size() != 0) {
			// Just grab the next adjacent point of the current one
			edgeNext = binaryEdges.get(edge).get(0);

			// If the next point and the last corner aren't on the same X or Y
			// axis, then the previous point is a corner:
			if (edgeNext.getX() != lastPathCornerPoint.getX() && edgeNext.getY() != lastPathCornerPoint.getY()) {
				pathPointsBetweenVerticies.add(preEdge);
				lastPathCornerPoint = preEdge;
			}

			preEdge = edgeNext;

			// Remove this edge and the reverse edge.
			binaryEdges.get(edge).remove(edgeNext);
			binaryEdges.get(edgeNext).remove(edge);

			edge = edgeNext;
		} // while we have more edges to go around
		pathPointsBetweenVerticies.add(edge);
		return pathPointsBetweenVerticies;
	} // createPath()

	/**
	 * Create an outline around a set of pixels in the form of an adjacency
	 * list. For each side of a pixel that has no neighbouring pixel of the
	 * set, a bidirectional edge between the two corner points of that side is
	 * recorded.
	 * 
	 * Points to be connected can be out of order in the HashSet.
	 * 
	 * @param pixels
	 *            Pixel coordinates of a region
	 * @return Edges for an outline of those pixels
	 */
	public static HashMap<Cell, ArrayList<Cell>> createEdgeDictionary(HashSet<Cell> pixels) {

		// Record each pixel's edges in the form of an adjacency list
		HashMap<Cell, ArrayList<Cell>> edges = new HashMap<Cell, ArrayList<Cell>>();
		Cell obstacle, edgeLeft, edgeDown, exposedX, edgeRight, edgeUp, exposedY;

		Iterator<Cell> points = pixels.iterator();
		while (points.hasNext()) {

			obstacle = points.next();

			// No neighbour on the left: left side edge
			if (!pixels.contains(new Cell(obstacle.getX() - 1, obstacle.getY()))) {
				edgeLeft = new Cell(obstacle.getX(), obstacle.getY() + 1);

				// Record this edge once:
				if (edges.get(obstacle) == null) {
					edges.put(obstacle, new ArrayList<Cell>());
				}
				edges.get(obstacle).add(edgeLeft);
				if (edges.get(edgeLeft) == null) {
					edges.put(edgeLeft, new ArrayList<Cell>());
				}
				edges.get(edgeLeft).add(obstacle); // Bidirectional edge
			}

			// No neighbour above: top side edge
			if (!pixels.contains(new Cell(obstacle.getX(), obstacle.getY() - 1))) {
				edgeDown = new Cell(obstacle.getX() + 1, obstacle.getY());

				if (edges.get(obstacle) == null) {
					edges.put(obstacle, new ArrayList<Cell>());
				}
				edges.get(obstacle).add(edgeDown);
				if (edges.get(edgeDown) == null) {
					edges.put(edgeDown, new ArrayList<Cell>());
				}
				edges.get(edgeDown).add(obstacle); // Bidirectional edge
			}

			// No neighbour on the right: right side edge
			if (!pixels.contains(new Cell(obstacle.getX() + 1, obstacle.getY()))) {
				edgeRight = new Cell(obstacle.getX() + 1, obstacle.getY());
				exposedY = new Cell(edgeRight.getX(), edgeRight.getY() + 1);
				if (edges.get(edgeRight) == null) {
					edges.put(edgeRight, new ArrayList<Cell>());
				}
				edges.get(edgeRight).add(exposedY);
				if (edges.get(exposedY) == null) {
					edges.put(exposedY, new ArrayList<Cell>());
				}
				edges.get(exposedY).add(edgeRight); // Bidirectional edge
			}

			// No neighbour below: bottom side edge
			if (!pixels.contains(new Cell(obstacle.getX(), obstacle.getY() + 1))) {
				edgeUp = new Cell(obstacle.getX(), obstacle.getY() + 1);
				exposedX = new Cell(edgeUp.getX() + 1, edgeUp.getY());
				if (edges.get(edgeUp) == null) {
					edges.put(edgeUp, new ArrayList<Cell>());
				}
				edges.get(edgeUp).add(exposedX);
				if (edges.get(exposedX) == null) {
					edges.put(exposedX, new ArrayList<Cell>());
				}
				edges.get(exposedX).add(edgeUp); // Bidirectional edge
			}
		} // while we have more points to plot

		return edges;
	} // createEdgeDictionary()

	// ==========================================================================

	/**
	 * Grid cell coordinate derived from a base image. These values can be used
	 * to extract images and pixel grids from an enclosing image
	 */
	public static class Cell {

		private int cellX, cellY;

		private Cell(int x, int y) {
			cellX = x;
			cellY = y;
		}

		public int getX() {
			return cellX;
		}

		public int getY() {
			return cellY;
		}

		@Override
		public String toString() {
			return "(" + cellX + ", " + cellY + ")";
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cell)) {
				return false;
			}
			return this.cellX == ((Cell) o).cellX && this.cellY == ((Cell) o).cellY;
		}

		@Override
		public int hashCode() {
			return cellX + (cellY * 11);
		}
	}

	/**
	 * <p>
	 * Load an thumbnail that was previously rendered for a subchart. This method will return null if an image can't be found
	 * for the requested subchart ID.
	 * </p>
	 * 
	 * @param subchartId
	 *            Thumbnails represent non-user-owned objectives, so no security checks are performed
	 * @return The thumbnail image with its binary data
	 * @see #generateSubchartThumbail(byte[], String, int, int, Integer, int) which stores thumbnails associated with subcharts.
	 */
	public static ReportImageItemBean loadSubchartThumbnail(DBAction action, Integer subchartId) throws ActionErrorsException {
		boolean UseCallerTransaction = action != null;

		if (!UseCallerTransaction) {
			action = new DBAction();
		}

		LOG.debug("Entering loadSubchartThumbnail()");
		try {
			ReportImageItemBean stThumbnail = new ReportImageItemManager().selectSubchartThumbnail(action, subchartId, null, null);
			if (stThumbnail != null) {
				ActionErrors errors = loadImageData(action, stThumbnail);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
			return stThumbnail;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
		} finally {
			try {
				if (!UseCallerTransaction) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * Load a thumbnail for a report
	 * 
	 * @param reportId
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 * @throws ActionErrorsException
	 */
	public static ReportImageItemBean loadReportThumbnail(Integer reportId, int maxWidth, int maxHeight) throws ActionErrorsException {
		DBAction action = null;

		LOG.debug("Entering loadReportThumbnail()");
		try {
			action = new DBAction();
			ReportImageItemBean stThumbnail = new ReportImageItemManager().selectReportThumbnail(action, reportId, maxWidth, maxHeight);
			if (stThumbnail != null) {
				ActionErrors errors = loadImageData(action, stThumbnail);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
			return stThumbnail;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * Delete the thumbnails for a report
	 * 
	 * @param reportId
	 * @return Action errors, or null if successful
	 */
	public static ActionErrors deleteReportThumbnail(Integer reportId) {
		DBAction action = null;
		LOG.debug("Entering deleteReportThumbnail()");
		try {
			action = new DBAction();
			ReportImageItemManager iPs = new ReportImageItemManager();
			ReportImageDataManager iData = new ReportImageDataManager();

			ReportImageItemBean iIter = iPs.selectReportThumbnail(action, reportId, null, null);
			while (null != iIter) {
				iPs.deleteReportImageItem(action, iIter.getImageId());
				iData.deleteReportImageData(action, iIter.getImageId());
				iIter = iPs.selectReportThumbnail(action, reportId, null, null);
			}
			action.commit();
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (null != action) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
		LOG.debug("deleteReportThumbnail() completed successfully");
		return null;
	}
	
	/**
	 * <p>
	 * Based on a (potentially large) image, create a low-resolution thumnail that can be fetched efficiently and displayed on the web.
	 * Any existing thumbnail of the subchart with the same size is replaced.
	 * </p>
	 * <p>
	 * The thumbnail is stored as JPEG when the mime type is a JPEG type, otherwise as PNG.
	 * </p>
	 * 
	 * @param rawimage
	 *            Input image, readable by {@link javax.imageio.ImageIO}
	 * @param mimeType
	 *            Mime type of the image
	 * @param width
	 *            Display width (in pixels)
	 * @param height
	 *            Display height (in pixels)
	 * @param ipOrg
	 *            What organisation should the thumbnail be associated with?
	 * @param subchartId
	 *            Which subchart does this thumbnail correspond to?
	 * @return The persisted thumbnail image, scaled and cropped to the width and height specified
	 * @throws ActionErrorsException
	 */
	public static ReportImageItemBean generateSubchartThumbail(byte[] rawimage, String mimeType, int width, int height, Integer ipOrg, int subchartId)
			throws ActionErrorsException {

		DBAction action = null;
		LOG.debug("Entering generateSubchartThumbnail()");

		try {

			// Generate (in memory) the sub-chart thumbnnail
			BufferedImage awtimage = scaleAndCropToFit(rawimage, width, height);

			// Some browsers do give importance to file extensions and mime types,
			// but some don't. Set the file extension and mime type to match the
			// image format that we write:
			if (mimeType == null) {
				mimeType = "";
			}
			String mime = mimeType.trim().toLowerCase();
			if (mime.startsWith("image/")) {
				mime = mime.substring(6);
			}
			if (mime.equals("jpg") || mime.equals("pjpeg")) {
				mime = "jpeg";
			}
			if (!mime.equals("jpeg")) {
				mime = "png";
			}
			// Write the image byte stream

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ImageIO.write(awtimage, mime, byteOut);

			if (byteOut.size() == 0) {
				LOG.warn("Image scaling failed");
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			}

			String fullMimeType = "image/" + mime;

			// Load an existing thumnail for this sub-chart falling into this width/height range
			action = new DBAction();
			ReportImageItemManager iPs = new ReportImageItemManager();
			ReportImageDataManager iDData = new ReportImageDataManager();

			ReportImageItemBean Thumbnail = iPs.selectSubchartThumbnail(action, subchartId, width, height);
			if (Thumbnail != null) { // Regenerate the thumbnail
				iPs.deleteReportImageItem(action, Thumbnail.getImageId());
				iDData.deleteReportImageData(action, Thumbnail.getImageId());
			}
			Thumbnail = new ReportImageItemBean();

			Thumbnail.setImageId(SeqManager.getNextObjectiveId(action));

			Thumbnail.setImageName("Subchart Thumbnail");
			Thumbnail.setImageDescription("Subchart Thumbnail - " + subchartId);
			if (Thumbnail.getImageDescription().length() > 256) {
				Thumbnail.setImageDescription(Thumbnail.getImageDescription().substring(0, 256));
			}
			Thumbnail.setImageWidth(width);
			Thumbnail.setImageHeight(height);
			Thumbnail.setIpOrg(ipOrg);

			Thumbnail.setImageTypeCode("SUBCHARTTHUMBNAIL");
			Thumbnail.setUploadDate(new Timestamp(System.currentTimeMillis()));
			Thumbnail.setImageStatusCode("ACTIVE");
			Thumbnail.setImageMimeType(fullMimeType);
			if ("jpeg".equals(mime)) {
				mime = "jpg";
			}
			Thumbnail.setFilename("thumbnail." + mime);
			Thumbnail.setFilenameExtension(mime);
			Thumbnail.setFileSize(byteOut.size());
			Thumbnail.setThumbnailId(subchartId);
			Thumbnail.setBinaryData(byteOut.toByteArray());

			saveItemAndData(action, Thumbnail);

			action.commit();

			return Thumbnail;

		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"), e);
		} finally {
			try {
				if (null != action) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * Insert an image item and then its encoded image data chunks
	 * 
	 * @throws Exception
	 */
	public static void saveItemAndData(DBAction action, ReportImageItemBean Thumbnail) throws Exception {

		ReportImageItemManager iPs = new ReportImageItemManager();
		ReportImageDataManager iDData = new ReportImageDataManager();

		iPs.insertReportImageItem(action, Thumbnail);
		for (ReportImageDataBean imageDataBean : encodeImageData(Thumbnail)) {
			iDData.insertReportImageData(action, imageDataBean);
		}
	}

	/**
	 * <p>
	 * Based on a (potentially large) image, create a low-resolution thumnail that can be fetched efficiently and displayed on the web.
	 * Any existing thumbnail of the report with the same size is replaced.
	 * </p>
	 * <p>
	 * The thumbnail is stored as JPEG when the mime type is a JPEG type, otherwise as PNG.
	 * </p>
	 * 
	 * @param bean
	 *            Report the thumbnail belongs to
	 * @param rawimage
	 *            Input image, readable by {@link javax.imageio.ImageIO}
	 * @param mimeType
	 *            Mime type of the image
	 * @param width
	 *            Display width (in pixels)
	 * @param height
	 *            Display height (in pixels)
	 * @return The persisted thumbnail image, scaled and cropped to the width and height specified
	 * @throws ActionErrorsException
	 */
	public static ReportImageItemBean generateReportThumbnail(ReportHeaderBean bean, byte[] rawimage, String mimeType, int width, int height) throws ActionErrorsException {

		DBAction action = null;
		LOG.debug("Entering generateReportThumbnail()");

		try {

			// Generate (in memory) the report thumbnnail
			BufferedImage awtimage = scaleAndCropToFit(rawimage, width, height);

			// Some browsers do give importance to file extensions and mime types,
			// but some don't. Set the file extension and mime type to match the
			// image format that we write:
			if (mimeType == null) {
				mimeType = "";
			}
			String mime = mimeType.trim().toLowerCase();
			if (mime.startsWith("image/")) {
				mime = mime.substring(6);
			}
			if (mime.equals("jpg") || mime.equals("pjpeg")) {
				mime = "jpeg";
			}
			if (!mime.equals("jpeg")) {
				mime = "png";
			}
			// Write the image byte stream

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ImageIO.write(awtimage, mime, byteOut);

			if (byteOut.size() == 0) {
				LOG.warn("Image scaling failed");
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			}

			String fullMimeType = "image/" + mime;

			// Load an existing thumnail for this report falling into this width/height range
			action = new DBAction();
			ReportImageItemManager iPs = new ReportImageItemManager();
			ReportImageDataManager iDData = new ReportImageDataManager();

			ReportImageItemBean Thumbnail = iPs.selectReportThumbnail(action, bean.getReportId(), width, height);
			if (Thumbnail != null) { // Regenerate the thumbnail
				iPs.deleteReportImageItem(action, Thumbnail.getImageId());
				iDData.deleteReportImageData(action, Thumbnail.getImageId());
			}
			Thumbnail = new ReportImageItemBean();

			Thumbnail.setImageId(SeqManager.getNextObjectiveId(action));

			Thumbnail.setImageName("Report Thumbnail");
			Thumbnail.setImageDescription("Report Thumbnail - " + bean.getReportName());
			if (Thumbnail.getImageDescription().length() > 256) {
				Thumbnail.setImageDescription(Thumbnail.getImageDescription().substring(0, 256));
			}
			Thumbnail.setImageWidth(width);
			Thumbnail.setImageHeight(height);
			Thumbnail.setIpOrg(bean.getIpOrg());

			Thumbnail.setImageTypeCode("RPTTHUMBNAIL");
			Thumbnail.setUploadDate(new Timestamp(System.currentTimeMillis()));
			Thumbnail.setImageStatusCode("ACTIVE");
			Thumbnail.setImageMimeType(fullMimeType);
			if ("jpeg".equals(mime) ) {
				mime = "jpg";
			}
			Thumbnail.setFilename("thumbnail." + mime );
			Thumbnail.setFilenameExtension(mime);
			Thumbnail.setFileSize(byteOut.size());
			Thumbnail.setThumbnailId(bean.getReportId());
			Thumbnail.setBinaryData(byteOut.toByteArray());

			saveItemAndData(action, Thumbnail);

			action.commit();

			return Thumbnail;

		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"), e);
		} finally {
			try {
				if (null != action) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
	}

	private static BufferedImage scaleAndCropToFit(byte[] rawimage, int width, int height) throws IOException {

		// Read the image
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(rawimage));

		// Scale the image to cover the thumbnail
		double origAspectRatio = (double)img.getWidth() / img.getHeight();
		double screenAspectRatio = (double)width / height;

		int pxWidth,pxHeight;
		if(origAspectRatio>screenAspectRatio) {
			pxHeight=height;
			pxWidth = (int) Math.round(pxHeight * origAspectRatio);
		} else {
			pxWidth = width;
			pxHeight = (int) Math.round(pxWidth / origAspectRatio);
		}

		Image scaledImage = img.getScaledInstance(pxWidth,pxHeight, Image.SCALE_SMOOTH);

		int thumbImgType = img.getType();
		if (thumbImgType == BufferedImage.TYPE_CUSTOM) {
			thumbImgType = BufferedImage.TYPE_4BYTE_ABGR;
		}

		BufferedImage scaledBi = new BufferedImage(pxWidth,pxHeight, thumbImgType);
		Graphics2D g = scaledBi.createGraphics();
		g.drawImage(scaledImage, 0, 0, pxWidth, pxHeight, null);
		g.dispose();

		// Now crop to fit within thumbnail size
		return scaledBi.getSubimage(0, 0, width, height);

	}

	public static ReportImageItemBean loadDashThumbnail(Integer dashboardId, int maxWidth, int maxHeight) throws ActionErrorsException {
		DBAction action = null;

		LOG.debug("Entering loadDashThumbnail()");
		try {
			action = new DBAction();
			ReportImageItemBean stThumbnail = new ReportImageItemManager().selectDashThumbnail(action, dashboardId, maxWidth, maxHeight);
			if (stThumbnail != null) {
				ActionErrors errors = loadImageData(action, stThumbnail);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
			return stThumbnail;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
	}

	public static ActionErrors deleteDashThumbnails(Integer dashboardId) {
		DBAction action = null;
		LOG.debug("Entering deleteDashThumbnails()");
		try {
			action = new DBAction();
			ReportImageItemManager iPs = new ReportImageItemManager();
			ReportImageDataManager iDData = new ReportImageDataManager();

			Collection<ReportImageItemBean> iIter = iPs.selectDashThumbnails(action, dashboardId);
			for (ReportImageItemBean objective : iIter) {
				iPs.deleteReportImageItem(action, objective.getImageId());
				iDData.deleteReportImageData(action, objective.getImageId());
			}
			action.commit();
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (null != action) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
		LOG.debug("deleteDashThumbnails() completed successfully");
		return null;
	}

	public static ReportImageItemBean generateDashThumbnail(DashboardTabForm lForm, int width, int height, Integer ipOrg) throws ActionErrorsException {
		DBAction action = null;

		LOG.debug("Entering generateDashThumbnail()");
		try {

			// Get sample charts

			action = new DBAction();
			ReportImageItemManager iPs = new ReportImageItemManager();
			ReportImageDataManager iDData = new ReportImageDataManager();

			ArrayList<ReportWrapperBean> reportsOrdered = new ArrayList<ReportWrapperBean>();
			ReportWrapperBean repWb;
			for (ReportGroupEntityBean rgEntity : lForm.getEntityList()) {
				repWb = lForm.getReportForEntity(rgEntity);
				if (repWb == null) {
					continue;
				}
				if (repWb.getChartImageData(repWb.getDefaultChartId()) == null || repWb.getChartImageData(repWb.getDefaultChartId()).length == 0) {
					continue; // Not a chart
				}
				reportsOrdered.add(repWb);
				if (reportsOrdered.size() == 3) { // 3 charts enough
					break;
				}

			}

			if (reportsOrdered.size() == 0) { // Can't create a thumnail for this dashboard
				LOG.debug("Can't create a thumbnail for this dashboard - no charts available"); // Make sure the front-end knows we have no thumbail to display
				return null;
			}

			int halfHeight = 0;
			int mixedHeight = 0;
			BufferedImage mixedImage = null;
			BufferedImage tmpImage;
			BufferedImage tmpImage2;
			BufferedImage tmpImage3;
			Graphics2D g = null;
			String mime;
			int gap = 10;

			if (reportsOrdered.size() < 3) { // Use the first chart only
				repWb = reportsOrdered.get(0);
				mixedImage = scaleAndCropToFit(repWb.getChartImageData(repWb.getDefaultChartId()), width, height);
				mime = repWb.getChartImageMimeType(repWb.getDefaultChartId().intValue());
			} else {
				// Top chart spans the full width, the other two share the bottom row
				repWb = reportsOrdered.get(0);
				halfHeight = (height - gap) / 2;
				tmpImage = scaleAndCropToFit(repWb.getChartImageData(repWb.getDefaultChartId()), width, halfHeight);
				mime = repWb.getChartImageMimeType(repWb.getDefaultChartId().intValue());

				int leftWidth;
				int rightWidth;
				mixedHeight = height - halfHeight - gap;
				leftWidth = (width - gap) / 3; // Left is 33%
				rightWidth = width - leftWidth - gap;
				
				// Bottom left
				repWb = reportsOrdered.get(1);
				tmpImage2 = scaleAndCropToFit(repWb.getChartImageData(repWb.getDefaultChartId()), leftWidth, mixedHeight);
				
				// Bottom right
				repWb = reportsOrdered.get(2);
				tmpImage3 = scaleAndCropToFit(repWb.getChartImageData(repWb.getDefaultChartId()), rightWidth, mixedHeight);

				// Now build output thumbnail
				mixedImage = new BufferedImage(width, height, tmpImage.getType());
				g = mixedImage.createGraphics();

				// Background, avoid transparency when storing image in JPEG format as transparent are converted to
				// black
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, width, height);
				
				// Top
				g.drawImage(tmpImage, 0, 0, width, halfHeight, null);
				// Bottom-left
				g.drawImage(tmpImage2, 0, halfHeight + gap, leftWidth, mixedHeight, null);
				// Bottom-right
				g.drawImage(tmpImage3, leftWidth + gap, halfHeight + gap, rightWidth, mixedHeight, null);

				// Finished loading thumbnail
				g.dispose();

			}

			// Write the image byte stream
			if (mime == null) {
				mime = "";
			}
			mime = mime.trim().toLowerCase();
			if (mime.startsWith("image/")) {
				mime = mime.substring(6);
			}
			if (mime.equals("jpg") || mime.equals("pjpeg")) {
				mime = "jpeg";
			}
			if (!mime.equals("jpeg")) {
				mime = "png";
			}

			// Render thumbnail
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ImageIO.write(mixedImage, mime, byteOut);

			if (byteOut.size() == 0) {
				LOG.warn("Image scaling failed");
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			}

			String fullMimeType = "image/" + mime;

			ReportImageItemBean Thumbnail = iPs.selectDashThumbnail(action, lForm.getRgb().getGroupId(), width, height);
			if (Thumbnail != null) { // Regenerate the thumbnail
				iPs.deleteReportImageItem(action, Thumbnail.getImageId());
				iDData.deleteReportImageData(action, Thumbnail.getImageId());
			}
			Thumbnail = new ReportImageItemBean();

			Thumbnail.setImageId(SeqManager.getNextObjectiveId(action));

			Thumbnail.setImageName("Dashboard Thumbnail");
			Thumbnail.setImageDescription("Dashboard Thumbnail - " + lForm.getRgb().getShortDescription());
			if (Thumbnail.getImageDescription().length() > 256) {
				Thumbnail.setImageDescription(Thumbnail.getImageDescription().substring(0, 256));
			}
			Thumbnail.setImageWidth(width);
			Thumbnail.setImageHeight(height);
			Thumbnail.setIpOrg(ipOrg);

			Thumbnail.setImageTypeCode("DASHTHUMBNAIL");
			Thumbnail.setUploadDate(new Timestamp(System.currentTimeMillis()));
			Thumbnail.setImageStatusCode("ACTIVE");
			Thumbnail.setImageMimeType(fullMimeType);
			if ("jpeg".equals(mime) ) {
				mime = "jpg";
			}
			Thumbnail.setFilename("thumbnail." + mime);
			Thumbnail.setFilenameExtension(mime);
			Thumbnail.setFileSize(byteOut.size());
			Thumbnail.setThumbnailId(lForm.getRgb().getGroupId());
			Thumbnail.setBinaryData(byteOut.toByteArray());

			saveItemAndData(action, Thumbnail);

			action.commit();

			return Thumbnail;

		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"), e);
		} finally {
			try {
				if (null != action) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}

	}

	/**
	 * Scale the image so it covers the crop area (limited to the image size),
	 * then return a rectangle of the scaled image at the given offset.
	 * 
	 * @return A portion of the image as a buffered image object.
	 * @see #ByteArrayToImage(byte[])
	 */
	public static BufferedImage cropImage(BufferedImage image, int cropWidth, int cropHeight, int OffsetX, int OffsetY) {
		int oWidth = image.getWidth();
		int oHeight = image.getHeight();

		double origAspectRatio = oWidth / (double) oHeight;

		// Adjust the crop area to the actual size of the image
		if (cropWidth > image.getWidth()) {
			cropWidth = image.getWidth();
		}
		if (cropHeight > image.getHeight()) {
			cropHeight = image.getHeight();
		}

		double selectedAspectRatio = cropWidth / (double) cropHeight;

		int pxWidth = 0, pxHeight = 0;
		if (origAspectRatio > selectedAspectRatio) {
			// Scale the height, cropping will take the width of the image.
			pxHeight = cropHeight;
			pxWidth = (int) Math.round(pxHeight * origAspectRatio);

		} else {
			// Scale the width
			pxWidth = cropWidth;
			pxHeight = (int) Math.round(pxWidth / origAspectRatio);

		}

		Image scaledImage = image.getScaledInstance(pxWidth, pxHeight, Image.SCALE_SMOOTH);
		int thumbImgType = image.getType();
		if (thumbImgType == BufferedImage.TYPE_CUSTOM) {
			thumbImgType = BufferedImage.TYPE_INT_ARGB;
		}

		BufferedImage scaledBi = new BufferedImage(pxWidth + OffsetX, pxHeight + OffsetY, thumbImgType);
		Graphics2D g = scaledBi.createGraphics();
		g.drawImage(scaledImage, 0, 0, pxWidth, pxHeight, null);
		g.dispose();

		// A negative offset reduces the crop area and starts the crop at 0
		if (OffsetX < 0) {
			if (cropWidth > cropWidth + OffsetX) {
				cropWidth += OffsetX;
			}
			OffsetX = 0;
		}
		if (OffsetY < 0) {
			if (cropHeight > pxHeight + OffsetY) {
				cropHeight += OffsetY;
			}
			OffsetY = 0;
		}
		return scaledBi.getSubimage(OffsetX, OffsetY, cropWidth, cropHeight);

	} // cropImage

	/**
	 * Crop the binary data of an image to the given rectangle and store the
	 * result as PNG in the same bean, updating its size, mime type, dimensions
	 * and upload date.
	 * 
	 * @param image
	 * @param cropWidth
	 * @param cropHeight
	 * @param OffsetX
	 * @param OffsetY
	 * @throws Exception 
	 */

	public static void cropImage(ReportImageItemBean image, int cropWidth, int cropHeight, int OffsetX, int OffsetY) throws Exception {

		BufferedImage b;

		b = ByteArrayToImage(image.getBinaryData()).getSubimage(OffsetX, OffsetY, cropWidth, cropHeight);

		String imageType = "png";
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ImageIO.write(b, imageType, byteOut);

		image.setFileSize(byteOut.size());
		image.setImageMimeType("image/" + imageType);
		image.setImageHeight(b.getHeight()); // Convenience only
		image.setImageWidth(b.getWidth()); // Convenience only
		image.setUploadDate(new Timestamp(System.currentTimeMillis()));
		image.setBinaryData(byteOut.toByteArray());

	}

	public static ReportImageItemBean generateImage(byte[] binaryData) {
		try {

			BufferedImage tmpImg = ByteArrayToImage(binaryData);
			ReportImageItemBean Thumbnail = new ReportImageItemBean();
			Thumbnail.setFileSize(binaryData.length);

			// Convenience only
			Thumbnail.setImageHeight(tmpImg.getHeight());

			// Convenience only
			Thumbnail.setImageWidth(tmpImg.getWidth());
			Thumbnail.setBinaryData(binaryData);
			Thumbnail.setUploadDate(new Timestamp(System.currentTimeMillis()));
			ImageInfo info = new ImageInfo();
			info.setInput(new ByteArrayInputStream(binaryData));
			if (info.check()) {
				Thumbnail.setImageMimeType(info.getMimeType());
			}
			return Thumbnail;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			return null;
		}

	}

	// Load external image into a binary object
	public static BinaryObject loadImageFromURL(String imageUrl, String fileName) {

		LOG.debug("Entering loadImageFromURL()");
		try {

			LOG.debug("Loading image from: " + imageUrl);

			URL url = null;
			URLConnection conn = null;
			String mimeType = null;
			InputStream inS = null;
			float resize = 100; // Re-size image before returning a thumnail - 0 or 100 means no resize

			byte[] byteData = null;

			// Get the image data
			url = new URL(imageUrl);
			conn = url.openConnection();
			conn.connect();

			mimeType = conn.getContentType();

			if (resize <= 0 || resize == 100) {
				// Original image
				inS = conn.getInputStream();
				byteData = readAllBytes(inS);
				inS.close();
				inS = null;
			} else { // Load original image, resize and write thumbnail

				inS = conn.getInputStream();
				BufferedImage biOriginal = ImageIO.read(inS);
				inS.close();
				inS = null;

				// Resize the image
				int newWidth = (int) (biOriginal.getWidth() * resize / 100);
				int newHeight = (int) (biOriginal.getHeight() * resize / 100);
				Image imga = biOriginal.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
				// create an image buffer to draw to
				BufferedImage biNewScaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR);

				Graphics2D g = biNewScaled.createGraphics();
				g.drawImage(imga, 0, 0, newWidth, newHeight, null); // Draw scaled image
				g.dispose();

				// Write the image byte stream

				if (mimeType == null) {
					mimeType = "";
				}
				mimeType = mimeType.trim().toLowerCase();
				if (mimeType.startsWith("image/")) {
					mimeType = mimeType.substring(6);
				}
				if (mimeType.equals("jpg")) {
					mimeType = "jpeg";
				}
				if (mimeType.equals("")) {
					mimeType = "png";
				}

				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				ImageIO.write(biNewScaled, mimeType, byteOut);
				byteData = byteOut.toByteArray();
				mimeType = "image/" + mimeType;

			}

			BinaryObject bo = new BinaryObject(fileName, byteData, mimeType);

			return bo;

		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Extract all content from a stream and return as a byte array.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private static byte[] readAllBytes(InputStream is) throws IOException {
		final int bufferSize = 32500;
		byte[] resultData = new byte[bufferSize];
		int rSize = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while ((rSize = is.read(resultData)) >= 0) {
			baos.write(resultData, 0, rSize);
		}

		return baos.toByteArray();
	}
	
	
	/**
	 * Copies subchart thumbnail associated with one subchart to another. The source thumbnail
	 * can be of any size (stored in the base entity). 
	 * 
	 * @param source
	 *            Subchart ID to copy a thumnail from
	 * @param target
	 *            Subchart ID to copy a thumnail to
	 * @return The copied thumbnail, or null if the IDs are equal or there is no source thumbnail
	 * @throws {@link ActionErrorsException} Error encountered by copying thumbnail
	 */
	public static ReportImageItemBean copySubchartThumbnail(DBAction action, int source, int target) throws ActionErrorsException {
		boolean useCallersTransaction = action != null ? true : false;
		try {
		    if( source == target )
		        return null;
			if (!useCallersTransaction) {
				action = new DBAction();
			}
			ReportImageItemBean sourceImg = loadSubchartThumbnail(action, source);

			if (null == sourceImg) {
				return null;
			}

			ReportImageItemBean targetImg = sourceImg.duplicate();
			targetImg.setBinaryData(sourceImg.getBinaryData());
			targetImg.setThumbnailId(target);
			targetImg.setImageId(SeqManager.getNextObjectiveId(action));

			saveItemAndData(action, targetImg);

			if (!useCallersTransaction) {
				action.commit();
			}
			return targetImg;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"), e);
		} finally {
			DBAction.safeDisconnect(action, useCallersTransaction, LOG);
		}	
	}
	
	/**
	 * Saves a cropped image.
	 * Cropping information is supplied in JSON format as the value of the "imageDropTarget"
	 * hidden field.
	 * If the image is being uploaded for saving as a profile picture, then the picture will be saved instantly.
	 * Otherwise, the cropped image is kept in the form for later storage.
	 * 
	 * @throws ActionErrorsException
	 **/
	public static JSONObject saveCroppedImage(String imageDropTargetFieldValue, MIForm lForm, String imageTypeCode, String displayName, SessionBean ss, HttpServletRequest request) throws ActionErrorsException {
		ActionErrors errors;
		String metadataImageName=null, metadataImageDescription=null;
		ArrayList<String> metadataImageTagCodes = new ArrayList<String>();
		JSONObject jsonResponse = new JSONObject();
		int imageCropX = 0, imageCropY = 0, imageCropWidth=200, imageCropHeight=200;
		JSONObject dropTarget;
		
		// Obtain image cropping information from the imageDropTarget object in the JSP
		try {
			dropTarget = new JSONObject(imageDropTargetFieldValue);

			imageCropX = dropTarget.getInt("imageCropX");
			imageCropY = dropTarget.getInt("imageCropY");
			imageCropWidth = dropTarget.getInt("imageCropWidth");
			imageCropHeight = dropTarget.getInt("imageCropHeight");
			if (dropTarget.has("metadataImageName")) {
				metadataImageName = dropTarget.getString("metadataImageName");
				if (dropTarget.has("metadataImageDescription")) {
					metadataImageDescription = dropTarget.getString("metadataImageDescription");
				}
				if( dropTarget.has("metadataImageTagCodes")) {
					JSONArray metadataImageTagCodes_ = dropTarget.getJSONArray("metadataImageTagCodes");
					for (int t = 0; t < metadataImageTagCodes_.length(); t++) {
						metadataImageTagCodes.add( metadataImageTagCodes_.getJSONObject(t).getString("code") );
					}
				}
			}
		} catch( Exception e ) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(errors);
		}

		// The size of the drawing pane the user dragged on; the crop area is
		// scaled from it to the real image size.
		double displayedImgWidth = 400;
		double displayedImgHeight = 400;

		if( dropTarget.has("viewWidth") ) {
			displayedImgWidth=dropTarget.getDouble("viewWidth");
		}
		if( dropTarget.has("viewHeight") ) {
			displayedImgHeight=dropTarget.getDouble("viewHeight");
		}
	        
		// Use the standard web libraries to extract the type of image and binary data from the upload
		// form as an image objective
		ReportImageItemBean awtcropped = new ReportImageItemBean();
		awtcropped.setStorageCodec("BASE64");
		awtcropped.setImageTypeCode(imageTypeCode);
		
		if( !UtilString.isNullOrEmpty(metadataImageName) ) {
			awtcropped.setImageName(metadataImageName);
			awtcropped.setImageDescription(metadataImageDescription);
			awtcropped.setIpOrg(ss.getPersonSearchIpOrg());
			awtcropped.setImageStatusCode("ACTIVE");
		} else {
			if( displayName == null ) {
				awtcropped.setImageName(lForm.getUpload().getFileName());
			} else {
				awtcropped.setImageName(displayName);
			}
		}
		jsonResponse.put("imageName", awtcropped.getImageName());
		
		errors = MIImageProcess.ParseImage(lForm.getUpload(), awtcropped);
		if(errors!= null) {
			throw new ActionErrorsException(errors);
		}
		
		// This may mean we need to find and apply a resizing ratio:
		int txImageCropX;
		int txImageCropY;
		int txImageCropWidth;
		int txImageCropHeight;

		int trueHeight = awtcropped.getImageHeight();
		int trueWidth = awtcropped.getImageWidth();

		double resizeRatio = 1; // Not actually resizing yet
		if (trueWidth < displayedImgWidth) {
			resizeRatio = trueWidth / displayedImgWidth; // scale the drawing area up to fit image
		} else if (trueHeight < displayedImgHeight) {
			resizeRatio = trueWidth / displayedImgWidth; // scale the drawing area up to fit image
		} else if (trueWidth > displayedImgWidth) {
			resizeRatio = trueWidth / displayedImgWidth; // scale the image down to fit the drawing area
		} else if (trueWidth < displayedImgWidth) {
			resizeRatio = trueWidth / displayedImgWidth; // scale the drawing area up to fit image
		}

		// Apply the ratio to the crop area and offset:
		txImageCropX = (int) (imageCropX * resizeRatio);
		txImageCropY = (int) (imageCropY * resizeRatio);
		txImageCropWidth = (int) (imageCropWidth * resizeRatio);
		txImageCropHeight = (int) (imageCropHeight * resizeRatio);

		
		jsonResponse.put("result", "success");
		if ("PROFILE".equals(imageTypeCode) && lForm.getPb().getIpPerson() != null) {
			errors = MIUserProcess.uploadProfilePic(null, lForm.getPb().getIpPerson(), awtcropped, txImageCropX, txImageCropY, txImageCropWidth, txImageCropHeight );
			if(errors != null) {
				throw new ActionErrorsException(errors);
			}
			AvatarCache a = AvatarCache.getInstance();
			a.removeCachedImageForUser(lForm.getPb().getIpPerson());
				
			jsonResponse.put("tempImageStored", false);
			
			// Make sure the profile image can be reloaded in the web page
			SettingsLoadProcess.loadProfileImage(null, lForm.getPb().getIpPerson());
		} else if (txImageCropX >= 0 && txImageCropY >= 0 && txImageCropWidth >= 0 && txImageCropHeight >= 0) {
			// Sub-image the original image
			try {
				MIImageProcess.cropImage(awtcropped, txImageCropWidth, txImageCropHeight, txImageCropX, txImageCropY);
			} catch( Exception e ) { 
				e.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
				throw new ActionErrorsException(errors);
			}

			// Store the modified image in the form, but don't actually save it yet
			lForm.setTempImageItem(awtcropped);
			lForm.setTempUserAvatarThumbnailImage(awtcropped);
			jsonResponse.put("tempImageStored", true);
		}
		return jsonResponse;
	} // saveCroppedImage
	
	/**
	 * Copies the supplied image and then generates a cropped copy of the input image. The original input image
	 * is left untouched.
	 * <p>
	 * {@link #saveCroppedImageCopy(ReportImageItemBean, int, int, int, int, int, int)} could be used in conjunction
	 * with this method.</p>
	 * <p>Upon detecting a non-cropped copy, a null bean is returned.</p>
	 * 
	 * @param image
	 *            Image to copy and crop
	 * @param cropLeft
	 *            Left-offset
	 * @param cropTop
	 *            Top-offset
	 * @param cropWidth
	 *            Desired image width
	 * @param cropHeight
	 *            Desired image height
	 * @param viewWidth
	 *            User interface drawing pane width (normally less than actual
	 *            image size)
	 * @param viewHeight
	 *            User interface drawing pane height (normally less than actual
	 *            image size)
	 * @return A new image that matches the desired sub-image parameters specified
	 * @throws ActionErrorsException
	 *             Thrown when cropping fails
	 */
	public static ReportImageItemBean copyAndCropImage(ReportImageItemBean image, int cropLeft, int cropTop, int cropWidth, int cropHeight, int viewWidth, int viewHeight) throws ActionErrorsException {

		// Clone the image and mark it as new (change state 2):
		ReportImageItemBean clonedImage = image.duplicate();
		clonedImage.setEBChangeStat(EntityBean.EBC_INSERT);
		clonedImage.setBinaryData(image.getBinaryData());

		// Crop the image requested by the user
		int browserImageWidth = image.getImageWidth();
		int browserImageHeight = image.getImageHeight();

		// What are the dimensions of the image the user was actually working
		// with?
		int TxImageCropX;
		int TxImageCropY;
		int TxImageCropWidth;
		int TxImageCropHeight;

		int trueHeight = browserImageHeight;
		int trueWidth = browserImageWidth;

		double resizeRatio = 1; // Not actually resizing yet
		// Find what ratio the crop area needs (minimum)
		if (trueWidth < viewWidth) {
			resizeRatio = (double) trueWidth / (double) viewWidth; // scale the drawing area up to
															// fit image
		} else if (trueHeight < viewHeight) {
			resizeRatio = (double) trueWidth / (double) viewWidth; // scale the drawing area up to
															// fit image
		} else if (trueWidth > viewWidth) {
			resizeRatio = (double) trueWidth / (double) viewWidth; // scale the image down to
																// fit the drawing
																// area
		} else if (trueWidth < viewWidth) {
			resizeRatio = (double) trueWidth / (double) viewWidth; // scale the drawing area up
																// to fit image
		}
		
		// TODO - We need a better algorithm to calculate TxImageCropHeight. It should depend on the final image 
		// aspect ratio (depending if we resized to exact size, or width or height)

		TxImageCropX = (int) (cropLeft * resizeRatio);
		TxImageCropY = (int) (cropTop * resizeRatio);
		TxImageCropWidth = (int) (cropWidth * resizeRatio);
		TxImageCropHeight = (int) (cropHeight * resizeRatio);

		// Keep the crop area inside the image; no copy when nothing is cropped:
		if (TxImageCropX + TxImageCropWidth > browserImageWidth) {
			TxImageCropWidth = browserImageWidth - TxImageCropX;
		}
		if (TxImageCropY + TxImageCropHeight > browserImageHeight) {
			TxImageCropHeight = browserImageHeight - TxImageCropY;
		}
		if (TxImageCropX == 0 && TxImageCropY == 0 && TxImageCropWidth == browserImageWidth && TxImageCropHeight == browserImageHeight) {
			return null;
		}

		// Go ahead and crop if the cropping variables seem sensible:
		if (TxImageCropX >= 0 && TxImageCropY >= 0 && TxImageCropWidth >= 0 && TxImageCropHeight >= 0) {
			try {
				MIImageProcess.cropImage(clonedImage, TxImageCropWidth, TxImageCropHeight, TxImageCropX, TxImageCropY);
			} catch (Exception e) {
				LOG.error("Error cropping image: " + e, e);
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			}
		} // if crop variables seem valid

		// Clean the image up before we save it, it needs to be re-inserted as a
		// new image:
		clonedImage.setImageId(null);
		clonedImage.setImageUUID(null);

		String copySuffix = " " + UtilString.getResourceString("mi.text.image.copy.suffix");
		clonedImage.setImageName(clonedImage.getImageName() + copySuffix);

		// Remove the assocations that don't need to be carried over.
		clonedImage.setThumbnails(null);
		clonedImage.setParentImageId(null);
		clonedImage.setThumbnailTypeCode(null);
		clonedImage.setThumbnailId(null);

		return clonedImage;
	}
	
	/**
	 * Save a cropped copy of an input image. The input image remains untouched.
	 * <p>Upon detecting a non-cropped copy, the original image ID is returned.</p>
	 * 
	 * @param image
	 *            Image to copy and crop
	 * @param cropLeft
	 *            Left-offset
	 * @param cropTop
	 *            Top-offset
	 * @param cropWidth
	 *            Desired image width
	 * @param cropHeight
	 *            Desired image height
	 * @param viewWidth
	 *            User interface drawing pane width (normally less than actual
	 *            image size)
	 * @param viewHeight
	 *            User interface drawing pane height (normally less than actual
	 *            image size)
	 * @return ID of the new (cropped) image.
	 * @throws ActionErrorsException
	 *             Thrown when cropping or saving fails
	 */
	public static Integer saveCroppedImageCopy(ReportImageItemBean image, int cropLeft, int cropTop, int cropWidth, int cropHeight, int viewWidth, int viewHeight) throws ActionErrorsException {

		ReportImageItemBean clonedImage = copyAndCropImage(image, cropLeft, cropTop, cropWidth, cropHeight, viewWidth, viewHeight);
		
		if( clonedImage == null ) {
			return image.getImageId();
		}
		
		DBAction action = null;
		
		// Connect to the database and save the image:
		try {
			action = new DBAction();
			ReportImageItemManager iiPersist = new ReportImageItemManager();
			ReportImageDataManager idPersist = new ReportImageDataManager();

			clonedImage.setImageId(SeqManager.getNextObjectiveId(action));
			clonedImage.setImageUUID( UUID.randomUUID().toString() );

			List<ReportImageDataBean> chunks = encodeImageData(clonedImage);

			iiPersist.insertReportImageItem(action, clonedImage);

			for (ReportImageDataBean chunk : chunks) {
				idPersist.insertReportImageData(action, chunk);
			}
			action.commit();
		} catch( Exception e ) {
			LOG.error("Error saving cropped image: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				LOG.error("Error: " + e, e);
			}	
		}
		return clonedImage.getImageId();
	}
	
	/**
	 * Saves an image with its tags, records an upload event and reloads the
	 * image list.
	 * 
	 * @param lForm
	 *            The form contains actual image
	 * @param ss
	 * @param request
	 * @param image
	 * @param imageTags
	 * @return Action errors, or null if successful
	 */
	private static ActionErrors saveImageWithTags(MIForm lForm, SessionBean ss, HttpServletRequest request, ReportImageItemBean image, ArrayList<String> imageTags ) {

		ActionErrors errors = MIImageProcess.saveImage(null, image, true);
		if(errors != null) { return errors; }
		
		String[] tags=null;
		tags = imageTags.toArray(new String[0]);
		errors = ContentTagProcess.updateTags(null, lForm.getIpOrg(), "IMAGE", image.getImageId(), tags);
		if(errors != null) { return errors; }
		
		List<KeyValuePair> objy=new ArrayList<KeyValuePair>();
		objy.add(new KeyValuePair("imagename", image.getImageName()));
		objy.add(new KeyValuePair("type", image.getImageTypeCode()));
		objy.add(new KeyValuePair("width", image.getImageWidth()));
		objy.add(new KeyValuePair("height", image.getImageHeight()));
		objy.add(new KeyValuePair("mimetype", image.getImageMimeType()));
		EventManager.createEvent(null, "IMAGE", "IMAGEUPLOADED", objy, ss.getPrsnBean().getIpPerson(), image.getImageId(), ss.getOrgBean().getIpOrg(), ss.getRemoteHost(), image.getImageId() );
		
		// Reload new image list
		ArrayList<ReportImageItemBean> images = new ArrayList<ReportImageItemBean>();
		errors = MIImageProcess.loadImages(null, lForm.getIpPrimaryOrg(), lForm.getIpOrg(), lForm.getImageManagerPurpose(), null, images);
		if( errors != null ) {
			return errors;
		}
		return null;
		
	}

}
