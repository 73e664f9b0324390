package jeus.websocket.server;

import static jeus.websocket.logger.message.JeusMessage_WebSocketServer.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.websocket.*;
import javax.websocket.server.PathParam;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WrappedMessageHandler;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.util.ExceptionUtils;

/** An Endpoint made of an @ServerEndpoint instance. */
public class WebSocketPojoEndpoint extends Endpoint {

    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private static final int OPEN = 0, CLOSE = 1, ERROR = 2, TEXT = 3, BINARY = 4, PONG = 5;

    private final Object pojo;
    private final Mapping mapping;
    private Session session;

    public WebSocketPojoEndpoint(Object pojo, Mapping mapping) {
        this.pojo = pojo;
        this.mapping = mapping;
    }

    public void onOpen(Session session, EndpointConfig config) {
        this.session = session;
        for (int i = TEXT; i <= PONG; i++) {
            if (mapping.methods[i] != null) {
                Class<Object> type = (Class) (i == TEXT ? String.class : i == BINARY ? ByteBuffer.class : PongMessage.class);
                if (mapping.has(i, boolean.class)) {
                    session.addMessageHandler(type, new PartialHandler(i));
                } else {
                    session.addMessageHandler(type, new WholeHandler(i));
                }
            }
        }
        call(OPEN, config);
    }

    public void onClose(Session session, CloseReason closeReason) {
        call(CLOSE, closeReason);
    }

    private void call(int i, Object extra) {
        try {
            invoke(i, extra, false);
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
            onError(session, t);
        }
    }

    public void onError(Session session, Throwable throwable) {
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

    /** Calls the method of kind i; extra fills its EndpointConfig, CloseReason, Throwable or message. */
    private Object invoke(int i, Object extra, boolean last) throws Throwable {
        Method m = mapping.methods[i];
        if (m == null) {
            return null;
        }
        Object[] args = mapping.kinds[i].clone();
        for (int p = 0; p < args.length; p++) {
            Object k = args[p];
            args[p] = k instanceof String ? session.getPathParameters().get(k)
                    : k == Session.class ? session : k == boolean.class ? last : extra;
        }
        try {
            return m.invoke(pojo, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Calls an @OnMessage method and sends its result back; failures are thrown as they are. */
    private void deliver(int i, Object message, boolean last) {
        try {
            if (message instanceof ByteBuffer && mapping.has(i, byte[].class)) {
                ByteBuffer b = (ByteBuffer) message;
                message = new byte[b.remaining()];
                b.get((byte[]) message);
            }
            Object result = invoke(i, message, last);
            if (result != null) {
                session.getBasicRemote().sendObject(result);
            }
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /** Throws t as it is, even a checked one. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private abstract class Handler implements WrappedMessageHandler {
        final int i;

        Handler(int i) {
            this.i = i;
        }

        public long getMaxMessageSize() {
            return mapping.methods[i].getAnnotation(OnMessage.class).maxMessageSize();
        }
    }

    private class WholeHandler extends Handler implements MessageHandler.Whole<Object> {
        WholeHandler(int i) {
            super(i);
        }

        public void onMessage(Object message) {
            deliver(i, message, true);
        }
    }

    private class PartialHandler extends Handler implements MessageHandler.Partial<Object> {
        PartialHandler(int i) {
            super(i);
        }

        public void onMessage(Object message, boolean last) {
            deliver(i, message, last);
        }
    }

    /** The event methods of a class by kind, each parameter as a @PathParam name or its type. */
    public static final class Mapping {
        final Method[] methods = new Method[6];
        final Object[][] kinds = new Object[6][];

        public Mapping(Class<?> c) throws DeploymentException {
            for (Method m : c.getMethods()) {
                int i = m.isAnnotationPresent(OnOpen.class) ? OPEN : m.isAnnotationPresent(OnClose.class) ? CLOSE
                        : m.isAnnotationPresent(OnError.class) ? ERROR : m.isAnnotationPresent(OnMessage.class) ? TEXT : -1;
                if (i < 0) {
                    continue;
                }
                Object[] k = new Object[m.getParameterCount()];
                int message = -1;
                for (int p = 0; p < k.length; p++) {
                    Class<?> t = m.getParameterTypes()[p];
                    PathParam param = m.getParameters()[p].getAnnotation(PathParam.class);
                    k[p] = param == null ? t : param.value();
                    if (param != null ? t == String.class : t == Session.class || i == OPEN && t == EndpointConfig.class
                            || i == CLOSE && t == CloseReason.class || i == ERROR && t == Throwable.class || i == TEXT && t == boolean.class) {
                        continue;
                    }
                    int j = i != TEXT || param != null ? -1 : t == String.class ? TEXT
                            : t == ByteBuffer.class || t == byte[].class ? BINARY : t == PongMessage.class ? PONG : -1;
                    if (j < 0 || message >= 0) {
                        throw bad(_0065, m);
                    }
                    message = j;
                }
                if (i == TEXT) {
                    if (message < 0 || message == PONG && Arrays.asList(k).contains(boolean.class)) {
                        throw bad(_0065, m);
                    }
                    i = message;
                }
                if (methods[i] != null) {
                    throw bad(_0066, m);
                }
                methods[i] = m;
                kinds[i] = k;
            }
        }

        boolean has(int i, Class<?> type) {
            return Arrays.asList(kinds[i]).contains(type);
        }

        private static DeploymentException bad(String id, Method m) {
            return new DeploymentException(JeusMessageBundles.getMessage(id, m));
        }
    }
}
