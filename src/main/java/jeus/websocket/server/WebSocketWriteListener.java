/*
 * Handles write failures on an upgraded WebSocket connection by logging them, passing the error to
 * the upgrade handler and closing the remote endpoint.
 */
package jeus.websocket.server;

import java.io.IOException;

import javax.servlet.WriteListener;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

class WebSocketWriteListener implements WriteListener {
    private final static JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private final WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler;
    private final WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer;

    WebSocketWriteListener(WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler, WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer) {
        this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
        this.webSocketRemoteEndpointImplServer = webSocketRemoteEndpointImplServer;
    }

    @Override
    public void onWritePossible() throws IOException {

    }

    @Override
    public void onError(Throwable t) {
        // The log names this listener's class so the source of the write error is visible.
        if (logger.isLoggable(JeusMessage_WebSocketServer._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0018_LEVEL, JeusMessage_WebSocketServer._0018, this.getClass().getSimpleName(), t);
        }
        // The upgrade handler receives the error first, and only then is the remote endpoint
        // closed.
        webSocketHttpUpgradeHandler.onError(t);
        webSocketRemoteEndpointImplServer.close();
    }
}
