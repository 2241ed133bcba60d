/*
 * Checks the actions that draw, resize or serve images by requesting them through a WebApp.Client
 * and decoding the response bytes with ImageIO. The image helper fails unless the last response
 * was status 200 and decodable, and assertSize then compares width and height. The png helper
 * builds one-colour uploads, and their colour is read back to show the server kept the pixels.
 * Most tests log on as the administrator first, and a few check which actions answer without a
 * logon. The WMS test starts a local JDK HTTP server that plays the map server, and stops it
 * whatever the outcome.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.util.MultiChartThumbnailCache;
import com.brinorix.test.WebApp;
import com.sun.net.httpserver.HttpServer;

/** The actions that draw or serve images. */
public class ImagePagesTest {

	/** The picture in the last response, decoded. */
	static BufferedImage image(WebApp.Client client) throws Exception {
		// The path is the failure message, so a logon redirect or an error response names the URL
		// that failed.
		assertEquals(client.path, 200, client.status);
		// ImageIO.read returns null rather than throwing when no installed reader recognises the
		// bytes, so the next assertion is the check that an image came back, and its message shows
		// the content type and body instead.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(client.bytes));
		assertNotNull(client.contentType + " " + client.body, image);
		return image;
	}

	static void assertSize(int width, int height, BufferedImage image) {
		// Both sides are compared as "WxH" text, so a failure shows the expected and actual size
		// in one message, for example 120x20 against 100x20.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	/** A PNG of the size, filled with one colour. */
	static byte[] png(int width, int height, int rgb) throws java.io.IOException {
		// TYPE_INT_RGB has no alpha, so a pixel reads back opaque: 0x336699 written here is read
		// as 0xFF336699.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the fill colour survives the round trip through the server exactly.
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * Drawing actions send an anonymous client to the logon page (see drawingNeedsALogon), so
	 * those tests start from this administrator client.
	 */
	static WebApp.Client admin() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		return client;
	}

	@Test
	public void bulletPlot() throws Exception {
		WebApp.Client client = admin();
		client.get("/MIDrawBulletPlot.i4?value=70&target=80&width=120&height=20");
		assertSize(120, 20, image(client));
	}

	@Test
	public void mapMarkersNeedNoLogon() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// No logon here: for these parameters the cluster marker comes back 60 by 60, and a marker
		// given only a colour comes back 20 by 34.
		client.get("/MIDrawGmapImage.i4?type=cluster&points=40&max=40&min=2");
		assertSize(60, 60, image(client));
		client.get("/MIDrawGmapImage.i4?colour=00FF00");
		assertSize(20, 34, image(client));
	}

	@Test
	public void miniHistogram() throws Exception {
		WebApp.Client client = admin();
		client.get("/MIDrawMiniHistogram.i4?data=1,3,2,5,4&color=FF0000&width=40&height=16&limit=3");
		assertEquals("image/png", client.contentType);
		assertSize(40, 16, image(client));
	}

	@Test
	public void roundedCorner() throws Exception {
		WebApp.Client client = admin();
		client.get("/MIDrawRoundedCorner.i4?cornertype=TOPLEFT&size=8&innerCol=FFFFFF&borderCol=000000");
		BufferedImage image = image(client);
		assertSize(8, 8, image);
		// the top left corner is cut away, the bottom right is the inner colour
		assertEquals(0, image.getRGB(0, 0) >>> 24);
		// Opaque white: the innerCol FFFFFF with alpha FF.
		assertEquals(0xFFFFFFFF, image.getRGB(7, 7));
	}

	@Test
	public void sparkLine() throws Exception {
		WebApp.Client client = admin();
		client.get("/MIDrawSparkLine.i4?data=1,4,2,8&color=0000FF&width=60&height=20");
		assertSize(60, 20, image(client));
	}

