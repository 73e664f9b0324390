/*
 * Adapts an annotated endpoint object to the Endpoint callbacks. Mapping scans the class's public
 * methods once for @OnOpen, @OnClose, @OnError and @OnMessage and records how each parameter is
 * filled; an instance pairs one object with that Mapping. onOpen must run first, because it stores
 * the session the other calls read and registers one message handler per message method before it
 * calls the open method. Exceptions from the open and close methods go to onError, while those
 * from message methods are thrown to the handler's caller.
 */
package jeus.websocket.server;

import static jeus.websocket.logger.message.JeusMessage_WebSocketServer.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.PathParam;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WrappedMessageHandler;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.util.ExceptionUtils;

/** An Endpoint made of an @ServerEndpoint instance. */
public class WebSocketPojoEndpoint extends Endpoint {

    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private static final int OPEN = 0;
    private static final int CLOSE = 1;
    private static final int ERROR = 2;
    private static final int TEXT = 3;
    private static final int BINARY = 4;
    private static final int PONG = 5;

    private final Object pojo;
    private final Mapping mapping;
    private Session session;

    public WebSocketPojoEndpoint(Object pojo, Mapping mapping) {
        this.pojo = pojo;
        this.mapping = mapping;
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        this.session = session;
        // A byte[] binary method is still registered for ByteBuffer, and deliver copies the buffer
        // into an array. A boolean parameter marks the method as partial, so it receives each
        // fragment with its last flag.
        for (int i = TEXT; i <= PONG; i++) {
            if (mapping.methods[i] != null) {
                Class<?> type;
                if (i == TEXT) {
                    type = String.class;
                } else if (i == BINARY) {
                    type = ByteBuffer.class;
                } else {
                    type = PongMessage.class;
                }
                if (mapping.has(i, boolean.class)) {
                    session.addMessageHandler((Class<Object>) type, new PartialHandler(i));
                } else {
                    session.addMessageHandler((Class<Object>) type, new WholeHandler(i));
                }
            }
        }
        call(OPEN, config);
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        call(CLOSE, closeReason);
    }

    /**
     * Failures of the open or close method reach onError along with the session stored by onOpen.
     */
    private void call(int kind, Object extra) {
        try {
            invoke(kind, extra, false);
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
            onError(session, t);
        }
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        // A failing error method replaces the original throwable, so the log then shows that
        // failure; with no error method the original is logged.
        try {
            if (mapping.methods[ERROR] != null) {
                invoke(ERROR, throwable, false);
                return;
            }
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
            throwable = t;
        }
        if (logger.isLoggable(_0069_LEVEL)) {
            logger.log(_0069_LEVEL, _0069, session.getId(), throwable);
        }
    }

