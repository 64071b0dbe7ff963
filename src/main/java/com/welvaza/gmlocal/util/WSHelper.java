/*
 * Calls a SOAP 1.1 operation with ksoap2. params become properties of the request object, the
 * envelope carries it, HttpTransportSE posts it to url, and the envelope's parsed response is
 * returned. Each call builds its own objects, so calls share no state.
 */
package com.welvaza.gmlocal.util;

import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls an operation of the portal's .NET web service over SOAP 1.1.
 */
public class WSHelper {
	/** Connect and read timeout of one call. */
	private static final int TIME_OUT = 10 * 1000;

	/**
	 * Posts methodName with params to url and returns the reply's result: a SoapObject for a
	 * structure or a list, a SoapPrimitive for a single value. A call that takes too long throws
	 * SocketTimeoutException; a server that can't be reached or a fault throws its IOException.
	 */
	public static Object CallWebService(String nameSpace, String methodName, String url,
			Map<String, Object> params) throws Exception {
		SoapObject request = new SoapObject(nameSpace, methodName);
		// A null params map sends the operation with no arguments.
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				request.addProperty(param.getKey(), param.getValue());
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The SOAPAction is nameSpace and methodName joined as they are, with nothing between
		// them.
		new HttpTransportSE(url, TIME_OUT).call(nameSpace + methodName, envelope);
		return envelope.getResponse();
	}
}
