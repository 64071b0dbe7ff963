// Stand-in for the ksoap2 SOAP client library (see org.ksoap2.SoapEnvelope).
package org.ksoap2.serialization;

/**
 * A reply element holding text only; toString gives the text.
 */
public class SoapPrimitive {
	private final String name;
	private final String value;

	/**
	 * Takes no namespace and a String value, unlike ksoap2's SoapPrimitive(namespace, name,
	 * value).
	 */
	public SoapPrimitive(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return value;
	}
}
