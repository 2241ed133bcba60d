/*
 * readCapabilities parses the capabilities XML into a tree of WMSLayer objects through the
 * recursive readLayer, which shares one counter for the identifiers and copies inherited values
 * from each parent. The flatten methods index that tree by identifier or by name. loadImagePreview
 * and loadImageLayer both build a GetMap request in getMap, and every request goes through baseUrl
 * and then open.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportImageItemBean;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the layers a Web Map Service offers (GetCapabilities) and loads map images from it
 * (GetMap). Both WMS 1.1.x and 1.3.0 are understood. A bounding box is always held with x as
 * longitude and y as latitude; under 1.3.0 the EPSG:4326 system lists latitude first, so its
 * boxes are swapped when read and when requested.
 */
public class WMSLoader {
	private static final Logger log = Logger.getLogger(WMSLoader.class);

	/**
	 * Milliseconds, applied in open to both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;
	private static final int PREVIEW_WIDTH = 400;
	private static final String DEFAULT_FORMAT = "image/png";

	/**
	 * The top layers of the service at the server address, with their child layers below them.
	 * Each layer gets a numeric identifier in the order listed. Extents and fixed sizes that a
	 * layer does not state are taken from its parent, as the WMS standard says. Returns null when
	 * the capabilities cannot be read.
	 */
	public static ArrayList<WMSLayer> readCapabilities(String server, String version) {
		// A blank address returns null, the same result as a failed read.
		if (server == null || server.trim().length() == 0)
			return null;
		InputStream in = null;
		try {
			StringBuffer url = new StringBuffer(baseUrl(server));
			url.append("SERVICE=WMS&REQUEST=GetCapabilities");
			// Without a version the parameter is left out and the server answers with the version
			// it chooses.
			if (version != null && version.trim().length() > 0)
				url.append("&VERSION=").append(URLEncoder.encode(version.trim(), "UTF-8"));
			in = open(url.toString());

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, element names keep any prefix; firstChild and children
			// match them through localName.
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			// These settings stop the parser from loading external DTDs, expanding external
			// entities or XIncludes named in the server's document.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);

			Element root = doc.getDocumentElement();
			// getAttribute returns an empty string when the attribute is absent, so the requested
			// version is used instead.
			String docVersion = root.getAttribute("version");
			if (docVersion == null || docVersion.length() == 0)
				docVersion = version;
			boolean latitudeFirst = docVersion != null && docVersion.startsWith("1.3");

			String format = chooseFormat(root);

			ArrayList<WMSLayer> layers = new ArrayList<WMSLayer>();
			// One array shared by every readLayer call gives identifiers that are unique across
			// the whole tree, in depth-first order. For example, a top layer is 1, its first child
			// 2, that child's own child 3, and the top layer's second child 4.
			int[] counter = new int[] { 0 };
			Element capability = firstChild(root, "Capability");
			// A document without a Capability element gives an empty list, not null.
			if (capability == null)
				return layers;
			for (Element layerElement : children(capability, "Layer")) {
				layers.add(readLayer(layerElement, null, 1, counter, format, latitudeFirst));
			}
			return layers;
		} catch (Exception e) {
			log.error("Unable to read the capabilities of WMS server " + server + ": " + e, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * The first GetMap format the service offers of PNG, GIF and JPEG, in that order of
	 * preference; PNG when it lists none.
	 */
	private static String chooseFormat(Element root) {
		Element capability = firstChild(root, "Capability");
		Element request = capability == null ? null : firstChild(capability, "Request");
		Element getMap = request == null ? null : firstChild(request, "GetMap");
		if (getMap == null)
			return DEFAULT_FORMAT;
		List<String> formats = new ArrayList<String>();
		for (Element f : children(getMap, "Format"))
			formats.add(text(f));
		String[] preferred = { "image/png", "image/gif", "image/jpeg" };
		for (String p : preferred) {
			for (String f : formats) {
				// A prefix match accepts variants such as "image/png; mode=8bit" and returns the
				// service's own spelling. Only the offered format is lowercased for the
				// comparison.
				if (f != null && f.toLowerCase().startsWith(p))
					return f;
			}
		}
		return DEFAULT_FORMAT;
	}

	private static WMSLayer readLayer(Element e, WMSLayer parent, int depth, int[] counter, String format, boolean latitudeFirst) {
		// The counter is incremented before use, so the first layer read is "1".
		WMSLayer layer = new WMSLayer(String.valueOf(++counter[0]), depth);
		Element name = firstChild(e, "Name");
		layer.setName(name == null ? null : text(name));
		Element title = firstChild(e, "Title");
		// A layer without a title is shown by its name, which is null for an unnamed group.
		layer.setTitle(title == null ? layer.getName() : text(title));
		layer.setImgType(format);

		// intAttribute falls back to the parent's value, so a fixed size or subset rule passes
		// down the tree.
		layer.setFixedWidth(intAttribute(e, "fixedWidth", parent == null ? null : parent.getFixedWidth()));
		layer.setFixedHeight(intAttribute(e, "fixedHeight", parent == null ? null : parent.getFixedHeight()));
		layer.setNoSubSets(intAttribute(e, "noSubsets", parent == null ? null : parent.getNoSubSets()));

		// The parent's boxes are copied first, so a box the layer states for the same system
		// replaces the inherited one.
		if (parent != null)
			layer.getBoundingBoxes().putAll(parent.getBoundingBoxes());

		Element latLon = firstChild(e, "LatLonBoundingBox");
		if (latLon != null) {
			// LatLonBoundingBox, the 1.1.x element, is always longitude first, so it is never
			// swapped.
			BoundingBox box = box("EPSG:4326", latLon, false);
			if (box != null)
				layer.getBoundingBoxes().put(box.getSrs(), box);
		}
		Element geographic = firstChild(e, "EX_GeographicBoundingBox");
		if (geographic != null) {
			try {
				BoundingBox box = new BoundingBox("CRS:84", new BigDecimal(text(firstChild(geographic, "westBoundLongitude"))),
						new BigDecimal(text(firstChild(geographic, "southBoundLatitude"))),
						new BigDecimal(text(firstChild(geographic, "eastBoundLongitude"))),
						new BigDecimal(text(firstChild(geographic, "northBoundLatitude"))));
				layer.getBoundingBoxes().put(box.getSrs(), box);
				// The 1.3.0 geographic box also serves as EPSG:4326 only when no such entry exists
				// yet, whether inherited or read from LatLonBoundingBox. A later BoundingBox
				// element for EPSG:4326 still replaces it.
				if (!layer.getBoundingBoxes().containsKey("EPSG:4326"))
					layer.getBoundingBoxes().put("EPSG:4326", new BoundingBox("EPSG:4326", box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY()));
			} catch (Exception ex) {
				log.debug("Ignoring an unreadable geographic bounding box of layer " + layer.getName());
			}
		}
		for (Element b : children(e, "BoundingBox")) {
			// 1.1.x names the system in SRS and 1.3.0 in CRS; a box naming neither is skipped.
			String srs = b.getAttribute("SRS");
			if (srs == null || srs.length() == 0)
				srs = b.getAttribute("CRS");
			if (srs == null || srs.length() == 0)
				continue;
			BoundingBox box = box(srs, b, latitudeFirst && "EPSG:4326".equalsIgnoreCase(srs));
			if (box != null)
				layer.getBoundingBoxes().put(srs, box);
		}

		// Children are read after the layer's own boxes and sizes are complete, so they inherit
		// the full set.
		for (Element child : children(e, "Layer")) {
			layer.getChildLayers().add(readLayer(child, layer, depth + 1, counter, format, latitudeFirst));
		}
		return layer;
	}

	private static BoundingBox box(String srs, Element e, boolean swap) {
		try {
			// A missing attribute reads as an empty string, which BigDecimal rejects, so the box
			// becomes null.
			BigDecimal minx = new BigDecimal(e.getAttribute("minx").trim());
			BigDecimal miny = new BigDecimal(e.getAttribute("miny").trim());
			BigDecimal maxx = new BigDecimal(e.getAttribute("maxx").trim());
			BigDecimal maxy = new BigDecimal(e.getAttribute("maxy").trim());
			if (swap)
				return new BoundingBox(srs, miny, minx, maxy, maxx);
			return new BoundingBox(srs, minx, miny, maxx, maxy);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Every layer of the hierarchy, the given one included, by its numeric identifier.
	 */
	public static HashMap<Integer, WMSLayer> flattenLayerHierarchyById(WMSLayer layer) {
		HashMap<Integer, WMSLayer> layers = new HashMap<Integer, WMSLayer>();
		addById(layer, layers);
		return layers;
	}

	private static void addById(WMSLayer layer, Map<Integer, WMSLayer> layers) {
		if (layer == null)
			return;
		// parseInt throws on a non-numeric identifier; readLayer only assigns numbers.
		layers.put(Integer.valueOf(Integer.parseInt(layer.getIdentifier())), layer);
		for (WMSLayer child : layer.getChildLayers())
			addById(child, layers);
	}

	/**
	 * Every named layer of the hierarchy, the given one included, by its name.
	 */
	public static HashMap<String, WMSLayer> flattenLayerHierarchyByName(WMSLayer layer) {
		HashMap<String, WMSLayer> layers = new HashMap<String, WMSLayer>();
		addByName(layer, layers);
		return layers;
	}

	private static void addByName(WMSLayer layer, Map<String, WMSLayer> layers) {
		if (layer == null)
			return;
		// Group layers without a name are left out. When two layers share a name, the one visited
		// later in depth-first order wins.
		if (layer.getName() != null)
			layers.put(layer.getName(), layer);
		for (WMSLayer child : layer.getChildLayers())
			addByName(child, layers);
	}

	/**
	 * A preview of the named layers (comma separated) over the whole extent of the parent layer
	 * in the given system, 400 pixels wide (or the layer's fixed size) and as high as the extent's
	 * proportions make it.
	 */
	public static BufferedImage loadImagePreview(String layers, WMSLayer parentLayer, String server, String version, String srs) throws IOException {
		// The box must exist for exactly this system key; otherwise the preview fails with an
		// IOException.
		BoundingBox box = parentLayer.getBoundingBoxes().get(srs);
		if (box == null)
			throw new IOException("Layer " + parentLayer.getTitle() + " has no extent in " + srs);
		int width = PREVIEW_WIDTH;
		int height;
		// A fixed size is used only when both the width and the height are positive.
		if (parentLayer.getFixedWidth() != null && parentLayer.getFixedWidth().intValue() > 0 && parentLayer.getFixedHeight() != null
				&& parentLayer.getFixedHeight().intValue() > 0) {
			width = parentLayer.getFixedWidth().intValue();
			height = parentLayer.getFixedHeight().intValue();
		} else {
			double w = box.getMaxX().subtract(box.getMinX()).doubleValue();
			double h = box.getMaxY().subtract(box.getMinY()).doubleValue();
			// For example, an extent 360 wide and 180 high gives a height of 400 × 180 / 360 =
			// 200. A zero or negative width gives a square image.
			height = w > 0 ? (int) Math.max(1, Math.round(width * h / w)) : width;
		}
		return getMap(server, version, layers, srs, parentLayer.getImgType(), box.getMinX().doubleValue(), box.getMinY().doubleValue(),
				box.getMaxX().doubleValue(), box.getMaxY().doubleValue(), width, height);
	}

	/**
	 * The map image of a saved WMS map item for the given extent and size. The item holds the
	 * server address (file name), the version (file name extension), the layer names (map
	 * reference type code), the system (projection code) and the format (MIME type). Returns null
	 * when the server gives no image.
	 */
	public static BufferedImage loadImageLayer(ReportImageItemBean img, double topLeftLongitude, double topLeftLatitude,
			double bottomRightLongitude, double bottomRightLatitude, int width, int height) {
		try {
			// Taking min and max of the corners lets callers pass them in either order.
			return getMap(img.getFilename(), img.getFilenameExtension(), img.getMapRefTypeCode(), img.getGeoProjectionCode(),
					img.getImageMimeType(), Math.min(topLeftLongitude, bottomRightLongitude), Math.min(topLeftLatitude, bottomRightLatitude),
					Math.max(topLeftLongitude, bottomRightLongitude), Math.max(topLeftLatitude, bottomRightLatitude), width, height);
		} catch (IOException e) {
			log.error("Unable to load WMS image from " + img.getFilename() + ": " + e, e);
			return null;
		}
	}

	private static BufferedImage getMap(String server, String version, String layers, String srs, String format, double minX, double minY,
			double maxX, double maxY, int width, int height) throws IOException {
		// The axis order follows the version passed to this method, not the version of the
		// capabilities document.
		boolean v13 = version != null && version.trim().startsWith("1.3");
		StringBuffer url = new StringBuffer(baseUrl(server));
		url.append("SERVICE=WMS&REQUEST=GetMap");
		if (version != null && version.trim().length() > 0)
			url.append("&VERSION=").append(URLEncoder.encode(version.trim(), "UTF-8"));
		url.append("&LAYERS=").append(URLEncoder.encode(layers == null ? "" : layers, "UTF-8"));
		url.append("&STYLES=");
		// 1.3.0 names the system parameter CRS and earlier versions SRS. A null system is sent as
		// EPSG:4326.
		url.append(v13 ? "&CRS=" : "&SRS=").append(URLEncoder.encode(srs == null ? "EPSG:4326" : srs, "UTF-8"));
		// Under 1.3.0, EPSG:4326 expects latitude first, so the stored longitude-first box is
		// written swapped, matching the swap made in readLayer.
		if (v13 && "EPSG:4326".equalsIgnoreCase(srs))
			url.append("&BBOX=").append(minY).append(',').append(minX).append(',').append(maxY).append(',').append(maxX);
		else
			url.append("&BBOX=").append(minX).append(',').append(minY).append(',').append(maxX).append(',').append(maxY);
		url.append("&WIDTH=").append(width).append("&HEIGHT=").append(height);
		url.append("&FORMAT=").append(URLEncoder.encode(format == null ? DEFAULT_FORMAT : format, "UTF-8"));
		url.append("&TRANSPARENT=TRUE");

		InputStream in = null;
		try {
			in = open(url.toString());
			// ImageIO.read returns null when no reader recognises the bytes, for example when the
			// server sends an XML error with status 200.
			BufferedImage image = ImageIO.read(in);
			if (image == null)
				throw new IOException("The WMS server did not return an image: " + url);
			return image;
		} finally {
			close(in);
		}
	}

	private static String baseUrl(String server) {
		String base = server.trim();
		if (base.indexOf('?') < 0)
			return base + "?";
		if (base.endsWith("?") || base.endsWith("&"))
			return base;
		return base + "&";
	}

	private static InputStream open(String url) throws IOException {
		log.debug("WMS request: " + url);
		// The cast requires an http or https address; any other scheme fails with a
		// ClassCastException.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// getResponseCode sends the request. Any status other than 200, redirects included, is
		// treated as a failure.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			// getErrorStream may return null, which close accepts.
			close(connection.getErrorStream());
			connection.disconnect();
			throw new IOException("WMS server answered " + status + " for " + url);
		}
		return connection.getInputStream();
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	/**
	 * An absent, blank or non-integer attribute gives the inherited value, which may be null.
	 */
	private static Integer intAttribute(Element e, String name, Integer inherited) {
		String value = e.getAttribute(name);
		if (value == null || value.trim().length() == 0)
			return inherited;
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException ex) {
			return inherited;
		}
	}

	/**
	 * Only direct children are searched, so a nested layer's elements are never taken as the
	 * parent's.
	 */
	private static Element firstChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(localName(n)))
				return (Element) n;
		}
		return null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && name.equals(localName(n)))
				result.add((Element) n);
		}
		return result;
	}

	private static String localName(Node n) {
		String name = n.getNodeName();
		int colon = name.indexOf(':');
		// For example, "wms:Layer" gives "Layer", so prefixed and unprefixed documents match the
		// same names.
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	private static String text(Element e) {
		// getTextContent includes the text of any descendants. The result is trimmed, so
		// surrounding whitespace and newlines in the XML are dropped.
		return e == null ? null : e.getTextContent().trim();
	}
}
