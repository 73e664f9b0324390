// SKELETON
package jeus.websocket.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebSocketContextListener implements ServletContextListener {
    public void contextInitialized(ServletContextEvent sce) { }
    public void contextDestroyed(ServletContextEvent sce) { }
}
