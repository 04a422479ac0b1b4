// Stand-in for ksoap2-android's org.ksoap2.SoapFault (ksoap2-android is not served on Maven
// Central): a SOAP 1.1 Fault read from a reply body, thrown when the caller asks for the response.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;
    public String faultactor;
    public String detail;

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "' detail: " + detail;
    }
}
