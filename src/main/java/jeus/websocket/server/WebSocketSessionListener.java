/*
 * Passes the id of each destroyed HTTP session to the container, which closes the WebSocket
 * sessions opened under it; session creation needs no action.
 */
package jeus.websocket.server;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Closes the WebSocket sessions opened under an HTTP session when that session ends.
 */
public class WebSocketSessionListener implements HttpSessionListener {

    private final WebSocketServerContainer webSocketServerContainer;

    /**
     * The container is required: a null one fails only when a session ends, at the call in
     * sessionDestroyed.
     */
    public WebSocketSessionListener(WebSocketServerContainer webSocketServerContainer) {
        this.webSocketServerContainer = webSocketServerContainer;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        webSocketServerContainer.closeAuthenticatedSession(se.getSession().getId());
    }
}
