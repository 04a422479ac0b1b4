/*
 * Stand-in for the remote taxi service that the driver app calls: the .NET SOAP service
 * (Service.asmx), the JSON form pages under api/, the distance matrix and the geocoder.
 * The real service can't be had here. This one listens on 127.0.0.1 only, answers from a data
 * file loaded at start and keeps in memory what the calls change (see Taxi). It also serves the
 * images the data names (images/... under stubs/data), as no image host can be reached here.
 */
package stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StubServer {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Taxi taxi;

    private StubServer(int port, File dataFile) throws IOException {
        taxi = new Taxi(dataFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads dataFile and listens on 127.0.0.1:port (0 takes a free port). */
    public static StubServer start(int port, File dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the whole state: the data file's lists as the calls have changed them. */
    public Map<String, Object> state() {
        return taxi.snapshot();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/server-data.json");
        StubServer s = start(port, data);
        System.out.println("Stand-in server on http://127.0.0.1:" + s.getPort() + "/ with " + data);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                if (path.endsWith("/Service.asmx")) {
                    String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.length() - 12);
                    soap(ex, body, base);
                } else if (path.contains("/api/") && path.endsWith(".aspx")) {
                    String page = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                    Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
                    p.put("#base", "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf("/api/") + 1));
                    Map<String, Object> r = taxi.call("page_", page, p);
                    if (r == null) send(ex, 404, "text/plain", "no such page");
                    else send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsString(r));
                } else if (path.endsWith("/distancematrix/json")) {
                    send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsString(taxi.distanceMatrix(form(query))));
                } else if (path.endsWith("/geocode/json") || path.endsWith("/geocoding.aspx")) {
                    send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsString(taxi.geocode(form(query))));
                } else if (path.matches("/images/[\\w/-]+\\.png") && new File("stubs/data" + path).isFile()) {
                    send(ex, 200, "image/png", Files.readAllBytes(Path.of("stubs/data" + path)));
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            } catch (Exception e) {
                send(ex, 500, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                        + "<faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            }
        }
    }

    private void soap(HttpExchange ex, byte[] body, String base) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element call = null;
        for (Element e = child(env); e != null && call == null; e = next(e)) if ("Body".equals(e.getLocalName())) call = child(e);
        if (call == null) throw new IllegalArgumentException("no SOAP body");
        String op = call.getLocalName();
        Map<String, String> p = params();
        for (Element e = child(call); e != null; e = next(e)) {
            boolean nil = "true".equals(e.getAttributeNS(XSI, "null")) || "true".equals(e.getAttributeNS(XSI, "nil"));
            p.putIfAbsent(e.getLocalName(), nil ? "" : e.getTextContent());
        }
        p.put("#base", base);
        Map<String, Object> r = taxi.call("soap_", op, p);
        if (r == null) throw new IllegalArgumentException("unknown operation " + op);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><")
                .append(op).append("Response xmlns=\"http://tempuri.org/\"><").append(op).append("Result>");
        if (r.containsKey("#text")) sb.append(esc(Taxi.s(r.get("#text"))));
        else r.forEach((k, v) -> field(sb, k, v));
        sb.append("</").append(op).append("Result></").append(op).append("Response></soap:Body></soap:Envelope>");
        send(ex, 200, "text/xml; charset=utf-8", sb.toString());
    }

    /** One reply field: text, a self-closed element when empty (R4), or a table (R6, R7). */
    private static void field(StringBuilder sb, String name, Object v) {
        if (!(v instanceof Taxi.Rows t)) {
            String s = Taxi.s(v);
            if (s.isEmpty()) sb.append('<').append(name).append("/>");
            else sb.append('<').append(name).append('>').append(esc(s)).append("</").append(name).append('>');
            return;
        }
        sb.append('<').append(name).append('>');
        if (!t.direct()) sb.append("<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\">")
                .append(t.rows().isEmpty() ? "<NewDataSet/>" : "<NewDataSet>");
        List<Map<String, Object>> rows = t.rows();
        for (int i = 0; i < rows.size(); i++) {
            sb.append(t.direct() ? "<Row>" : "<Table diffgr:id=\"Table" + (i + 1) + "\" msdata:rowOrder=\"" + i + "\">");
            rows.get(i).forEach((k, x) -> field(sb, k, x));
            sb.append(t.direct() ? "</Row>" : "</Table>");
        }
        if (!t.direct()) sb.append(t.rows().isEmpty() ? "" : "</NewDataSet>").append("</diffgr:diffgram>");
        sb.append("</").append(name).append('>');
    }

    private static Element child(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element e) return e;
        return null;
    }

    private static Element next(Node n) {
        for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling()) if (c instanceof Element e) return e;
        return null;
    }

    /** Request values by name; a missing name reads as "". */
    private static Map<String, String> params() {
        return new HashMap<>() {
            @Override
            public String get(Object k) {
                String v = super.get(k);
                return v == null ? "" : v;
            }
        };
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = params();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.putIfAbsent(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Each reply ends its connection, so no client sends a later call on one the server has dropped.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
