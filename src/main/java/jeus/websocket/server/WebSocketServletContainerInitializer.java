/*
 * Runs at web-module startup with the classes matching the HandlesTypes list, and registers
 * WebSocket endpoints on a new server container. It returns early when the context has no
 * WebSocket descriptor or when no classes were found. Otherwise init creates the container,
 * publishes it as a context attribute and adds listeners. Scanned classes are sorted into
 * ServerApplicationConfig instances, Endpoint subclasses and ServerEndpoint-annotated classes, and
 * the configs, if there are any, choose which endpoints are added. An exception during scanning or
 * registration empties the working sets and marks the container's deployment failed.
 */
package jeus.websocket.server;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import jeus.deploy.deployer.ModuleDeployer;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.descriptor.WebSocketDescriptor;
import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

@HandlesTypes({ServerEndpoint.class, ServerApplicationConfig.class, Endpoint.class})
public class WebSocketServletContainerInitializer implements ServletContainerInitializer {

    private final static JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private static final String DEFAULT_SERVER_ENDPOINT_CONFIG_CLASS_NAME
            = "javax.websocket.server.DefaultServerEndpointConfig";

    @Override
    public void onStartup(Set<Class<?>> clazzes, ServletContext ctx) throws ServletException {
        // The cast assumes the engine passes its own Context; the descriptor read through it
        // decides whether WebSocket support is configured at all.
        Context context = (Context) ctx;
        WebSocketDescriptor webSocketDescriptor = context.getContextDescriptor().getWebSocketDescriptor();
        if(webSocketDescriptor == null) {
            // no configuration by webSocket section in web.xml
            return;
        }

        // A null or empty scan returns before init, so no container, attribute or listener is set
        // up for this context.
        if (clazzes == null || clazzes.isEmpty()) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0026_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0026_LEVEL,
                        JeusMessage_WebSocketServer._0026);
            }
            return;
        }

        if (logger.isLoggable(JeusMessage_WebSocketServer._0027_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0027_LEVEL,
                    JeusMessage_WebSocketServer._0027, clazzes.toString());
        }

        // Passing true also registers a WebSocketContextListener, which init adds only on this
        // path.
        WebSocketServerContainer webSocketServerContainer = init(ctx, true);

        Set<ServerApplicationConfig> serverApplicationConfigs = new HashSet<>();
        Set<Class<? extends Endpoint>> scannedEndpointClazzes = new HashSet<>();
        Set<Class<?>> scannedPojoEndpoints = new HashSet<>();

        try {
            WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
            // Derives the API package prefix from a known API class:
            // javax.websocket.ContainerProvider becomes javax.websocket., with the trailing dot
            // kept, so API types that match the handled types are skipped below.
            String webSocketPackage = ContainerProvider.class.getName();
            webSocketPackage = webSocketPackage.substring(0,webSocketPackage.lastIndexOf('.') + 1);
            for (Class<?> clazz : clazzes) {
                int modifiers = clazz.getModifiers();
                if (!Modifier.isPublic(modifiers)
                        || Modifier.isAbstract(modifiers) || clazz.getName().startsWith(webSocketPackage)) {
                    //가능한 지점까지 미리 검사해서 걸러낸다.
                    continue;
                }
                if (ServerApplicationConfig.class.isAssignableFrom(clazz)) {
                    // A CDI-managed instance is preferred; otherwise the class is created
                    // reflectively, and a failure there falls into the catch below.
                    Object beanInstance = ((ModuleDeployer) webModuleDeployer).findCDIManagedBean(clazz);
                    if (beanInstance == null) {
                        beanInstance = clazz.newInstance();
                    }
                    serverApplicationConfigs.add((ServerApplicationConfig) beanInstance);
                }
                // These checks are independent, so one class may be added to more than one set.
                if (Endpoint.class.isAssignableFrom(clazz)) {
                    scannedEndpointClazzes.add((Class<? extends Endpoint>) clazz);
                }
                if(clazz.isAnnotationPresent(ServerEndpoint.class)) {
                    scannedPojoEndpoints.add(clazz);
                }
            }
        } catch (Exception e) {
            // Scanning is all-or-nothing: on any failure every collected set is emptied, so the
            // code below deploys nothing, and the container is marked failed.
            scannedEndpointClazzes.clear();
            scannedPojoEndpoints.clear();
            serverApplicationConfigs.clear();
            webSocketServerContainer.failDeployment();
        }

        Set<ServerEndpointConfig> filteredEndpointConfigs = new HashSet<>();
        Set<Class<?>> filteredPojoEndpoints = new HashSet<>();

        // Without any ServerApplicationConfig, every annotated endpoint is deployed but scanned
        // Endpoint subclasses are not, since only the configs produce ServerEndpointConfig
        // instances here.
        if(serverApplicationConfigs.isEmpty()) {
            filteredPojoEndpoints.addAll(scannedPojoEndpoints);
        } else {
            for (ServerApplicationConfig serverApplicationConfig : serverApplicationConfigs) {
                // Each config gets a fresh copy of the scanned set, so a config that alters its
                // argument cannot change what the next one sees; the results of all configs are
                // unioned and null results are ignored.
                Set<ServerEndpointConfig> configFilteredEndpoints =
                        serverApplicationConfig.getEndpointConfigs(new HashSet<>(scannedEndpointClazzes));
                if (configFilteredEndpoints != null) {
                    filteredEndpointConfigs.addAll(configFilteredEndpoints);
                }

                Set<Class<?>> configFilteredPojos =
                        serverApplicationConfig.getAnnotatedEndpointClasses(new HashSet<>(scannedPojoEndpoints));
                if (configFilteredPojos != null) {
                    filteredPojoEndpoints.addAll(configFilteredPojos);
                }

                if (logger.isLoggable(JeusMessage_WebSocketServer._0031_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0031_LEVEL,
                            JeusMessage_WebSocketServer._0031,
                            serverApplicationConfig.getClass().getName());
                }
            }

            // Logs only when configs exist but together selected nothing, naming the configs.
            if (logger.isLoggable(JeusMessage_WebSocketServer._0028_LEVEL)
                    && filteredEndpointConfigs.isEmpty()
                    && filteredPojoEndpoints.isEmpty()) {
                logger.log(JeusMessage_WebSocketServer._0028_LEVEL,
                        JeusMessage_WebSocketServer._0028, serverApplicationConfigs);
            }
        }

        try {
            for (ServerEndpointConfig config : filteredEndpointConfigs) {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0030_LEVEL)) {
                    String configName = config.getClass().getCanonicalName();
                    logger.log(JeusMessage_WebSocketServer._0030_LEVEL,
                            JeusMessage_WebSocketServer._0030,
                            config.getEndpointClass().getCanonicalName(),
                            configName.equals(DEFAULT_SERVER_ENDPOINT_CONFIG_CLASS_NAME) ? "Pojo EndpointConfig class" : configName);
                }
                webSocketServerContainer.addEndpoint(config);
            }

            for (Class<?> clazz : filteredPojoEndpoints) {
                webSocketServerContainer.addEndpoint(clazz, true);
            }

        } catch (Exception e) {
            // A failure while adding any endpoint stops the remaining registrations, empties all
            // working sets and marks the deployment failed.
            scannedEndpointClazzes.clear();
            scannedPojoEndpoints.clear();
            serverApplicationConfigs.clear();
            filteredEndpointConfigs.clear();
            filteredPojoEndpoints.clear();
            webSocketServerContainer.failDeployment();
        }
    }

    // Creates the container and wires it into the context: it is published under the
    // javax.websocket.server.ServerContainer attribute for applications to look up, set as the
    // context's management view, and given a WebSocketSessionListener. The context listener is
    // added only when initBySciMechanism is true.
    static WebSocketServerContainer init(ServletContext servletContext, boolean initBySciMechanism) {
        WebSocketServerContainer webSocketServerContainer = new WebSocketServerContainer(servletContext);
        servletContext.setAttribute(
                "javax.websocket.server.ServerContainer",
                webSocketServerContainer);

        ((Context)servletContext).setWebSocketServerContainerManagementView(webSocketServerContainer);
        servletContext.addListener(new WebSocketSessionListener(webSocketServerContainer));
        if(initBySciMechanism) {
            servletContext.addListener(new WebSocketContextListener());
        }

        return webSocketServerContainer;
    }
}
