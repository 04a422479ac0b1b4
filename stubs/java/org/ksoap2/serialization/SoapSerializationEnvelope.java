// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android
// is not served on Maven Central). Writes a SOAP 1.1 request envelope from the outgoing SoapObject
// and reads a reply envelope into SoapObject / SoapPrimitive values, in the forms described in
// server-spec.md section 0.2 and 0.3:
// - each parameter carries i:type from its value's class (d:string, d:int, d:boolean, d:long), and a
//   null value is written as i:null="true";
// - with dotNet the request element declares its namespace as the default one, so the parameters
//   are qualified by it; without dotNet the request element is prefixed and the parameters are not;
// - in a reply an element with child elements is a SoapObject, one with text a SoapPrimitive, a
//   typed element without text the empty SoapPrimitive, an untyped one without text the empty
//   SoapObject "anyType{}", and i:nil / i:null="true" gives null;
// - a Fault in the body is kept and thrown by getResponse().
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The single field of the reply's response element (a Vector if it has several, null if
     * none). A Fault reply throws it.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        if (body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> values = new Vector<>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            values.add(body.getProperty(i));
        }
        return values;
    }

    /** The request envelope as XML text. */
    public String createRequest() {
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
        xml.append("<v:Header />");
        xml.append("<v:Body>");
        if (bodyOut instanceof SoapObject) {
            writeRequestElement(xml, (SoapObject) bodyOut);
        }
        xml.append("</v:Body>");
        xml.append("</v:Envelope>");
        return xml.toString();
    }

    private void writeRequestElement(StringBuilder xml, SoapObject request) {
        String tag = dotNet ? request.getName() : "n0:" + request.getName();
        xml.append('<').append(tag);
        if (dotNet) {
            xml.append(" xmlns=\"").append(escape(request.getNamespace())).append('"');
        }
        xml.append(" id=\"o0\" c:root=\"1\"");
        if (!dotNet) {
            xml.append(" xmlns:n0=\"").append(escape(request.getNamespace())).append('"');
        }
        xml.append('>');
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo property = request.getPropertyInfo(i);
            Object value = property.getValue();
            xml.append('<').append(property.getName());
            if (value == null) {
                xml.append(" i:null=\"true\" />");
                continue;
            }
            xml.append(" i:type=\"d:").append(xsdType(value)).append("\">");
            xml.append(escape(value.toString()));
            xml.append("</").append(property.getName()).append('>');
        }
        xml.append("</").append(tag).append('>');
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) {
            return "int";
        }
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        return "string";
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Reads a reply envelope; its body's first element becomes bodyIn. */
    public void parse(InputStream in, String encoding) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, encoding);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        bodyIn = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Body".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
                        bodyIn = readFault(parser);
                    } else {
                        bodyIn = readElement(parser);
                    }
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        readElement(parser);
                    }
                }
                return;
            }
            readElement(parser);
        }
    }

    private SoapFault readFault(XmlPullParser parser) throws XmlPullParserException, IOException {
        SoapFault fault = new SoapFault();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            Object value = readElement(parser);
            String text = value == null ? null : value.toString();
            if ("faultcode".equals(name)) {
                fault.faultcode = text;
            } else if ("faultstring".equals(name)) {
                fault.faultstring = text;
            } else if ("faultactor".equals(name)) {
                fault.faultactor = text;
            } else if ("detail".equals(name)) {
                fault.detail = text;
            }
        }
        return fault;
    }

    /** Reads the element the parser is on, up to and including its end tag. */
    private Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        String namespace = parser.getNamespace();
        boolean nil = false;
        String type = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeNamespace = parser.getAttributeNamespace(i);
            if (attributeNamespace == null || !attributeNamespace.contains("XMLSchema-instance")) {
                continue;
            }
            String attribute = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (("nil".equals(attribute) || "null".equals(attribute))
                    && ("true".equals(value) || "1".equals(value))) {
                nil = true;
            } else if ("type".equals(attribute)) {
                type = value;
            }
        }
        String typeName = type == null ? null : type.substring(type.indexOf(':') + 1);

        StringBuilder text = null;
        SoapObject soapObject = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (soapObject == null) {
                    soapObject = new SoapObject(namespace, typeName == null ? "anyType" : typeName);
                }
                PropertyInfo property = new PropertyInfo();
                property.setName(parser.getName());
                property.setNamespace(parser.getNamespace());
                property.setValue(readElement(parser));
                soapObject.addProperty(property);
            } else if (event == XmlPullParser.TEXT) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (nil) {
            return null;
        }
        if (soapObject != null) {
            if (text != null && text.toString().trim().length() != 0) {
                throw new XmlPullParserException("Malformed input: mixed content", parser, null);
            }
            return soapObject;
        }
        if (text != null) {
            return new SoapPrimitive(namespace, typeName == null ? "string" : typeName, text.toString());
        }
        if (typeName != null) {
            return new SoapPrimitive(namespace, typeName, "");
        }
        return new SoapObject(namespace, "anyType");
    }
}
