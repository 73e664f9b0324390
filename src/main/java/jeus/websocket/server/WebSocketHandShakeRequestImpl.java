// SKELETON
package jeus.websocket.server;

import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.HandshakeRequest;

public class WebSocketHandShakeRequestImpl implements HandshakeRequest {
    /** Copies what it needs from the request, which is not used after the handshake. */
    public WebSocketHandShakeRequestImpl(HttpServletRequest request) { }
    /** Remote address and port, as "address:port". */
    public String getPeerInfo() { return null; }
    public Map<String, List<String>> getHeaders() { return null; }
    public Principal getUserPrincipal() { return null; }
    public URI getRequestURI() { return null; }
    public boolean isUserInRole(String role) { return false; }
    public Object getHttpSession() { return null; }
    public Map<String, List<String>> getParameterMap() { return null; }
    public String getQueryString() { return null; }
}
