package jeus.websocket.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jeus.websocket.logger.message.JeusMessage_WebSocketServer.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import javax.servlet.http.WebConnection;
import javax.websocket.*;

import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.MessagePart;
import jeus.websocket.Transformation;
import jeus.websocket.logger.WebSocketLoggers;

public class WebSocketRemoteEndpointImplServer {
    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");
    private static final byte TEXT = 1, BINARY = 2;

    protected final ConnectionWriter writer;
    private final WebConnection connection;
    private volatile Transformation transformation;
    private volatile long sendTimeout;
    // Opcode of the open partial message, 0 if none.
    private byte partOpCode;
    private volatile boolean sending, closed;

    public WebSocketRemoteEndpointImplServer(WebConnection connection, ConnectionWriter writer,
            WebSocketServerContainer serverContainer) {
        this.connection = connection;
        this.writer = writer;
        this.sendTimeout = serverContainer.getDefaultAsyncSendTimeout();
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public RemoteEndpoint.Basic getBasic() {
        return new Basic();
    }

    public RemoteEndpoint.Async getAsync() {
        return new Async();
    }

    /** Writes a close frame, waiting for it. CloseReason keeps the reason within 123 bytes. */
    public void sendClose(CloseReason closeReason) throws IOException {
        byte[] reason = closeReason.getReasonPhrase().getBytes(UTF_8);
        ByteBuffer payload = ByteBuffer.allocate(2 + reason.length).putShort((short) closeReason.getCloseCode().getCode());
        control(8, (ByteBuffer) payload.put(reason).flip());
    }

    /** Closes the transformation and the connection, once. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            if (transformation != null) {
                transformation.close();
            }
            connection.close();
        } catch (Exception e) {
            if (logger.isLoggable(_0006_LEVEL)) {
                logger.log(_0006_LEVEL, _0006, connection, e);
            }
        }
    }

    /** Hands whole frames to the writer. */
    protected void doWrite(SendHandler handler, ByteBuffer... buffers) {
        try {
            writer.write(buffers, sendTimeout, new CompletionHandler<Void>() {
                public void completed(Void v) {
                    handler.onResult(new SendResult());
                }

                public void failed(Throwable t) {
                    handler.onResult(new SendResult(t));
                }
            });
        } catch (IOException e) {
            handler.onResult(new SendResult(e));
        }
    }

    private void send(int opCode, boolean fin, ByteBuffer payload, SendHandler handler) {
        List<MessagePart> parts = Arrays.asList(new MessagePart(fin, 0, (byte) opCode, payload.duplicate()));
        if (transformation != null) {
            parts = transformation.sendMessagePart(parts);
        }
        writeParts(parts.iterator(), handler, new SendResult());
    }

    private void writeParts(Iterator<MessagePart> parts, SendHandler handler, SendResult result) {
        if (!result.isOK() || !parts.hasNext()) {
            handler.onResult(result);
            return;
        }
        MessagePart p = parts.next();
        long n = p.getPayload().remaining();
        ByteBuffer header = ByteBuffer.allocate(10).put((byte) ((p.isFin() ? 0x80 : 0) | p.getRsv() << 4 | p.getOpCode()))
                .put((byte) (n < 126 ? n : n < 65536 ? 126 : 127));
        if (n > 65535) {
            header.putLong(n);
        } else if (n > 125) {
            header.putShort((short) n);
        }
        header.flip();
        doWrite(r -> writeParts(parts, handler, r), header, p.getPayload());
    }

    private void sendData(byte opCode, ByteBuffer payload, boolean last, boolean whole, SendHandler handler) {
        byte frameOpCode;
        synchronized (this) {
            if (sending || partOpCode != 0 && (whole || partOpCode != opCode)) {
                throw new IllegalStateException(JeusMessageBundles.getMessage(_0050));
            }
            frameOpCode = partOpCode == 0 ? opCode : 0;
            partOpCode = last ? 0 : opCode;
            sending = true;
        }
        send(frameOpCode, last, payload, r -> {
            sending = false;
            handler.onResult(r);
        });
    }

    private static ByteBuffer utf8(String s) {
        return ByteBuffer.wrap(s.getBytes(UTF_8));
    }

    private void object(Object o, SendHandler handler) throws EncodeException {
        if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
            sendData(TEXT, utf8(o.toString()), true, true, handler);
        } else if (o instanceof ByteBuffer || o instanceof byte[]) {
            sendData(BINARY, o instanceof byte[] ? ByteBuffer.wrap((byte[]) o) : (ByteBuffer) o, true, true, handler);
        } else {
            throw new EncodeException(o, JeusMessageBundles.getMessage(_0052, o.getClass()));
        }
    }

