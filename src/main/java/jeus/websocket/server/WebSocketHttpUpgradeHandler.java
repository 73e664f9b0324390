/*
 * Bridges a servlet HTTP upgrade to a WebSocket session. preInit must be called first with the
 * negotiated endpoint, config, extensions, subprotocol and transformation. init then takes the
 * upgraded connection, builds the remote endpoint, session and frame reader, opens the endpoint
 * and registers the session. It also attaches a WebSocketUpgradeHandler either to the WriteManager
 * or to the servlet socket. destroy closes the connection, and onError and close forward to the
 * endpoint and session.
 */
package jeus.websocket.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.http.WebConnectionImpl;
import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.upgrade.InternalClientId;
import jeus.servlet.webtob.upgrade.WebtoBClientWriter;
import jeus.servlet.webtob.upgrade.WriteManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.Transformation;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;
import jeus.websocket.server.webtob.WebSocketRemoteEndpointImplServerWebtoB;

public class WebSocketHttpUpgradeHandler implements HttpUpgradeHandler {

    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private Endpoint endpoint;
    private ServerEndpointConfig serverEndpointConfig;
    private WebSocketServerContainer webSocketServerContainer;
    private WebSocketHandShakeRequestImpl handshakeRequest;
    private List<Extension> negotiatedExtensions;
    private String subProtocol;
    private Transformation transformation;
    private Map<String, String> pathParameters;
    private boolean secure;


    private WebConnection connection;
    private WebSocketFrameServer webSocketFrameServer;
    private WebSocketSession webSocketSession;

    /**
     * Only stores the arguments; init checks that endpoint was set here and throws
     * IllegalStateException if not.
     */
    public void preInit(Endpoint endpoint, ServerEndpointConfig endpointConfig,
                                  WebSocketServerContainer webSocketServerContainer, WebSocketHandShakeRequestImpl handshakeRequest, List<Extension> negotiatedExtensions, String subProtocol, Transformation transformation,
                                  Map<String, String> pathParameters, boolean secure) {
        this.endpoint = endpoint;
        this.serverEndpointConfig = endpointConfig;
        this.webSocketServerContainer = webSocketServerContainer;
        this.handshakeRequest = handshakeRequest;
        this.negotiatedExtensions = negotiatedExtensions;
        this.subProtocol = subProtocol;
        this.transformation = transformation;
        this.pathParameters = pathParameters;
        this.secure = secure;
    }

    public void init(WebConnection connection) {
        if (endpoint == null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0005));
        }

        this.connection = connection;
        ServletInputStream servletInputStream = null;
        try {
            // Failure to get the streams becomes IllegalStateException, so init fails before any
            // session exists.
            servletInputStream =  connection.getInputStream();
            connection.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        try {
            WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer;
            // Requires the WebConnection to be a WebConnectionImpl; any other implementation
            // throws ClassCastException here.
            WebConnectionImpl connectionImpl = (WebConnectionImpl)connection;
            ConnectionWriter writer = connectionImpl.getConnectionWriter();
            // A WebtoBClientWriter selects WebSocketRemoteEndpointImplServerWebtoB; any other
            // writer uses the generic remote endpoint with the same writer.
            if (writer instanceof WebtoBClientWriter) {
                webSocketRemoteEndpointImplServer = new WebSocketRemoteEndpointImplServerWebtoB(connection, writer,
                        webSocketServerContainer);
            } else {
                webSocketRemoteEndpointImplServer = new WebSocketRemoteEndpointImplServer(connection, writer,
                        webSocketServerContainer);
            }

            // The handshake's peer info, prefixed with "peer=", labels this session.
            webSocketSession = new WebSocketSession(
                    endpoint, webSocketRemoteEndpointImplServer, webSocketServerContainer, handshakeRequest,
                    negotiatedExtensions, subProtocol, pathParameters, secure, serverEndpointConfig,
                    "peer=" + handshakeRequest.getPeerInfo(), transformation);
            if (logger.isLoggable(JeusMessage_WebSocketServer._0016_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0016_LEVEL, JeusMessage_WebSocketServer._0016, webSocketSession);
            }

            // The frame reader is built after the session it feeds. The remote endpoint then takes
            // the reader's transformation, so reading and writing use the same Transformation.
            webSocketFrameServer = new WebSocketFrameServer(servletInputStream, webSocketSession, transformation);
            webSocketRemoteEndpointImplServer.setTransformation(webSocketFrameServer.getTransformation());

            // onOpen runs before the session is registered with the container and before the
            // upgrade handler below is attached.
            endpoint.onOpen(webSocketSession, serverEndpointConfig);
            webSocketServerContainer.registerSession(serverEndpointConfig.getPath(), webSocketSession);

            // Integer.MAX_VALUE effectively lifts the idle timeout for this long-lived connection.
            connectionImpl.setIdleTimeout(Integer.MAX_VALUE);


            ServletSocket socket = connectionImpl.getServletSocket();
            // For a WebtoBSocket, the handler is added to the WriteManager singleton under the
            // writer's client id with a null executor; the cast assumes the writer is then a
            // WebtoBClientWriter. Other sockets register it directly with their own executor.
            if (socket instanceof WebtoBSocket) {
                WriteManager writeManager = WriteManager.getInstance();
                InternalClientId clientId = ((WebtoBClientWriter)writer).getInternalClientId();
                writeManager.addUpgradeHandler(clientId,
                        new WebSocketUpgradeHandler(webSocketSession, null));

            } else {
                socket.registerUpgradeHandler(
                        new WebSocketUpgradeHandler(webSocketSession, socket.getExecutor()));
            }
        } catch (DeploymentException e) {
            // init cannot declare a checked exception, so DeploymentException from building the
            // session is wrapped unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing if init never set a connection. Otherwise it closes the connection and logs by
     * session id when a session exists, by connection otherwise; close failures are logged, not
     * propagated.
     */
    public void destroy() {
        if(connection != null) {

            try {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0015_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0015_LEVEL, JeusMessage_WebSocketServer._0015, webSocketSession == null ? connection : webSocketSession.getLoggableId());
                }
                connection.close();
            } catch(Exception e) {
                if(logger.isLoggable(JeusMessage_WebSocketServer._0006_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0006_LEVEL, JeusMessage_WebSocketServer._0006, webSocketSession == null ? connection : webSocketSession.getLoggableId(), e);
                }
            }
        }
    }

    void onError(Throwable throwable) {
        // Errors reach the endpoint only while the session is open; init must have created the
        // session first or this throws NullPointerException.
        if (webSocketSession.isOpen()) {
            endpoint.onError(webSocketSession, throwable);
        }
    }

    void close(CloseReason closeReason) {
        webSocketSession.onClose(closeReason);
    }

}
