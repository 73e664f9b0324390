/*
 * Holds the headers of a WebSocket handshake response and returns the live map, so callers can
 * change them in place. The no-argument form starts with an empty HashMap; the other wraps the
 * given headers in a CaseInsensitiveHeaderNameMap.
 */
package jeus.websocket.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;

import jeus.websocket.CaseInsensitiveHeaderNameMap;

public class WebSocketHandShakeResponseImpl implements HandshakeResponse {

    private Map<String, List<String>> headers = new HashMap<>();

    public WebSocketHandShakeResponseImpl() {

    }

    public WebSocketHandShakeResponseImpl(Map<String, List<String>> headers) {
        this.headers = new CaseInsensitiveHeaderNameMap (headers,true);
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
