/*
 * Drives a WebSocket server from tests over a plain socket. The constructor sends an HTTP GET with
 * the given header lines and keeps the response head, which leaves the stream at the first frame
 * byte. send writes frames built by frame, read returns each server frame's payload and saves its
 * opcode in opCode, and readClose then checks that opcode.
 */
package jeus.websocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A raw-socket WebSocket client for the tests: writes the handshake and masked frames. */
class WsClient {
    /**
     * open adds the version line to these headers; passing UPGRADE alone to the constructor sends
     * the request without one.
     */
    static final String UPGRADE = "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==";

    final Socket socket;
    final DataInputStream in;
    final OutputStream out;
    final String head;
    /**
     * Opcode of the frame that read returned last; readClose depends on it.
     */
    int opCode;

    /** Sends a GET with the given header lines and reads the response head. */
    WsClient(int port, String path, String headers) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A read that gets nothing for 5 seconds throws SocketTimeoutException instead of hanging
        // the test.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time so that nothing past the blank line is taken; if the server
        // closes first, head keeps whatever arrived.
        while (sb.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            sb.append((char) b);
        }
        head = sb.toString();
    }

    static WsClient open(int port, String path) throws IOException {
        return new WsClient(port, path, UPGRADE + "\r\nSec-WebSocket-Version: 13");
    }

    /** firstByte holds FIN, RSV and the opcode, e.g. 0x81 for a whole text frame. */
    static byte[] frame(int firstByte, byte[] payload, boolean masked) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(firstByte);
        int maskBit = masked ? 0x80 : 0;
        if (payload.length < 126) {
            frame.write(maskBit | payload.length);
        } else {
            // 126 marks a 16-bit big-endian length, so a masked 300-byte payload gives 0xFE, 0x01,
            // 0x2C.
            frame.write(maskBit | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        }
        byte[] mask = {1, 2, 3, 4};
        if (masked) {
            frame.write(mask, 0, 4);
        }
        for (int i = 0; i < payload.length; i++) {
            // Masked bytes are XORed with 1, 2, 3 and 4 in turn, so 0x61 at index 0 becomes 0x60.
            frame.write(masked ? payload[i] ^ mask[i % 4] : payload[i]);
        }
        return frame.toByteArray();
    }

    void send(int firstByte, byte[] payload, boolean masked) throws IOException {
        out.write(frame(firstByte, payload, masked));
        out.flush();
    }

    void send(int firstByte, String payload) throws IOException {
        send(firstByte, payload.getBytes(StandardCharsets.UTF_8), true);
    }

    /** Reads one frame's payload and keeps its opcode; null once the connection has ended. */
    byte[] read() throws IOException {
        int b0 = in.read();
        if (b0 < 0) {
            return null;
        }
        opCode = b0 & 0x0F;
        // The mask bit is dropped and no mask key is read, so only unmasked server frames parse.
        long length = in.read() & 0x7F;
        if (length == 126) {
            length = in.readUnsignedShort();
        } else if (length == 127) {
            length = in.readLong();
        }
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        return payload;
    }

    String readText() throws IOException {
        return new String(read(), StandardCharsets.UTF_8);
    }

    /** Reads a close frame and gives its code. */
    int readClose() throws IOException {
        byte[] payload = read();
        if (opCode != 8) {
            throw new IOException("not a close frame: " + opCode);
        }
        // The code is the first two payload bytes, big-endian, so 0x03 0xE8 gives 1000; an empty
        // payload throws BufferUnderflowException.
        return ByteBuffer.wrap(payload).getShort();
    }

    boolean ended() throws IOException {
        try {
            // True at end of stream or on any read error, including the timeout; a byte that does
            // arrive is consumed.
            return in.read() < 0;
        } catch (IOException e) {
            return true;
        }
    }
}
