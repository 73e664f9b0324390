package jeus.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import javax.websocket.Extension;

/**
 * One step of the extension chain that incoming payloads pass through on their way to the message
 * buffer, and outgoing message parts on their way to the connection.
 */
public interface Transformation {

    boolean validateRsvBits(int rsv);

    boolean validateRsv(int rsv, byte opCode);

    Extension getExtensionResponse();

    void setNext(Transformation t);

    void close();

    TransformationResult getMoreData(byte opCode, boolean fin, int rsv, ByteBuffer dest) throws IOException;

    List<MessagePart> sendMessagePart(List<MessagePart> messageParts);
}
