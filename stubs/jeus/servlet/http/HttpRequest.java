// Stand-in for the application server's HTTP request: the head read from a socket.
package jeus.servlet.http;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.stream.Stream;

import javax.servlet.http.*;

import jeus.servlet.engine.Context;

public class HttpRequest extends HttpServletRequestWrapper {
    private final Context context;
    private final Socket socket;
    private final HttpResponse response;
    private final String method, uri, query, servletPath;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String[]> parameters = new HashMap<>();
    private String sessionId;
    private HttpUpgradeHandler upgradeHandler;

    @SuppressWarnings("deprecation")
    public HttpRequest(Context context, Socket socket, InputStream in, HttpResponse response) throws IOException {
        super(Context.proxy(HttpServletRequest.class, (p, m, a) -> Context.trivial(m)));
        this.context = context;
        this.socket = socket;
        this.response = response;
        DataInputStream head = new DataInputStream(in);
        String[] line = head.readLine().split(" "), target = line[1].split("\\?", 2);
        method = line[0];
        uri = target[0];
        query = target.length > 1 ? target[1] : null;
        servletPath = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
        for (String h; !(h = head.readLine()).isEmpty(); ) {
            String[] kv = h.split(":", 2);
            headers.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv[1].trim());
        }
        for (String p : query == null ? new String[0] : query.split("&")) {
            String[] kv = p.split("=", 2), v = {URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8")};
            parameters.merge(URLDecoder.decode(kv[0], "UTF-8"), v, (x, y) -> Stream.concat(Stream.of(x), Stream.of(y)).toArray(String[]::new));
        }
        for (String c : String.valueOf(getHeader("Cookie")).split("; *")) if (c.startsWith("JSESSIONID=")) sessionId = c.substring(11);
    }

    /**
     * Only this one-argument form creates sessions; getSession() goes through the wrapper to the
     * proxy and gives null, unlike the Servlet API, where it creates one.
     */
    public HttpSession getSession(boolean create) {
        HttpSession s = context.getSession(sessionId);
        if (s == null && create) {
            s = context.createSession();
            sessionId = s.getId();
            response.addHeader("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        }
        return s;
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
        T handler = Context.newInstance(handlerClass);
        upgradeHandler = handler;
        response.setStatus(101);
        return handler;
    }

    public HttpUpgradeHandler getUpgradeHandler() { return upgradeHandler; }
    public String getMethod() { return method; }
    public String getRequestURI() { return uri; }
    public String getServletPath() { return servletPath; }
    public String getQueryString() { return query; }
    public String getRemoteAddr() { return socket.getInetAddress().getHostAddress(); }
    public int getRemotePort() { return socket.getPort(); }
    public String getHeader(String n) { return headers.containsKey(n) ? headers.get(n).get(0) : null; }
    public Enumeration<String> getHeaders(String n) { return Collections.enumeration(headers.getOrDefault(n, new ArrayList<>())); }
    public Enumeration<String> getHeaderNames() { return Collections.enumeration(headers.keySet()); }
    /**
     * getParameter and getParameterValues are not overridden and give null, although the Servlet
     * API would answer them from this map.
     */
    public Map<String, String[]> getParameterMap() { return parameters; }
}
