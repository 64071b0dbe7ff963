// Stand-in for the ksoap2 SOAP client library (see org.ksoap2.SoapEnvelope).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Envelope whose reply body is read into SoapObject and SoapPrimitive elements.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Parameters are written in the operation's namespace, as .NET services read them. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * The first element of the operation's reply: for a .NET service its Result element.
	 */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		// Gives only the first; ksoap2 returns a Vector when several come back.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}
}
