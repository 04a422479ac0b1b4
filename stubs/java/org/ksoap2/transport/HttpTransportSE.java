// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (ksoap2-android is not served
// on Maven Central). POSTs the envelope to the URL over HttpURLConnection with the SOAP 1.1 headers
// (server-spec.md section 0.1) and reads the reply into the envelope. A status other than 2xx
// throws, except 500, whose body is read as it may hold a SOAP Fault.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class HttpTransportSE {
    private static final String USER_AGENT = "ksoap2-android/2.6.0+";

    protected final String url;
    protected final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        // The cast means only a SoapSerializationEnvelope works here. Any other envelope fails
        // with ClassCastException, while the library's call accepts any SoapEnvelope.
        SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
        byte[] request = soapEnvelope.createRequest().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
            // Content-Type is text/xml whatever the envelope's version. The library sends
            // application/soap+xml for SOAP 1.2 envelopes.
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.flush();
            out.close();

            int status = connection.getResponseCode();
            if ((status < 200 || status > 299) && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            InputStream in = status == HttpURLConnection.HTTP_INTERNAL_ERROR
                    ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            try {
                soapEnvelope.parse(in, null);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