    private void control(int opCode, ByteBuffer payload) throws IOException {
        if (payload.remaining() > 125) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(_0051, payload.remaining()));
        }
        await(new SendFuture(h -> send(opCode, true, payload, h)));
    }

    private static void await(Future<Void> f) throws IOException {
        try {
            f.get();
        } catch (InterruptedException | ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
        }
    }

    // get() fails past the send timeout.
    private final class SendFuture extends CompletableFuture<Void> implements SendHandler {
        private final long deadline = sendTimeout > 0 ? System.currentTimeMillis() + sendTimeout : 0;

        SendFuture(Consumer<SendHandler> send) {
            send.accept(this);
        }

        public void onResult(SendResult result) {
            if (!result.isOK()) {
                completeExceptionally(result.getException());
            }
            complete(null); // no-op if failed
        }

        public Void get() throws InterruptedException, ExecutionException {
            try {
                return deadline > 0 ? super.get(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS) : super.get();
            } catch (TimeoutException e) {
                completeExceptionally(e);
                return super.get();
            }
        }
    }

    private abstract class Base implements RemoteEndpoint {
        public void setBatchingAllowed(boolean allowed) {
        }

        public boolean getBatchingAllowed() {
            return false;
        }

        public void flushBatch() {
        }

        public void sendPing(ByteBuffer data) throws IOException {
            control(9, data);
        }

        public void sendPong(ByteBuffer data) throws IOException {
            control(10, data);
        }
    }

    private final class Basic extends Base implements RemoteEndpoint.Basic {
        public void sendText(String text) throws IOException {
            await(getAsync().sendText(text));
        }

        public void sendBinary(ByteBuffer data) throws IOException {
            await(getAsync().sendBinary(data));
        }

        public void sendText(String part, boolean isLast) throws IOException {
            await(new SendFuture(h -> sendData(TEXT, utf8(part), isLast, false, h)));
        }

        public void sendBinary(ByteBuffer part, boolean isLast) throws IOException {
            await(new SendFuture(h -> sendData(BINARY, part, isLast, false, h)));
        }

        public OutputStream getSendStream() {
            return new ByteArrayOutputStream() {
                public void close() throws IOException {
                    sendBinary(ByteBuffer.wrap(buf, 0, count));
                }
            };
        }

        public Writer getSendWriter() {
            return new StringWriter() {
                public void close() throws IOException {
                    sendText(toString());
                }
            };
        }

        public void sendObject(Object data) throws IOException, EncodeException {
            SendFuture f = new SendFuture(h -> { });
            object(data, f);
            await(f);
        }
    }

    private final class Async extends Base implements RemoteEndpoint.Async {
        public long getSendTimeout() {
            return sendTimeout;
        }

        public void setSendTimeout(long timeout) {
            sendTimeout = timeout;
        }

        public void sendText(String text, SendHandler handler) {
            sendData(TEXT, utf8(text), true, true, handler);
        }

        public Future<Void> sendText(String text) {
            return new SendFuture(h -> sendText(text, h));
        }

        public Future<Void> sendBinary(ByteBuffer data) {
            return new SendFuture(h -> sendBinary(data, h));
        }

        public void sendBinary(ByteBuffer data, SendHandler handler) {
            sendData(BINARY, data, true, true, handler);
        }

        public Future<Void> sendObject(Object data) {
            return new SendFuture(h -> sendObject(data, h));
        }

        public void sendObject(Object data, SendHandler handler) {
            try {
                object(data, handler);
            } catch (EncodeException e) {
                handler.onResult(new SendResult(e));
            }
        }
    }
}
