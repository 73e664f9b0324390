// Stand-in for the application server's HTTP response, written after the request ran.
package jeus.servlet.http;

import java.io.*;
import java.util.*;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.*;

import jeus.servlet.engine.Context;

public class HttpResponse extends HttpServletResponseWrapper {
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, java.nio.charset.StandardCharsets.UTF_8));
    private int status = 200;

    public HttpResponse() {
        super(Context.proxy(HttpServletResponse.class, (p, m, a) -> Context.trivial(m)));
    }

    public void setStatus(int sc) { status = sc; }
    public void sendError(int sc) { status = sc; }
    public void sendError(int sc, String msg) { status = sc; writer.print(msg); }
    public void setHeader(String n, String v) { headers.remove(n); addHeader(n, v); }
    public void addHeader(String n, String v) { headers.computeIfAbsent(n, k -> new ArrayList<>()).add(v); }
    public String getHeader(String n) { return containsHeader(n) ? headers.get(n).get(0) : null; }
    public Collection<String> getHeaders(String n) { return headers.getOrDefault(n, new ArrayList<>()); }
    public Collection<String> getHeaderNames() { return headers.keySet(); }
    public boolean containsHeader(String n) { return headers.containsKey(n); }
    public PrintWriter getWriter() { return writer; }
    public ServletOutputStream getOutputStream() { return WebConnectionImpl.output(body); }

    public void writeTo(OutputStream out, boolean upgraded) throws IOException {
        writer.flush();
        if (!upgraded) {
            setHeader("Content-Length", "" + body.size());
            setHeader("Connection", "close");
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " \r\n");
        headers.forEach((n, values) -> values.forEach(v -> head.append(n + ": " + v + "\r\n")));
        out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
        body.writeTo(out);
        out.flush();
    }
}
