package jeus.websocket.server;

import java.net.URI;
import java.security.Principal;
import java.util.*;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.HandshakeRequest;

import jeus.websocket.CaseInsensitiveHeaderNameMap;

public class WebSocketHandShakeRequestImpl implements HandshakeRequest {

    private final Map<String, List<String>> headers = new CaseInsensitiveHeaderNameMap(null, false);
    private final Map<String, List<String>> parameterMap = new HashMap<>();
    private final URI requestURI;
    private final String queryString;
    private final String peerInfo;
    private final Principal userPrincipal;
    private final HttpServletRequest request;
    private final Object httpSession;

    /** Copies what it needs from the request, which is not used after the handshake. */
    public WebSocketHandShakeRequestImpl(HttpServletRequest request) {
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, Collections.list(request.getHeaders(name)));
        }
        request.getParameterMap().forEach((name, values) -> parameterMap.put(name, Arrays.asList(values)));
        queryString = request.getQueryString();
        requestURI = URI.create(queryString == null ? request.getRequestURI() : request.getRequestURI() + "?" + queryString);
        peerInfo = request.getRemoteAddr() + ":" + request.getRemotePort();
        userPrincipal = request.getUserPrincipal();
        this.request = request;
        httpSession = request.getSession(false);
    }

    /** Remote address and port, as "address:port". */
    public String getPeerInfo() { return peerInfo; }
    public Map<String, List<String>> getHeaders() { return Collections.unmodifiableMap(headers); }
    public Principal getUserPrincipal() { return userPrincipal; }
    public URI getRequestURI() { return requestURI; }
    public boolean isUserInRole(String role) { return request.isUserInRole(role); }
    public Object getHttpSession() { return httpSession; }
    public Map<String, List<String>> getParameterMap() { return Collections.unmodifiableMap(parameterMap); }
    public String getQueryString() { return queryString; }
}
