package jeus.websocket.server;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Sets the container up for a web.xml that declares this listener, and closes its sessions when
 * the web application stops.
 */
public class WebSocketContextListener implements ServletContextListener {

    private static final String SERVER_CONTAINER = "javax.websocket.server.ServerContainer";

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        if (servletContext.getAttribute(SERVER_CONTAINER) == null) {
            WebSocketServletContainerInitializer.init(servletContext, false);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        Object container = sce.getServletContext().getAttribute(SERVER_CONTAINER);
        if (container instanceof WebSocketServerContainer) {
            ((WebSocketServerContainer) container).destroy();
        }
    }
}
