/*
 * Checks the field converters: each test looks one up in ConverterList by its full class name in
 * this package and sets its parameters as text pairs through the converter helper. It then calls
 * convertObject and, where the converter has one, convertObjectReverse. Only the time zone test
 * starts the web application first.
 */
package com.brinorix.mi.custom.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.Test;

import com.brinorix.mi.gis.data.GISPoint;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.test.WebApp;

/**
 * The field converters, taken from ConverterList by class name and given their parameter values as
 * text, as a report sets them up for a filter or a field, then converting values.
 */
public class ConvertersTest {

	private static Converter converter(String name, String... params) {
		Converter c = ConverterList.getInstance().getConverter(ConvertersTest.class.getPackage().getName() + "." + name);
		// Params are read two at a time, so they must come as key, value pairs.
		for (int i = 0; i < params.length; i += 2)
			c.setParameterValue(params[i], params[i + 1]);
		return c;
	}

	@Test
	public void divideByTheDenominatorAndBack() throws Exception {
		Converter c = converter("DivideNumericConverter", "DENOMINATOR", "1000");
		assertEquals("12.345", c.convertObject(new BigDecimal("12345")).toString());
		// The check uses compareTo rather than equals, because BigDecimal equals also compares
		// scale and the reverse result may carry a different scale from 12345.
		assertEquals(0, new BigDecimal("12345").compareTo((BigDecimal) c.convertObjectReverse(new BigDecimal("12.345"))));
	}

	@Test
	public void epochMillisecondsToTimestampAndBack() throws Exception {
		Converter c = converter("JavaTimestampConverter");
		// Converting the millisecond count of a timestamp gives back an equal Timestamp, and
		// reversing the epoch start gives 0 as a Long.
		assertEquals(Timestamp.valueOf("2024-05-15 10:30:00"), c.convertObject(Timestamp.valueOf("2024-05-15 10:30:00").getTime()));
		assertEquals(Long.valueOf(0), c.convertObjectReverse(new Timestamp(0)));
	}

	@Test
	public void textToNumberOrNothing() throws Exception {
		Converter c = converter("TextToNumericConverter");
		assertEquals(new BigDecimal("12.5"), c.convertObject("12.5"));
		// Text that is not a number converts to null rather than throwing.
		assertNull(c.convertObject("twelve"));
	}

	@Test
	public void timestampsOfTheSourceTimeZoneToTheOrganisations() throws Exception {
		WebApp.start(); // the time zones offered and the organisation's time zone (GMT) come from the repository
		Converter c = converter("TimeZoneConverter", "TIMEZONE", "Europe/Paris");
		// Paris is one hour ahead of GMT in January and two hours ahead in July, so 12:00 in Paris
		// becomes 11:00, and in reverse 12:00 GMT becomes 14:00 in Paris.
		assertEquals(Timestamp.valueOf("2024-01-15 11:00:00"), c.convertObject(Timestamp.valueOf("2024-01-15 12:00:00")));
		assertEquals(Timestamp.valueOf("2024-07-15 14:00:00"), c.convertObjectReverse(Timestamp.valueOf("2024-07-15 12:00:00")));
	}

	@Test
	public void wellKnownTextPointInLatitudeLongitudeOrder() throws Exception {
		// LATLON reads the first coordinate of the point as latitude and the second as longitude.
		GISPoint p = (GISPoint) converter("WKTGeometryConverter", "TEXTFORMAT", "LATLON").convertObject("POINT (-33.86 151.2)");
		assertEquals(151.2, p.getLongitude(), 1e-9);
		assertEquals(-33.86, p.getLatitude(), 1e-9);
	}

	@Test
	public void fileNamedByTheValueToItsBytes() throws Exception {
		File f = File.createTempFile("converter", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), "data".getBytes("UTF-8"));
		Converter c = converter("FilenameDataConverter");
		assertArrayEquals("data".getBytes("UTF-8"), (byte[]) c.convertObject(f.getPath()));
		// A path that names no file converts to null.
		assertNull(c.convertObject(f.getPath() + ".missing"));
	}
}
