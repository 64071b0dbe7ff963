// Stand-in for the ksoap2 SOAP client library (see org.ksoap2.SoapEnvelope).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts the envelope's request to the url over HTTP as SOAP 1.1 and reads the reply into it.
 */
public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		// Only a SoapObject body is written, with each property as plain String.valueOf text.
		// ksoap2 serializes the whole envelope through its XML serializer and registered marshals.
		SoapObject request = (SoapObject) envelope.bodyOut;
		boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>")
				.append("<n:").append(request.getName()).append(" xmlns:n=\"").append(request.getNamespace()).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String tag = (dotNet ? "n:" : "") + request.getPropertyName(i);
			xml.append('<').append(tag).append('>').append(escape(String.valueOf(request.getProperty(i))))
					.append("</").append(tag).append('>');
		}
		xml.append("</n:").append(request.getName()).append("></soap:Body></soap:Envelope>");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = conn.getOutputStream();
		out.write(xml.toString().getBytes("UTF-8"));
		out.close();
		int status = conn.getResponseCode();
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			throw new IOException("HTTP " + status);
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			reply.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();

		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply.toByteArray())).getDocumentElement();
			body = (Element) root.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("HTTP " + status + ": not a SOAP reply", e);
		}
		Element reply0 = firstElement(body);
		// A SOAP Fault or an empty body makes this stub throw an IOException from call. ksoap2
		// instead parses the fault into a SoapFault and stores it in bodyIn, and
		// SoapSerializationEnvelope.getResponse throws it.
		if (reply0 == null || "Fault".equals(reply0.getLocalName())) {
			throw new IOException("SOAP fault: " + (reply0 == null ? "empty body" : reply0.getTextContent().trim()));
		}
		envelope.bodyIn = read(reply0);
	}

	private static Object read(Element e) {
		String name = e.getLocalName();
		if (firstElement(e) == null) {
			String text = e.getTextContent();
			return text.length() == 0 ? new SoapObject(e.getNamespaceURI(), "anyType") : new SoapPrimitive(name, text);
		}
		SoapObject o = new SoapObject(e.getNamespaceURI(), name);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				o.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		return o;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