	@Test
	public void toolTip() throws Exception {
		WebApp.Client client = admin();
		client.get("/MIDrawToolTip.i4?text=Sales");
		BufferedImage one = image(client);
		// The text decodes to "Sales<br />Total for 2013", a second and longer line, so the
		// tooltip must grow in both directions.
		client.get("/MIDrawToolTip.i4?text=Sales%3Cbr%20%2F%3ETotal%20for%202013");
		BufferedImage two = image(client);
		assertTrue(one.getHeight() < two.getHeight() && one.getWidth() < two.getWidth());
	}

	@Test
	public void toolTipLineStartingWithAnImagePathAndNoBoldTextIsDrawn() throws Exception {
		WebApp.Client client = admin();
		// The text decodes to "images/fishie.png Sales"; the test passes once image() finds a
		// decodable picture.
		client.get("/MIDrawToolTip.i4?text=images%2Ffishie.png%20Sales");
		image(client);
	}

	@Test
	public void drawingNeedsALogon() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.get("/MIDrawSparkLine.i4?data=1,4&color=0000FF&width=60&height=20");
		// client.path is where the request ended after redirects, here the logon page opened with
		// popup=true.
		assertTrue(client.path, client.path.matches("/logon\\.jsp.*\\?popup=true"));
	}

	@Test
	public void avatarPlaceholders() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.get("/AvatarImage.i4?id=GROUP");
		// For GROUP the action answers itself with a PNG, while an unknown id and the NOAVATAR
		// default end at static images.
		assertEquals("/AvatarImage.i4?id=GROUP", client.path);
		assertEquals("image/png", client.contentType);
		client.get("/AvatarImage.i4?id=99999&thumbw=50&thumbh=50");
		assertEquals("/images/fishie.png", client.path);
		client.get("/MIAvatarImage.i4?defaultAvatar=NOAVATAR");
		assertEquals("/images/noavatar.png", client.path);
	}

	@Test
	public void userProfileImageOfTheUpload() throws Exception {
		WebApp.Client client = admin();
		client.upload("/MIAdminUserProfileImage.i4", "upload", "me.png", png(30, 20, 0x336699));
		BufferedImage image = image(client);
		assertSize(30, 20, image);
		assertEquals(0xFF336699, image.getRGB(5, 5));
	}

	@Test
	public void organisationLogoOfTheConfiguration() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// The page returned by the logon carries the form token that the later upload must post
		// back.
		String token = WebApp.token(client.logonAsAdmin());
		client.get("/MIAdminConfigLogo.i4");
		// Before any upload the configured logo is served as a GIF.
		assertEquals("image/gif", client.contentType);
		client.upload("/MIAdminConfig.i4", "upload", "logo.png", png(48, 16, 0xCC0000), "action", "uploadFile",
				"org.apache.struts.taglib.html.TOKEN", token);
		client.get("/MIAdminConfigLogo.i4");
		assertSize(48, 16, image(client));
	}

	@Test
	public void mapPreviewOfTheUploadedMap() throws Exception {
		WebApp.Client client = admin();
		String page = client.get("/MIPreAdminMap.i4");
		// Each post sends the token of the page before it: the add page's token comes from the pre
		// page, and the upload's token comes from the add page.
		page = client.post("/MIAdminMap.i4", "action", "add", "org.apache.struts.taglib.html.TOKEN", WebApp.token(page));
		client.upload("/MIAdminMapDetails.i4", "upload", "map.png", png(400, 100, 0x00AA00), "action", "uploadimage",
				"org.apache.struts.taglib.html.TOKEN", WebApp.token(page));
		client.get("/MIAdminMapPreview.i4?Image=1");
		// The 400 by 100 upload is previewed at 200 by 50, half size with the same shape.
		assertSize(200, 50, image(client));
	}

	@Test
	public void birtImageStopsAtTheLicence() throws Exception {
		WebApp.Client client = admin();
		String page = client.get("/MIBirtImage.i4?documentId=1");
		assertTrue(page, page.contains("<li>The licence is missing or not valid.</li>"));
	}

	@Test
	public void imageUploadWindow() throws Exception {
		WebApp.Client client = admin();
		String page = client.get("/MIPreImageUploadIE.i4");
		assertTrue(page, page.contains("<title>Image Upload IE</title>"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
	}

	@Test
	public void multiChartThumbnailOrTheBlankChart() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// No thumbnail is cached for this chart, so the response is byte for byte the blank chart
		// file; the relative path needs the module root as working directory.
		client.get("/MultiChartThumbnail.i4?chartId=424201&w=120&h=70");
		assertEquals("image/png", client.contentType);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get("src/main/webapp/images/chart_edit_blank.png")), client.bytes));
		// the chart builder's thumbnail of a chart
		MultiChartThumbnailCache.instance().updateThumbnail(424202, png(300, 200, 0x00CC00), "image/png", 1);
		client.get("/MultiChartThumbnail.i4?chartId=424202&w=120&h=70");
		assertSize(120, 70, image(client));
	}

	@Test
	public void binaryValueOfAReportCell() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport("SELECT NAME, LOGO FROM STORES");
		String page = s.run();
		// The group captures the img src of the first report cell that links to Binary.i4, up to
		// its closing quote.
		Matcher img = Pattern.compile("<td><img src=\"(Binary\\.i4\\?Key=[^\"]+)\"").matcher(page);
		assertTrue(page, img.find());
		s.get("/" + img.group(1));
		assertEquals("image/png", s.contentType);
		assertSize(12, 8, image(s));
	}

	@Test
	public void wmsPreviewOfTheChosenLayers() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the server
		// URL.
		HttpServer wms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		wms.createContext("/wms", exchange -> {
			// GetCapabilities gets a fixed document with a parent layer titled World over
			// longitudes -10 to 10 and latitudes 40 to 50, holding one layer named roads. Any
			// other request is answered with a PNG of the WIDTH and HEIGHT in its query, for
			// example 400 by 200 for WIDTH=400&HEIGHT=200.
			String q = exchange.getRequestURI().getQuery();
			byte[] answer = q.contains("GetCapabilities") ? ("<WMT_MS_Capabilities version=\"1.1.1\"><Capability><Layer><Title>World</Title>"
					+ "<LatLonBoundingBox minx=\"-10\" miny=\"40\" maxx=\"10\" maxy=\"50\"/><Layer><Name>roads</Name></Layer></Layer>"
					+ "</Capability></WMT_MS_Capabilities>").getBytes("UTF-8")
					: png(Integer.parseInt(q.replaceAll(".*WIDTH=(\\d+).*", "$1")), Integer.parseInt(q.replaceAll(".*HEIGHT=(\\d+).*", "$1")), 0x3366FF);
			// The exact body length is declared before the body is written, and close ends the
			// exchange.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		wms.start();
		try {
			String server = "http://127.0.0.1:" + wms.getAddress().getPort() + "/wms";
			WebApp.Client client = admin();
			String page = client.get("/MIPreAdminMap.i4");
			page = client.post("/MIAdminMap.i4", "action", "add", "org.apache.struts.taglib.html.TOKEN", WebApp.token(page));
			client.post("/MIAdminMapDetails.i4", "action", "loadWMSLayers", "wmsServer", server, "wmsVersion", "1.1.1",
					"org.apache.struts.taglib.html.TOKEN", WebApp.token(page));
			// The server URL is encoded because it holds ':' and '/'. The parent extent is 20
			// degrees wide by 10 high, which gives the 400 by 200 preview.
			client.get("/MIWmsPreview.i4?layerSel=2&parentLayer=1&srs=EPSG:4326&version=1.1.1&server=" + URLEncoder.encode(server, "UTF-8"));
			// the extent of the parent layer is twice as wide as high
			assertSize(400, 200, image(client));
		} finally {
			// Stopping in finally frees the port and the server thread even when an assertion
			// fails.
			wms.stop(0);
		}
	}
}
