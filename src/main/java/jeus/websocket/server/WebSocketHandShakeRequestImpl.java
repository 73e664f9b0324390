/*
 * Captures a servlet request's headers, parameters, query string, URI, peer address, principal and
 * existing HTTP session into fields at construction, so the HandshakeRequest getters return stored
 * values. Only isUserInRole still reads the request itself.
 */
package jeus.websocket.server;

import java.net.URI;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        // Each header name maps to all of its values in request order, so a repeated header keeps
        // every value.
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, Collections.list(request.getHeaders(name)));
        }
        request.getParameterMap().forEach((name, values) -> parameterMap.put(name, Arrays.asList(values)));
        queryString = request.getQueryString();
        // The query string is appended back because getRequestURI leaves it out; e.g. /chat with
        // query room=1 gives the URI /chat?room=1.
        requestURI = URI.create(queryString == null ? request.getRequestURI() : request.getRequestURI() + "?" + queryString);
        peerInfo = request.getRemoteAddr() + ":" + request.getRemotePort();
        userPrincipal = request.getUserPrincipal();
        this.request = request;
        // getSession(false) yields null when the request has no session, rather than creating one
        // during the handshake.
        httpSession = request.getSession(false);
    }

    /** Remote address and port, as "address:port". */
    public String getPeerInfo() { return peerInfo; }
    /**
     * Headers and parameters are handed out as read-only map views over the copies.
     */
    @Override
    public Map<String, List<String>> getHeaders() { return Collections.unmodifiableMap(headers); }
    @Override
    public Principal getUserPrincipal() { return userPrincipal; }
    @Override
    public URI getRequestURI() { return requestURI; }
    /**
     * Answered by the request itself, not by a copied value.
     */
    @Override
    public boolean isUserInRole(String role) { return request.isUserInRole(role); }
    @Override
    public Object getHttpSession() { return httpSession; }
    @Override
    public Map<String, List<String>> getParameterMap() { return Collections.unmodifiableMap(parameterMap); }
    @Override
    public String getQueryString() { return queryString; }
}
