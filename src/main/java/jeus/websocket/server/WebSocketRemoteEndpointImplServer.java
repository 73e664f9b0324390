/*
 * Writes WebSocket frames for one server connection. The Basic and Async views send data messages
 * through sendData, which enforces message order, and control frames through control. send then
 * passes each frame through the optional transformation and writes the resulting parts one after
 * another via doWrite. All views share these fields, so the timeout, the partial-message state and
 * the in-flight flag are per connection. Blocking calls wrap the asynchronous path in a SendFuture
 * and wait on it with await.
 */
package jeus.websocket.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jeus.websocket.logger.message.JeusMessage_WebSocketServer.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.servlet.http.WebConnection;
import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.MessagePart;
import jeus.websocket.Transformation;
import jeus.websocket.logger.WebSocketLoggers;

public class WebSocketRemoteEndpointImplServer {
    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");
    private static final byte TEXT = 1;
    private static final byte BINARY = 2;

    protected final ConnectionWriter writer;
    private final WebConnection connection;
    private volatile Transformation transformation;
    /**
     * Copied from the container's default at construction; a value of zero or less leaves blocking
     * waits without a deadline.
     */
    private volatile long sendTimeout;
    // Opcode of the open partial message, 0 if none.
    private byte partOpCode;
    /**
     * True from the start of a data send until its write completes; any other data send in that
     * time is rejected.
     */
    private volatile boolean sending;
    private volatile boolean closed;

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
        // Close frame (opcode 8) payload: the two-byte close code, big-endian, then the UTF-8
        // reason; e.g. code 1000 with reason "bye" gives 5 bytes, 03 E8 and then the three
        // letters.
        byte[] reason = closeReason.getReasonPhrase().getBytes(UTF_8);
        ByteBuffer payload = ByteBuffer.allocate(2 + reason.length).putShort((short) closeReason.getCloseCode().getCode());
        control(8, (ByteBuffer) payload.put(reason).flip());
    }

    /** Closes the transformation and the connection, once. */
    public void close() {
        // Only the flag test is locked, so a second or concurrent call returns at once while the
        // first does the closing outside the lock.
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
            // Writer failures, whether reported later or thrown now as IOException, reach the
            // handler as a failed SendResult.
            writer.write(buffers, sendTimeout, new CompletionHandler<Void>() {
                @Override
                public void completed(Void result) {
                    handler.onResult(new SendResult());
                }

                @Override
                public void failed(Throwable throwable) {
                    handler.onResult(new SendResult(throwable));
                }
            });
        } catch (IOException e) {
            handler.onResult(new SendResult(e));
        }
    }

    private void send(int opCode, boolean fin, ByteBuffer payload, SendHandler handler) {
        // RSV bits start at 0, and the payload is duplicated so the write does not move the
        // caller's buffer position. The transformation may replace this single part with several.
        List<MessagePart> parts = Arrays.asList(new MessagePart(fin, 0, (byte) opCode, payload.duplicate()));
        if (transformation != null) {
            parts = transformation.sendMessagePart(parts);
        }
        writeParts(parts.iterator(), handler, new SendResult());
    }

    private void writeParts(Iterator<MessagePart> parts, SendHandler handler, SendResult result) {
        // Each part is written only after the previous write reports back, through the callback
        // below. The first failure, or running out of parts, ends the chain with that result.
        if (!result.isOK() || !parts.hasNext()) {
            handler.onResult(result);
            return;
        }
        MessagePart messagePart = parts.next();
        long length = messagePart.getPayload().remaining();
        // First byte: FIN as 0x80, RSV in bits 4 to 6, opcode in the low four bits. Server frames
        // are unmasked, so 10 bytes hold the longest header.
        ByteBuffer header = ByteBuffer.allocate(10)
                .put((byte) ((messagePart.isFin() ? 0x80 : 0) | messagePart.getRsv() << 4 | messagePart.getOpCode()));
        // Lengths up to 125 fit in the byte itself, up to 65535 use marker 126 and two bytes, and
        // larger ones use 127 and eight; e.g. a final 300-byte text frame starts 81 7E 01 2C.
        if (length > 65535) {
            header.put((byte) 127).putLong(length);
        } else if (length > 125) {
            header.put((byte) 126).putShort((short) length);
        } else {
            header.put((byte) length);
        }
        header.flip();
        doWrite(sendResult -> writeParts(parts, handler, sendResult), header, messagePart.getPayload());
    }

    private void sendData(byte opCode, ByteBuffer payload, boolean last, boolean whole, SendHandler handler) {
        byte frameOpCode;
        synchronized (this) {
            // Rejected: any data send while one is in flight, a whole message while a partial one
            // is open, and a fragment of another type than the open one.
            if (sending || partOpCode != 0 && (whole || partOpCode != opCode)) {
                throw new IllegalStateException(JeusMessageBundles.getMessage(_0050));
            }
            // Only the first fragment carries the real opcode; later ones use 0 (continuation).
            // E.g. partial text "a" then "b" with last goes out as opcode 1 without FIN, then
            // opcode 0 with FIN.
            frameOpCode = partOpCode == 0 ? opCode : 0;
            partOpCode = last ? 0 : opCode;
            sending = true;
        }
        send(frameOpCode, last, payload, sendResult -> {
            // Cleared before the caller's handler runs, so that handler may start the next send.
            sending = false;
            handler.onResult(sendResult);
        });
    }

    private static ByteBuffer utf8(String text) {
        return ByteBuffer.wrap(text.getBytes(UTF_8));
    }

    private void object(Object data, SendHandler handler) throws EncodeException {
        // Simple values go out as their toString text, and byte arrays or buffers as binary. Other
        // types have no encoder here and fail with EncodeException.
        if (data instanceof String || data instanceof Number || data instanceof Boolean || data instanceof Character) {
            sendData(TEXT, utf8(data.toString()), true, true, handler);
        } else if (data instanceof ByteBuffer || data instanceof byte[]) {
            sendData(BINARY, data instanceof byte[] ? ByteBuffer.wrap((byte[]) data) : (ByteBuffer) data, true, true, handler);
        } else {
            throw new EncodeException(data, JeusMessageBundles.getMessage(_0052, data.getClass()));
        }
    }

    private void control(int opCode, ByteBuffer payload) throws IOException {
        // Control frames are capped at 125 bytes. They skip sendData's checks, so a ping or pong
        // may go out between the fragments of a message.
        if (payload.remaining() > 125) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(_0051, payload.remaining()));
        }
        await(new SendFuture(sendHandler -> send(opCode, true, payload, sendHandler)));
    }

    private static void await(Future<Void> future) throws IOException {
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            // An IOException from the send is rethrown as it is; any other failure, including an
            // interruption or a timeout, is wrapped in a new IOException.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
        }
    }

    // get() fails past the send timeout.
    private final class SendFuture extends CompletableFuture<Void> implements SendHandler {
        /**
         * Set before the constructor body starts the send; 0 means waiting without limit.
         */
        private final long deadline = sendTimeout > 0 ? System.currentTimeMillis() + sendTimeout : 0;

        SendFuture(Consumer<SendHandler> send) {
            send.accept(this);
        }

        @Override
        public void onResult(SendResult result) {
            if (!result.isOK()) {
                completeExceptionally(result.getException());
            }
            complete(null); // no-op if failed
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            try {
                // Waits only for what is left until the deadline; once the deadline has passed, it
                // times out at once unless the send is already done.
                return deadline > 0 ? super.get(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS) : super.get();
            } catch (TimeoutException e) {
                // Completes the future with the timeout unless the send finished meanwhile, then
                // returns or throws whichever outcome came first.
                completeExceptionally(e);
                return super.get();
            }
        }
    }

    private abstract class Base implements RemoteEndpoint {
        /**
         * Batching is not supported: the allowed flag is ignored and flushing has nothing to do.
         */
        @Override
        public void setBatchingAllowed(boolean allowed) {
        }

        @Override
        public boolean getBatchingAllowed() {
            return false;
        }

        @Override
        public void flushBatch() {
        }

        @Override
        public void sendPing(ByteBuffer data) throws IOException {
            control(9, data);
        }

        @Override
        public void sendPong(ByteBuffer data) throws IOException {
            control(10, data);
        }
    }

    private final class Basic extends Base implements RemoteEndpoint.Basic {
        @Override
        public void sendText(String text) throws IOException {
            await(getAsync().sendText(text));
        }

        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            await(getAsync().sendBinary(data));
        }

        @Override
        public void sendText(String part, boolean isLast) throws IOException {
            await(new SendFuture(sendHandler -> sendData(TEXT, utf8(part), isLast, false, sendHandler)));
        }

        @Override
        public void sendBinary(ByteBuffer part, boolean isLast) throws IOException {
            await(new SendFuture(sendHandler -> sendData(BINARY, part, isLast, false, sendHandler)));
        }

        @Override
        public OutputStream getSendStream() {
            // Buffers the whole stream and sends it as one binary message when closed.
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    sendBinary(ByteBuffer.wrap(buf, 0, count));
                }
            };
        }

        @Override
        public Writer getSendWriter() {
            return new StringWriter() {
                @Override
                public void close() throws IOException {
                    sendText(toString());
                }
            };
        }

        @Override
        public void sendObject(Object data) throws IOException, EncodeException {
            // The future is built with a no-op start and then passed to object as the handler, so
            // an EncodeException is thrown before any waiting.
            SendFuture sendFuture = new SendFuture(sendHandler -> { });
            object(data, sendFuture);
            await(sendFuture);
        }
    }

    private final class Async extends Base implements RemoteEndpoint.Async {
        @Override
        public long getSendTimeout() {
            return sendTimeout;
        }

        @Override
        public void setSendTimeout(long timeout) {
            sendTimeout = timeout;
        }

        @Override
        public void sendText(String text, SendHandler handler) {
            sendData(TEXT, utf8(text), true, true, handler);
        }

        @Override
        public Future<Void> sendText(String text) {
            return new SendFuture(sendHandler -> sendText(text, sendHandler));
        }

        @Override
        public Future<Void> sendBinary(ByteBuffer data) {
            return new SendFuture(sendHandler -> sendBinary(data, sendHandler));
        }

        @Override
        public void sendBinary(ByteBuffer data, SendHandler handler) {
            sendData(BINARY, data, true, true, handler);
        }

        @Override
        public Future<Void> sendObject(Object data) {
            return new SendFuture(sendHandler -> sendObject(data, sendHandler));
        }

        @Override
        public void sendObject(Object data, SendHandler handler) {
            try {
                object(data, handler);
            } catch (EncodeException e) {
                // Encoding failures reach the handler instead of being thrown.
                handler.onResult(new SendResult(e));
            }
        }
    }
}
