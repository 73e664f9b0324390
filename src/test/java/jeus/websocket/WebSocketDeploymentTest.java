/*
 * Starts a server with chosen endpoint, config and listener classes and checks what gets deployed,
 * through handshakes and echoed messages. A ServerApplicationConfig picks the endpoints, and
 * listeners can add endpoints through the ServerContainer context attribute. Any deployment
 * failure leaves no endpoint served. It also checks handshake answers, and which endpoint classes
 * and path templates addEndpoint rejects.
 */
package jeus.websocket;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.After;
import org.junit.Test;

import example.EchoEndpoint;
import jeus.servlet.engine.StandInServer;
import jeus.websocket.server.WebSocketContextListener;

public class WebSocketDeploymentTest {

    /**
     * Answers text with the room path segment prefixed; its two subprotocols let handshakeRules
     * check which one the server picks.
     */
    @ServerEndpoint(value = "/rooms/{room}", subprotocols = {"chat", "superchat"})
    public static class RoomEndpoint {
        @OnMessage
        public String onMessage(String text, @PathParam("room") String room) {
            return room + ":" + text;
        }
    }

    /**
     * An Endpoint subclass, deployable only through a ServerEndpointConfig; it registers a whole
     * text handler when a session opens.
     */
    public static class ProgrammaticEndpoint extends Endpoint {
        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String text) {
                    session.getAsyncRemote().sendText("prog:" + text);
                }
            });
        }
    }

    public static class AppConfig implements ServerApplicationConfig {
        @Override
        public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
            // Returns /prog whatever was scanned, and the method below returns only RoomEndpoint,
            // so a scanned EchoEndpoint is left out.
            return Collections.singleton(ServerEndpointConfig.Builder.create(ProgrammaticEndpoint.class, "/prog").build());
        }

        @Override
        public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
            return Collections.<Class<?>>singleton(RoomEndpoint.class);
        }
    }

    public static class NoDefaultConstructorConfig extends AppConfig {
        /**
         * Having no no-argument constructor, this config cannot be created by the container;
         * failedDeploymentServesNoEndpoint expects the whole deployment to fail.
         */
        public NoDefaultConstructorConfig(String unused) {
        }
    }

    public static class AddingListener implements ServletContextListener {
        @Override
        public void contextInitialized(ServletContextEvent sce) {
            // The container is read from the context attribute named after the ServerContainer
            // class, so it must be set before this listener runs.
            ServerContainer container = (ServerContainer) sce.getServletContext().getAttribute(ServerContainer.class.getName());
            try {
                container.addEndpoint(ServerEndpointConfig.Builder.create(ProgrammaticEndpoint.class, "/added").build());
            } catch (DeploymentException e) {
                // contextInitialized cannot throw the checked DeploymentException, so it is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void contextDestroyed(ServletContextEvent sce) {
        }
    }

    @ServerEndpoint("/twice")
    public static class TwoTextHandlers {
        @OnMessage
        public void one(String text) {
        }

        @OnMessage
        public void two(String text, Session session) {
        }
    }

    /** Deploys /prog, then fails on TwoTextHandlers. */
    public static class GoodFirstConfig extends AppConfig {
        @Override
        public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
            return Collections.<Class<?>>singleton(TwoTextHandlers.class);
        }
    }

    /** Fails on TwoTextHandlers before RoomEndpoint. */
    public static class BadFirstConfig extends AppConfig {
        @Override
        public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
            // RoomEndpoint stays the annotated endpoint inherited from AppConfig, while the
            // programmatic list holds the invalid class.
            return Collections.singleton(ServerEndpointConfig.Builder.create(TwoTextHandlers.class, "/twice").build());
        }
    }

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Opens a connection, sends one final text frame and returns the first text reply.
     */
    private String exchange(String path, String text) throws Exception {
        WsClient client = WsClient.open(server.getPort(), path);
        assertTrue(client.head, client.head.startsWith("HTTP/1.1 101"));
        client.send(0x81, text);
        return client.readText();
    }

    @Test
    public void serverApplicationConfigSelectsWhatIsDeployed() throws Exception {
        server = StandInServer.start(0, false, EchoEndpoint.class, RoomEndpoint.class, ProgrammaticEndpoint.class, AppConfig.class);
        assertEquals("lobby:hi", exchange("/rooms/lobby", "hi"));
        assertEquals("prog:hi", exchange("/prog", "hi"));
        // EchoEndpoint was scanned, but AppConfig did not select it, so its upgrade gets 404.
        assertTrue(WsClient.open(server.getPort(), "/echo").head.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void annotatedEndpointsWithoutConfigAndListenerAddedEndpoint() throws Exception {
        // With no config class, the scanned annotated EchoEndpoint is deployed, and
        // ProgrammaticEndpoint is reachable only at the path AddingListener adds.
        server = StandInServer.start(0, false, EchoEndpoint.class, ProgrammaticEndpoint.class, AddingListener.class);
        assertEquals("hello", exchange("/echo", "hello"));
        assertEquals("prog:x", exchange("/added", "x"));
        // An Endpoint class is deployed only through a config.
        assertTrue(WsClient.open(server.getPort(), "/prog").head.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void contextListenerSetsTheContainerUpWithoutTheScan() throws Exception {
        // No endpoint classes are given, so WebSocketContextListener alone must create the
        // container that AddingListener reads.
        server = StandInServer.start(0, false, WebSocketContextListener.class, AddingListener.class);
        assertEquals("prog:x", exchange("/added", "x"));
    }

    @Test
    public void failedDeploymentServesNoEndpoint() throws Exception {
        server = StandInServer.start(0, false, EchoEndpoint.class, NoDefaultConstructorConfig.class);
        assertTrue(WsClient.open(server.getPort(), "/echo").head.startsWith("HTTP/1.1 404"));
        ServerContainer container = (ServerContainer) server.getContext().getAttribute(ServerContainer.class.getName());
        try {
            // After a failed deployment the container refuses even a valid endpoint.
            container.addEndpoint(EchoEndpoint.class);
            fail();
        } catch (DeploymentException expected) {
        }
        // Valid and invalid endpoints in either order must leave /prog, /rooms/a and /twice all
        // unserved.
        for (Class<?> config : new Class<?>[] {GoodFirstConfig.class, BadFirstConfig.class}) {
            server.stop();
            server = StandInServer.start(0, false, RoomEndpoint.class, ProgrammaticEndpoint.class, TwoTextHandlers.class, config);
            for (String path : new String[] {"/prog", "/rooms/a", "/twice"}) {
                assertTrue(config + path, WsClient.open(server.getPort(), path).head.startsWith("HTTP/1.1 404"));
            }
        }
    }

    @Test
    public void handshakeRules() throws Exception {
        server = StandInServer.start(0, false, RoomEndpoint.class);
        int port = server.getPort();
        // The client offers foo first, which the endpoint lacks, so the server chooses superchat.
        String head = new WsClient(port, "/rooms/a", WsClient.UPGRADE + "\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: foo, superchat").head;
        assertTrue(head, head.contains("HTTP/1.1 101") && head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=")
                && head.contains("Sec-WebSocket-Protocol: superchat"));
        head = new WsClient(port, "/rooms/a", WsClient.UPGRADE + "\r\nSec-WebSocket-Version: 8").head;
        // An unsupported version gets 426, naming the version the server supports.
        assertTrue(head, head.startsWith("HTTP/1.1 426") && head.contains("Sec-WebSocket-Version: 13"));
        // Upgrade and version headers alone, without WsClient.UPGRADE's headers, get 400.
        assertTrue(new WsClient(port, "/rooms/a", "Upgrade: websocket\r\nSec-WebSocket-Version: 13").head.startsWith("HTTP/1.1 400"));
        // A request with no upgrade headers is not served at the WebSocket path and gets 404.
        assertTrue(new WsClient(port, "/rooms/a", "Accept: */*").head.startsWith("HTTP/1.1 404"));
        // A path with an extra segment matches no template.
        assertTrue(WsClient.open(port, "/rooms/a/b").head.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void badEndpointsAreDeploymentErrors() throws Exception {
        server = StandInServer.start(0, false, RoomEndpoint.class);
        ServerContainer container = (ServerContainer) server.getContext().getAttribute(ServerContainer.class.getName());
        // addEndpoint(Class) takes only annotated endpoints, so ProgrammaticEndpoint fails as well
        // as the class with two text handlers.
        Class<?>[] bad = {TwoTextHandlers.class, ProgrammaticEndpoint.class};
        for (Class<?> clazz : bad) {
            try {
                container.addEndpoint(clazz);
                fail(clazz.getName());
            } catch (DeploymentException expected) {
            }
        }
        // Rejected templates: one equivalent to the deployed /rooms/{room}, one repeating a
        // variable name and one with an unclosed brace.
        for (String path : new String[] {"/rooms/{other}", "/x/{a}/{a}", "/x/{a"}) {
            try {
                container.addEndpoint(ServerEndpointConfig.Builder.create(ProgrammaticEndpoint.class, path).build());
                fail(path);
            } catch (DeploymentException expected) {
            }
        }
    }
}
