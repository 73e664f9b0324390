/*
 * Wraps a WebSocketMessage as a servlet-engine Processor, so the message is processed on whichever
 * thread runs the processor, and it reports a roomSize of zero.
 */
package jeus.websocket.server;

import jeus.servlet.engine.Processor;
import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;

public class WebSocketProcessor extends Processor {
    private final static JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private final WebSocketMessage message;
    public WebSocketProcessor(WebSocketMessage message) {
        this.message = message;
    }

    @Override
    public void _run() {
        message.process();
    }

    @Override
    public int roomSize() {
        return 0;
    }
}
