/*
 * Acts as the I/O-side handler for an upgraded WebSocket connection: process turns bytes read from
 * the socket into messages, and dispatch runs them. process hands the buffer to the session's
 * frame reader and maps its result to a ParseResult: more bytes needed, nothing yet, or a message
 * to run. Read errors become a WebSocketCloseMessage carrying a close reason, so a failing
 * connection is closed through the same dispatch path. dispatch runs each message's Processor on
 * the executor, or on the calling thread when there is none, and tells the stream handler when
 * processing has ended.
 */
package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.Executor;

import javax.websocket.CloseReason;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.Processable;
import jeus.servlet.engine.Processor;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;
import jeus.util.logging.JeusLogger;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketUpgradeHandler extends UpgradeHandler {
    private final static JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private final WebSocketSession webSocketSession;
    private final Executor executor;
    public WebSocketUpgradeHandler(WebSocketSession webSocketSession, Executor executor) {
        this.webSocketSession = webSocketSession;
        this.executor = executor;
    }

    @Override
    public ParseResult process(Buffer buffer) throws IOException {
        WebSocketFrameReader webSocketFrameReader = webSocketSession.getWebSocketFrameReader();
        long requireSize = 0L;
        try {
            // The buffer is flipped so the reader can consume from it, then compacted so unread
            // bytes move to the front and the next read appends after them.
            buffer.flip();
            WebSocketFrameReader.ProcessResult result = webSocketFrameReader.process(buffer);
            buffer.compact();
            // A positive value is passed to underflow as the required size, capped to fit an int;
            // for example, 5,000,000,000 becomes 2,147,483,647.
            if(result.value > 0L) {
                if(result.value > Integer.MAX_VALUE) {
                    requireSize = Integer.MAX_VALUE;
                } else {
                    requireSize = result.value;
                }
                return ParseResult.underflow((int) requireSize);
            } else if(result.message == null) {
                return null;
            } else {
                return ParseResult.doneAndBusy(result.message);
            }
        } catch (WebSocketIOException e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL,
                        JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), e);
            }
            // A protocol error carries its own close reason, while EOF and other I/O errors below
            // close with CLOSED_ABNORMALLY and the exception message.
            return ParseResult.done(new WebSocketCloseMessage(webSocketSession, e.getCloseReason()));
        } catch (EOFException e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL,
                        JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), e);
            }
            return ParseResult.done(new WebSocketCloseMessage(webSocketSession, new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, e.getMessage())));
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0014_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0014_LEVEL,
                        JeusMessage_WebSocketServer._0014, webSocketSession.getLoggableId(), e);
            }
            return ParseResult.done(new WebSocketCloseMessage(webSocketSession, new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, e.getMessage())));
        } catch (Throwable t) {
            // Any other failure is not logged here and, unlike the I/O cases, is returned through
            // doneAndBusy, like a normal message.
            return ParseResult.doneAndBusy(new WebSocketCloseMessage(webSocketSession, new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, t.getMessage())));
        }
    }

    @Override
    public HttpResponse upgrade(NIOStreamHandler streamHandler, HttpRequest request) throws IOException {
        return null;
    }

    @Override
    public void dispatch(Object message, StreamHandler reader) {
        Processable processable = (Processable)message;
        Processor processor = processable.getProcessor();
        final NIOStreamHandler nioStreamHandler = (NIOStreamHandler)reader;
        // The callback tells the stream handler when this message's processing has ended,
        // whichever thread runs it, so it is set before the processor is started.
        processor.setPostCallback(new Processor.PostCallback() {
            @Override
            public void callback() {
                nioStreamHandler.notifyMessageProcessDone();
            }
        });
        // Without an executor, the processor runs synchronously on the thread that called
        // dispatch.
        if (executor != null) {
            executor.execute(processor);
        } else {
            processor.run();
        }
    }
}
