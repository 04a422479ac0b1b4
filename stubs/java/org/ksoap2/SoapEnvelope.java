// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (ksoap2-android is not served on Maven
// Central). Holds the envelope's namespaces and the body going out and coming in; the SOAP 1.1
// writing and reading is done by SoapSerializationEnvelope.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
