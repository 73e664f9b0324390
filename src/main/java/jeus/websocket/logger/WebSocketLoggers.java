/*
 * Caches one JeusLogger per name. computeIfAbsent creates it on the first request, so every class
 * that asks for "jeus.websocket.server" shares one instance.
 */
package jeus.websocket.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.util.logging.JeusLogger;

public class WebSocketLoggers {

    private static final Map<String, JeusLogger> loggers = new ConcurrentHashMap<>();

    public static JeusLogger getLogger(String name) {
        return loggers.computeIfAbsent(name, JeusLogger::new);
    }
}
