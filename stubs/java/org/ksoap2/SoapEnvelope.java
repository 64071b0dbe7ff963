// Stand-in for the ksoap2 SOAP client library, which no registry here serves: the few members the
// app calls, written from its callers. It posts a real SOAP 1.1 request and parses the real reply.
package org.ksoap2;

/**
 * A SOAP envelope: the request body to send and the reply body read back.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