    /** Calls the method of a kind; extra fills its EndpointConfig, CloseReason, Throwable or message. */
    private Object invoke(int kind, Object extra, boolean last) throws Throwable {
        Method method = mapping.methods[kind];
        if (method == null) {
            return null;
        }
        // Cloned because the recorded list is shared by every instance using this Mapping. A path
        // parameter name becomes that parameter's value, Session and boolean become the session
        // and the last flag, and any other slot takes extra.
        Object[] args = mapping.kinds[kind].clone();
        for (int p = 0; p < args.length; p++) {
            Object parameter = args[p];
            if (parameter instanceof String) {
                args[p] = session.getPathParameters().get(parameter);
            } else if (parameter == Session.class) {
                args[p] = session;
            } else if (parameter == boolean.class) {
                args[p] = last;
            } else {
                args[p] = extra;
            }
        }
        try {
            return method.invoke(pojo, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers and onError see the method's own
            // exception.
            throw e.getCause();
        }
    }

    /** Calls an @OnMessage method and sends its result back; failures are thrown as they are. */
    private void deliver(int kind, Object message, boolean last) {
        try {
            // The buffer's remaining content is copied only when the method declares byte[], and
            // the copy advances the buffer's position to its limit.
            if (message instanceof ByteBuffer && mapping.has(kind, byte[].class)) {
                ByteBuffer byteBuffer = (ByteBuffer) message;
                message = new byte[byteBuffer.remaining()];
                byteBuffer.get((byte[]) message);
            }
            Object result = invoke(kind, message, last);
            // A non-null return value is sent back to the peer as a reply.
            if (result != null) {
                session.getBasicRemote().sendObject(result);
            }
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /** Throws the throwable as it is, even a checked one. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable throwable) throws T {
        // The unchecked cast to a type parameter lets checked exceptions leave deliver, and so the
        // message handlers, without a throws clause.
        throw (T) throwable;
    }

    private abstract class Handler implements WrappedMessageHandler {
        final int kind;

        Handler(int kind) {
            this.kind = kind;
        }

        @Override
        public long getMaxMessageSize() {
            // Handlers exist only for kinds that onOpen found a method for, so methods[kind] is
            // non-null here.
            return mapping.methods[kind].getAnnotation(OnMessage.class).maxMessageSize();
        }
    }

    private class WholeHandler extends Handler implements MessageHandler.Whole<Object> {
        WholeHandler(int kind) {
            super(kind);
        }

        @Override
        public void onMessage(Object message) {
            deliver(kind, message, true);
        }
    }

    private class PartialHandler extends Handler implements MessageHandler.Partial<Object> {
        PartialHandler(int kind) {
            super(kind);
        }

        @Override
        public void onMessage(Object message, boolean last) {
            deliver(kind, message, last);
        }
    }

    /** The event methods of a class by kind, each parameter as a @PathParam name or its type. */
    public static final class Mapping {
        /**
         * Both arrays have one slot per kind, OPEN through PONG; a null methods slot means the
         * class has no method of that kind.
         */
        final Method[] methods = new Method[6];
        final Object[][] kinds = new Object[6][];

        public Mapping(Class<?> endpointClass) throws DeploymentException {
            for (Method method : endpointClass.getMethods()) {
                int kind;
                if (method.isAnnotationPresent(OnOpen.class)) {
                    kind = OPEN;
                } else if (method.isAnnotationPresent(OnClose.class)) {
                    kind = CLOSE;
                } else if (method.isAnnotationPresent(OnError.class)) {
                    kind = ERROR;
                } else if (method.isAnnotationPresent(OnMessage.class)) {
                    kind = TEXT;
                } else {
                    continue;
                }
                Object[] parameterKinds = new Object[method.getParameterCount()];
                int message = -1;
                for (int p = 0; p < parameterKinds.length; p++) {
                    Class<?> type = method.getParameterTypes()[p];
                    PathParam pathParam = method.getParameters()[p].getAnnotation(PathParam.class);
                    // A @PathParam parameter is recorded as its name, so invoke tells it apart
                    // from a type by its being a String.
                    parameterKinds[p] = pathParam == null ? type : pathParam.value();
                    // Parameters allowed beside the message are a String @PathParam, a Session,
                    // and the event's own argument type: EndpointConfig, CloseReason, Throwable,
                    // or the boolean last flag of a message method. Anything else must be the
                    // single message parameter.
                    if (pathParam != null ? type == String.class : type == Session.class
                            || kind == OPEN && type == EndpointConfig.class || kind == CLOSE && type == CloseReason.class
                            || kind == ERROR && type == Throwable.class || kind == TEXT && type == boolean.class) {
                        continue;
                    }
                    int messageKind = -1;
                    if (kind == TEXT && pathParam == null) {
                        if (type == String.class) {
                            messageKind = TEXT;
                        } else if (type == ByteBuffer.class || type == byte[].class) {
                            messageKind = BINARY;
                        } else if (type == PongMessage.class) {
                            messageKind = PONG;
                        }
                    }
                    // Rejects a parameter that fits no message type, any such parameter outside
                    // @OnMessage, and a second message parameter; e.g. onMessage(String,
                    // ByteBuffer) fails on the ByteBuffer.
                    if (messageKind < 0 || message >= 0) {
                        throw bad(_0065, method);
                    }
                    message = messageKind;
                }
                if (kind == TEXT) {
                    // A message method needs exactly one message parameter, and a pong method
                    // cannot be partial. The method is then filed under TEXT, BINARY or PONG.
                    if (message < 0 || message == PONG && Arrays.asList(parameterKinds).contains(boolean.class)) {
                        throw bad(_0065, method);
                    }
                    kind = message;
                }
                // One method per kind, so a class may have a text, a binary and a pong method, but
                // not two text methods.
                if (methods[kind] != null) {
                    throw bad(_0066, method);
                }
                methods[kind] = method;
                kinds[kind] = parameterKinds;
            }
        }

        boolean has(int kind, Class<?> type) {
            return Arrays.asList(kinds[kind]).contains(type);
        }

        private static DeploymentException bad(String messageId, Method method) {
            return new DeploymentException(JeusMessageBundles.getMessage(messageId, method));
        }
    }
}
