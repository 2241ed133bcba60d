/*
 * Checks that a ReportServiceResponse holding GMap, GMapPoint, GMapPolygon, TimeSliderSelection,
 * SortableTableColumn and RelatedReports beans survives being written as SOAP by the server and
 * read back by the client stub. The writing side builds an AxisServer from the deployed
 * server-config.wsdd, so it uses the deployed type mappings. The XML it writes is parsed with the
 * MessageContext of a call made by ReportServiceSoapBindingStub, so the client's mappings do the
 * reading. The config file path is relative to the working directory, so the test must run from
 * the module directory.
 */
package com.brinorix.mi.web.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;

import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.server.AxisServer;
import org.junit.Test;

/** The report-service beans that had no no-arg constructor, through the Axis type mappings of the server and the client. */
public class ServiceBeansTest {

	@Test
	public void beansWithoutANoArgConstructorSurviveTheResponseRoundTrip() throws Exception {
		ReportServiceResponse response = new ReportServiceResponse();
		// Values such as map index 3, column id 11 and end date 8 differ from one another, so each
		// assertion below can only be met by its own bean's field.
		GMap map = new GMap(Integer.valueOf(3));
		map.setMapPoints(new GMapPoint[] { new GMapPoint(Double.valueOf(151.2), Double.valueOf(-33.9), "Sydney", "x.i4") });
		map.setMapPolys(new GMapPolygon[] { new GMapPolygon(new Double[] { 1.0, 2.0 }, new Double[] { 3.0, 4.0 }, "P", null, 3.0, 4.0, 1.0, 2.0, "#ff0000") });
		response.setGoogleMaps(new GMap[] { map });
		response.setTimeSliderSelection(new TimeSliderSelection[] { new TimeSliderSelection(Integer.valueOf(7), 1L, 9L, 2L, 8L, new byte[] { 5, 6 }) });
		response.setSortableColumns(new SortableTableColumn[] { new SortableTableColumn(Integer.valueOf(7), Integer.valueOf(11), "Revenue") });
		response.setRelatedReports(new RelatedReports(Integer.valueOf(7), new RelatedReport[] { new RelatedReport(Integer.valueOf(8), "Costs") }));

		// the server writes the answer with the type mappings of server-config.wsdd, as the RPC provider does
		AxisServer server = new AxisServer(new FileProvider(new FileInputStream("src/main/webapp/WEB-INF/server-config.wsdd")));
		// Setting the target service to ReportService gives the context that service's type
		// mappings for serializing.
		MessageContext serverContext = new MessageContext(server);
		serverContext.setTargetService("ReportService");
		// The element matches what the RPC provider writes: the operation remoteReportCallResponse
		// in the stub's namespace, with the return part remoteReportCallReturn.
		RPCElement body = new RPCElement(ReportServiceSoapBindingStub.NAMESPACE, "remoteReportCallResponse",
				new Object[] { new RPCParam("", "remoteReportCallReturn", response) });
		body.setEncodingStyle(Constants.URI_SOAP11_ENC);
		SOAPEnvelope envelope = new SOAPEnvelope();
		envelope.addBodyElement(body);
		Message answer = new Message(envelope);
		answer.setMessageContext(serverContext);
		// Serializing happens here, through serverContext and so through the server's mappings.
		String xml = answer.getSOAPPartAsString();

		// the client stub reads it with the mappings it registers on its call
		Call call = new ReportServiceSoapBindingStub().createCall();
		// The call gets the stub's first operation, so the return element is read with that
		// operation's return type.
		call.setOperation(ReportServiceSoapBindingStub._operations[0]);
		Message read = new Message(xml);
		// The call's context is attached before getSOAPEnvelope parses the XML, so parsing uses
		// the mappings the stub registered on the call.
		read.setMessageContext(call.getMessageContext());
		ReportServiceResponse back = (ReportServiceResponse) ((RPCElement) read.getSOAPEnvelope().getFirstBody()).getParam("remoteReportCallReturn").getObjectValue();

		GMap mapBack = back.getGoogleMaps()[0];
		assertEquals(Integer.valueOf(3), mapBack.getMapIndex());
		assertEquals(Double.valueOf(-33.9), mapBack.getMapPoints()[0].getLatitude());
		assertEquals("Sydney", mapBack.getMapPoints()[0].getTitle());
		// The polygon's longitude and color are read as fields, not through getters.
		assertArrayEquals(new Double[] { 1.0, 2.0 }, mapBack.getMapPolys()[0].longitude);
		assertEquals("#ff0000", mapBack.getMapPolys()[0].color);
		TimeSliderSelection slider = back.getTimeSliderSelection()[0];
		assertEquals(8L, slider.getSelectedEndDate());
		assertArrayEquals(new byte[] { 5, 6 }, slider.getPreviewImage());
		assertEquals("Revenue", back.getSortableColumns()[0].getDisplayName());
		assertEquals(Integer.valueOf(11), back.getSortableColumns()[0].getColumnId());
		assertEquals("Costs", back.getRelatedReports().getRelatedReports()[0].getDisplayName());
	}
}
