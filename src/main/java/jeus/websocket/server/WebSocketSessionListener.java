// SKELETON
package jeus.websocket.server;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class WebSocketSessionListener implements HttpSessionListener {
    public WebSocketSessionListener(WebSocketServerContainer container) { }
    public void sessionCreated(HttpSessionEvent se) { }
    public void sessionDestroyed(HttpSessionEvent se) { }
}
