// Stand-in for the application server's HTTP response, written after the request ran.
package jeus.servlet.http;

import java.io.*;
import java.util.*;

import javax.servlet.http.*;

import jeus.servlet.engine.Context;

public class HttpResponse extends HttpServletResponseWrapper {
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int status = 200;

    public HttpResponse() {
        super(Context.proxy(HttpServletResponse.class, (p, m, a) -> Context.trivial(m)));
    }

    public void setStatus(int sc) { status = sc; }
    /**
     * Only records the code; the Servlet API's sendError also commits the response, and no error
     * body is written here.
     */
    public void sendError(int sc) { status = sc; }
    public void setHeader(String n, String v) { headers.remove(n); addHeader(n, v); }
    public void addHeader(String n, String v) { headers.computeIfAbsent(n, k -> new ArrayList<>()).add(v); }

    public void writeTo(OutputStream out, boolean upgraded) throws IOException {
        if (!upgraded) {
            setHeader("Content-Length", "0");
            setHeader("Connection", "close");
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " \r\n");
        headers.forEach((n, values) -> values.forEach(v -> head.append(n + ": " + v + "\r\n")));
        out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
        out.flush();
    }
}
