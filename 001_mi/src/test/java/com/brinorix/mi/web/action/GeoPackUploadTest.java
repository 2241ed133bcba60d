package com.brinorix.mi.web.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.brinorix.mi.process.GeoPackProcess;
import com.brinorix.test.WebApp;

/** A geo pack uploaded on the administration console. */
public class GeoPackUploadTest {

	/** One entry of a binary pack: type byte, length (4 bytes, big-endian), the entry's XML. */
	static void entry(ByteArrayOutputStream pack, int type, String xml) {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		pack.write(type);
		for (int shift = 24; shift >= 0; shift -= 8)
			pack.write(bytes.length >> shift);
		pack.write(bytes, 0, bytes.length);
	}

	@Test
	public void uploadedPackIsStoredWithTheGeometryOfItsEntities() throws Exception {
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		entry(pack, 1, "<GeoPack><packUUID>gp-up</packUUID><packName>Regions</packName></GeoPack>");
		entry(pack, 2, "<Level><packLevelUUID>gl-up</packLevelUUID><packUUID>gp-up</packUUID><geoLevel>1</geoLevel></Level>");
		entry(pack, 3, "<LevelEntity><packLevelEntityUUID>ge-up</packLevelEntityUUID><packLevelUUID>gl-up</packLevelUUID><aliases/>"
				+ "<geometry><geoPackLevelGeometryUUID>gg-up</geoPackLevelGeometryUUID><packLevelEntityUUID>ge-up</packLevelEntityUUID>"
				+ "<packLevelUUID>gl-up</packLevelUUID><polygon>AQID</polygon><centroid>1 2</centroid></geometry></LevelEntity>");
		WebApp.Client client = new WebApp.Client();
		String token = WebApp.token(client.logonAsAdmin());
		client.upload("/MIAdmin.i4", "upload", "regions.bin", pack.toByteArray(), "action", "upload",
				"org.apache.struts.taglib.html.TOKEN", token);
		assertArrayEquals(new byte[] { 1, 2, 3 }, GeoPackProcess.getAllGeometryForLevel(null, "gl-up").values().iterator().next().getPolygon());
		// an entity without alias codes is loaded with its pack
		assertNotNull(GeoPackProcess.constructPack(null, "gp-up").getLevel("gl-up").getEntity("ge-up"));
	}

	/** A pack the repository cannot store (its name is longer than the column holds): the page says so, and no pack is stored. */
	@Test
	public void packThatCannotBeStoredShowsAnError() throws Exception {
		StringBuilder name = new StringBuilder();
		while (name.length() < 300)
			name.append("Regions ");
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		entry(pack, 1, "<GeoPack><packUUID>gp-long</packUUID><packName>" + name + "</packName></GeoPack>");
		WebApp.Client client = new WebApp.Client();
		String token = WebApp.token(client.logonAsAdmin());
		String page = client.upload("/MIAdmin.i4", "upload", "long.bin", pack.toByteArray(), "action", "upload",
				"org.apache.struts.taglib.html.TOKEN", token);
		assertTrue(page, page.contains("Internal error."));
		assertNull(GeoPackProcess.getGeoPack(null, "gp-long"));
	}
}
