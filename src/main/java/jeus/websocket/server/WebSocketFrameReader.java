/*
 * Parses WebSocket frames arriving from a client, a piece at a time across calls, and assembles
 * them into messages ready for handlers. process drives a three-state machine that reads the
 * two-byte initial header, then the extended length and mask, then the payload. It returns a
 * ProcessResult: an underflow carrying the number of bytes still needed, an overflow carrying a
 * partly filled message, or done with a message or the shared empty result. Payload bytes are
 * pulled through the extension Transformation chain, whose last link unmasks them straight from
 * the buffer field that each step sets before use. A control frame may arrive between fragments of
 * a data message, which is parked and then restored.
 */
package jeus.websocket.server;

import static javax.websocket.CloseReason.CloseCodes.NOT_CONSISTENT;
import static javax.websocket.CloseReason.CloseCodes.PROTOCOL_ERROR;
import static javax.websocket.CloseReason.CloseCodes.TOO_BIG;
import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.websocket.logger.message.JeusMessage_WebSocketFrame.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.List;

import javax.websocket.CloseReason;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;

import jeus.io.buffer.Buffer;
import jeus.util.dump.HexaDump;
import jeus.util.logging.JeusLogger;
import jeus.websocket.MessagePart;
import jeus.websocket.Transformation;
import jeus.websocket.TransformationResult;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.util.buf.Utf8Decoder;

public class WebSocketFrameReader {

	private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.frame");

	/**
	 * Read once at class load. With -1, all text and close-reason decoding happens in this reader;
	 * any other value lets text be decoded here only while the buffered bytes number fewer than
	 * it. With the default of 0 no position is below it, so text is never decoded here and each
	 * overflow chunk is handed back undecoded.
	 */
	private static final int WORKER_DECODE_THRESHOLD =
			Integer.parseInt(System.getProperty("jeus.websocket.server.workerDecodeThreshold", "0"));

	/**
	 * Shared sentinel meaning the step finished with nothing to deliver. process compares results
	 * to it by reference, so only this instance, not some other done(null), lets one call move on
	 * to the next step.
	 */
	static ProcessResult NO_MESSAGE_DONE = ProcessResult.done(null);

	private final WebSocketSession webSocketSession;

	private enum State {
		NEW_FRAME,
		REMAINING_HEADER,
		DATA
	}

	/**
	 * Both decoders return an error result on malformed or unmappable input instead of
	 * substituting characters, and the callers turn that error into a close reason.
	 */
	private final CharsetDecoder utf8DecoderControl = new Utf8Decoder().onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
	private final CharsetDecoder utf8DecoderMessage = new Utf8Decoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);

	private State state = State.NEW_FRAME;
	/**
	 * Cleared once a close frame's payload has been read; from then on, the next frame header that
	 * parses makes process throw.
	 */
	private volatile boolean open = true;
	/**
	 * The message being assembled: null between data messages, and a control message while a
	 * control frame is read.
	 */
	private WebSocketMessage message;
	/**
	 * Data message set aside while a control frame is read, so its fragments can resume
	 * afterwards.
	 */
	private WebSocketMessage interruptedMessage;
	private WebSocketFrame frame;
	private int maxBinaryBufferSize;
	private int maxTextBufferSize;
	private ByteBuffer messageBinaryBuffer;
	private CharBuffer messageTextBuffer;
	/**
	 * Control payloads are at most 125 bytes, so 125 chars can hold any close reason that decodes.
	 */
	private CharBuffer controlTextBuffer = CharBuffer.allocate(125);

	// Current input buffer to work from
	private Buffer buffer;

	/**
	 * Head of the transformation chain; the constructors make an UnmaskTransformation its last
	 * link.
	 */
	private Transformation transformation;

	/**
	 * When an extension chain is given, its head receives frames first and the unmasking step
	 * appended through setNext supplies the raw bytes at the end. Limits are copied from the
	 * session now, so later changes reach this reader only through the setters.
	 */
	public WebSocketFrameReader(WebSocketSession webSocketSession, Transformation transformation) {
		this.webSocketSession = webSocketSession;
		this.maxBinaryBufferSize = webSocketSession.getMaxBinaryMessageBufferSize();
		this.maxTextBufferSize = webSocketSession.getMaxTextMessageBufferSize();

		// Need a special terminal transformation
		Transformation finalTransformation = new UnmaskTransformation();
		if (transformation == null) {
			this.transformation = finalTransformation;
		} else {
			// Append the unmasking transformation to the end of the
			// extension chain
			transformation.setNext(finalTransformation);
			this.transformation = transformation;
		}
	}

	public WebSocketFrameReader(WebSocketSession webSocketSession) {
		this.webSocketSession = webSocketSession;
		this.maxBinaryBufferSize = webSocketSession.getMaxBinaryMessageBufferSize();
		this.maxTextBufferSize = webSocketSession.getMaxTextMessageBufferSize();
		this.transformation = new UnmaskTransformation();
	}

	/**
	 * Read only when a new message starts, so a message already in progress keeps the buffers it
	 * was given.
	 */
	public void setMaxTextMessageBufferSize(int maxTextBufferSize) {
		this.maxTextBufferSize = maxTextBufferSize;
	}

	public void setMaxBinaryMessageBufferSize(int maxBinaryBufferSize) {
		this.maxBinaryBufferSize = maxBinaryBufferSize;
	}

	/**
	 * Each step runs only if the one before left the state advanced, so a single call can go from
	 * a fresh header to a finished payload when the buffer holds it all. Example: with 1 byte
	 * available the call returns underflow(2), consumes nothing and stays at NEW_FRAME.
	 */
	public ProcessResult process(Buffer buffer) throws IOException {
		webSocketSession.updateLastActive();

		if (state == State.NEW_FRAME) {
			ProcessResult result = processInitialHeader(buffer);
			if (result != NO_MESSAGE_DONE) {
				return result;
			}

			// The header of the frame after a close has already been consumed when this throws.
			if (!open) {
				throw new IOException(getMessage(_0014));
			}
		}

		if (state == State.REMAINING_HEADER) {
			ProcessResult result = processRemainingHeader(buffer);
			if (result != NO_MESSAGE_DONE) {
				return result;
			}
		}

		if (state == State.DATA) {
			ProcessResult result = processData(buffer);
			// The message is kept while more fragments are expected, so the next data frame
			// must be a continuation of it. A finished control frame hands back the data message
			// it interrupted.
			if (result.type == ProcessResult.Type.DONE && !message.isContinuationExpected()) {
				// When a data message has just finished, interruptedMessage is null, so message
				// returns to null and the next data frame starts a new message.
				message = interruptedMessage;
				interruptedMessage = null;
			}
			if (result != NO_MESSAGE_DONE) {
				return result;
			}
		}

		return NO_MESSAGE_DONE;
	}

	/*
	 * Attempt to read the initial header for a message. The initial header is
	 * the first two bytes of a frame
	 */
	private ProcessResult processInitialHeader(Buffer buffer) throws IOException {
		// Stored because UnmaskTransformation takes no buffer argument and reads from this field.
		this.buffer = buffer;

		// Need at least two bytes of data to do this
		if (buffer.remaining() < 2) {
			// Nothing has been read yet, so a retry with more bytes starts this step from scratch.
			return ProcessResult.underflow(2);
		}

		// Example: a first byte of 0x81 gives fin true, reserved 0 and opcode 1; 0x01 gives the
		// same opcode with fin false, the first fragment of a text message.
		int b = buffer.get();
		int reserved = (b & 0x70) >>> 4;
		boolean fin = (b & 0x80) > 0;
		byte opCode = (byte) (b & 0x0F);

		// With no extension configured the chain is only UnmaskTransformation, which accepts
		// reserved value 0 alone.
		if (!transformation.validateRsv(reserved, opCode)) {
			throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
					getMessage(
							_0001, reserved)));
		}

		b = buffer.get();

		if ((b & 0x80) == 0) {
			// Client data must be masked
			throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
					getMessage(
							_0005)));
		}

		// The low seven bits are the length itself for 0 to 125; 126 and 127 mean a 2- or 8-byte
		// extended length follows.
		frame = new WebSocketFrame(opCode, fin, (byte) (b & 0x7F), reserved);

		if (frame.isControl()) {
			// Park the data message, or null if none, so the control frame does not replace it.
			interruptedMessage = message;
			message = new WebSocketControlMessage(webSocketSession, controlTextBuffer);
			if (!frame.isFin()) {
				throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
						getMessage(
								_0002)));
			}
			if (!(frame.isPing() || frame.isPong() || frame.isClose())) {
				throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
						getMessage(
								_0003, frame.getOpCode())));
			}

		} else {
			if (message == null) {
				if (frame.isBinary()) {

					// Reusing the buffer saves an allocation for each message, but each new
					// message writes into the same buffer the previous message used.
					if (messageBinaryBuffer != null &&
							messageBinaryBuffer.capacity() == maxBinaryBufferSize) {
						messageBinaryBuffer.clear();
					} else {
						messageBinaryBuffer = ByteBuffer.allocate(maxBinaryBufferSize);
					}
					message = new WebSocketBinaryMessage(webSocketSession, messageBinaryBuffer);

				} else if (frame.isText()) {
					// Text frames are first gathered as bytes in messageBinaryBuffer, sized to the
					// larger of the two limits, and then decoded into messageTextBuffer.
					int binaryBufferSize = Math.max(maxBinaryBufferSize, maxTextBufferSize);
					if (binaryBufferSize == 0 && maxTextBufferSize > 0) {
						binaryBufferSize = 8 * 1024;
					}

					if (messageBinaryBuffer != null && messageBinaryBuffer.capacity() == binaryBufferSize) {
						messageBinaryBuffer.clear();
					} else {
						messageBinaryBuffer = ByteBuffer.allocate(binaryBufferSize);
					}

					// Sized from the session's current text limit rather than from the field.
					if (messageTextBuffer != null &&
							messageTextBuffer.capacity() == webSocketSession.getMaxTextMessageBufferSize()) {
						messageTextBuffer.clear();
					} else {
						messageTextBuffer = CharBuffer.allocate(webSocketSession.getMaxTextMessageBufferSize());
					}

					message = new WebSocketTextMessage(webSocketSession, messageBinaryBuffer, messageTextBuffer);

				} else {
					// A continuation frame (or an unknown opcode) cannot start a
					// new message.
					throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
							getMessage(
									_0003, opCode)));
				}
			}

			// Continuation?
			if (message.isContinuationExpected()) {
				// A message still waiting for fragments accepts only continuation frames; a new
				// text or binary frame here is a protocol error.
				if (!frame.isContinuation()) {
					throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
							getMessage(
									_0004)));
				}
			} else {
				// With no fragments pending the frame must start a new message, so a continuation
				// frame reaching here fails.
				if (!(frame.isBinary() || frame.isText())) {
					// Control frames are handled separately so this is an
					// invalid opcode.
					throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
							getMessage(
									_0003, opCode)));
				}
			}
		}

		message.addFrame(frame);

		state = State.REMAINING_HEADER;

		if (logger.isLoggable(_0021_LEVEL)) {
			logger.log(_0021_LEVEL, _0021, webSocketSession.getLoggableId(), frame.getInitialPayload());
		}

		return NO_MESSAGE_DONE;
	}

	/**
	 * The extended length and the mask are read only once all of them are present, so an underflow
	 * leaves the buffer untouched. Example: an initial length of 126 needs 2 + 4 = 6 bytes; with 3
	 * available the result is underflow(3).
	 */
	private ProcessResult processRemainingHeader(Buffer buffer) throws IOException {
		// Should always have a frame at this point
		assert (frame != null);
		this.buffer = buffer;

		int headerLength = 4;

		long payloadLength = frame.getInitialPayload();

		if (payloadLength == 126) {
			headerLength += 2;
		} else if (payloadLength == 127) {
			headerLength += 8;
		}

		int remain = buffer.remaining();
		if (remain < headerLength) {
			return ProcessResult.underflow(headerLength - remain);
		}

		if (frame.isControl()) {
			// The initial length is at most 127, so this rejects control frames that announce an
			// extended length.
			if (payloadLength > 125) {
				throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
						getMessage(
								_0007, payloadLength)));
			}
			if (!frame.isFin()) {
				throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
						getMessage(
								_0008)));
			}
		}

		if (payloadLength == 126) {
			// 2 byte extended payload length
			payloadLength = byteArrayToLong(buffer, 2);
		} else if (payloadLength == 127) {
			// 8 byte extended payload length
			payloadLength = byteArrayToLong(buffer, 8);
			// The most significant bit of the 64-bit length must be 0
			if (payloadLength < 0) {
				// A length whose top bit is set reads back as a negative long.
				throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR, null));
			}
		}

		frame.setPayloadLength(payloadLength);

		// Read the mask (4 bytes)
		byte[] mask = new byte[4];
		// appendPayloadToMessage later XORs each payload byte with these four bytes in turn.
		buffer.get(mask);
		frame.setMask(mask);

		state = State.DATA;

		if (logger.isLoggable(_0022_LEVEL)) {
			StringBuilder maskDump = new StringBuilder();

			for (byte maskByte : frame.getMask()) {
				maskDump.append(Integer.toHexString(maskByte & 0xFF));
				maskDump.append(' ');
			}
			maskDump.deleteCharAt(maskDump.length() - 1);

			logger.log(_0022_LEVEL, _0022, webSocketSession.getLoggableId(), maskDump.toString(), payloadLength);
		}

		return NO_MESSAGE_DONE;
	}

	/**
	 * Text and binary payloads are skipped without buffering when no matching handler is
	 * registered or the buffer limit is 0. A DONE result, including the empty one from a fully
	 * skipped frame, returns the machine to NEW_FRAME; underflow and overflow keep it in DATA, so
	 * the next call resumes the same payload.
	 */
	private ProcessResult processData(Buffer buffer) throws IOException {
		// Should always have a frame at this point
		assert (frame != null);
		this.buffer = buffer;

		if (logger.isLoggable(_0023_LEVEL)) {
			logger.log(_0023_LEVEL, _0023, webSocketSession.getLoggableId());
		}

		ProcessResult result;
		WebSocketMessage.Type type = message.getType();

		if (type == WebSocketMessage.Type.CONTROL) {
			result = processDataControl(buffer);
		} else if (type == WebSocketMessage.Type.TEXT) {
			MessageHandler textMsgHandler = webSocketSession.getTextMessageHandler();
			if (textMsgHandler == null) {
				if (logger.isLoggable(_0030_LEVEL)) {
					logger.log(_0030_LEVEL, _0030, webSocketSession.getLoggableId());
				}
				// No text handler.
				result = swallowInput(buffer);
			} else if (messageTextBuffer.capacity() == 0) {
				if (logger.isLoggable(_0031_LEVEL)) {
					logger.log(_0031_LEVEL, _0031, webSocketSession.getLoggableId());
				}
				// Handler should not be used.
				result = swallowInput(buffer);
			} else {
				result = processDataText(buffer);
			}
		} else {
			MessageHandler binaryMsgHandler = webSocketSession.getBinaryMessageHandler();
			if (binaryMsgHandler == null) {
				if (logger.isLoggable(_0032_LEVEL)) {
					logger.log(_0032_LEVEL, _0032, webSocketSession.getLoggableId());
				}
				// No binary handler.
				result = swallowInput(buffer);
			} else if (messageBinaryBuffer.capacity() == 0) {
				if (logger.isLoggable(_0033_LEVEL)) {
					logger.log(_0033_LEVEL, _0033, webSocketSession.getLoggableId());
				}
				// Handler should not be used.
				result = swallowInput(buffer);
			} else {
				result = processDataBinary(buffer);
			}
		}

		if (result.type == ProcessResult.Type.DONE) {
			state = State.NEW_FRAME;
		}

		return result;
	}

	/**
	 * A payload only partly read returns underflow with the bytes still missing; the next call
	 * resumes from the mask index saved in the frame.
	 */
	private ProcessResult processDataControl(Buffer buffer) throws IOException {
		if (logger.isLoggable(_0024_LEVEL)) {
			logger.log(_0024_LEVEL, _0024, webSocketSession.getLoggableId(), frame.getOpCode());
		}
		this.buffer = buffer;
		ByteBuffer messageBuffer = message.getMessageBuffer();
		TransformationResult tr =
				transformation.getMoreData(frame.getOpCode(), frame.isFin(), frame.getReserved(), messageBuffer);

		if (TransformationResult.UNDERFLOW.equals(tr)) {
			return ProcessResult.underflow(frame.getPayloadLength() - frame.getPayloadWritten());
		}

		// Control messages have maximum payload length of 125 bytes
		// This means the control message handling will never be called with a
		// large enough payload to trigger an overflow which means there is no
		// need to support reading partial control frames.

		if (frame.isClose()) {
			// Closing the session
			open = false;
			// A close payload is either empty or starts with a two-byte code, so a single byte can
			// never be valid.
			if (messageBuffer.position() == 1) {
				// Invalid payload
				messageBuffer.clear();
				throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
						getMessage(_0009)));

			} else if (messageBuffer.position() > 1) {
				if (WORKER_DECODE_THRESHOLD == -1) {
					messageBuffer.flip();
					// The first two bytes are the close code, big-endian; whatever follows is the
					// UTF-8 reason.
					int code = messageBuffer.getShort();
					((WebSocketControlMessage)message).setCloseCode(code);

					if (logger.isLoggable(_0037_LEVEL)) {
						logger.log(_0037_LEVEL, _0037, messageBuffer.position(),
								WORKER_DECODE_THRESHOLD);
					}

					CoderResult cr = utf8DecoderControl.decode(messageBuffer, controlTextBuffer, true);
					if (cr.isError()) {
						messageBuffer.clear();
						controlTextBuffer.clear();
						throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR, getMessage(_0010)));
					}
					messageBuffer.compact();
				}
			}
			return ProcessResult.done(message);
		}

		else if (frame.isPing()) {
			// Pings are handed up only while the session is open; otherwise the payload is
			// consumed and dropped.
			if (webSocketSession.isOpen()) {
				return ProcessResult.done(message);
			}
		}

		else if (frame.isPong()) {
			MessageHandler.Whole<PongMessage> msgHandlerPong = webSocketSession.getPongMessageHandler();
			// Pongs are delivered only when a pong handler is registered; otherwise they are
			// dropped after reading.
			if (msgHandlerPong != null) {
				return ProcessResult.done(message);
			}
		}

		else {
			// Unexpected opcode. Should have been blocked earlier
			messageBuffer.clear();
			throw new WebSocketIOException(new CloseReason(PROTOCOL_ERROR,
					getMessage(
							_0003, frame.getOpCode())));
		}

		// Nothing to deliver for this control frame
		return NO_MESSAGE_DONE;
	}

	/**
	 * Loops pulling payload into messageBuffer. On each overflow (buffer full, frame bytes left)
	 * it decodes what is held into messageTextBuffer and compacts, keeping the trailing bytes of a
	 * split UTF-8 sequence for the next decode, then refills. A partial handler gets each decoded
	 * chunk as an overflow result.
	 */
	private ProcessResult processDataText(Buffer buffer) throws IOException {
		if (logger.isLoggable(_0025_LEVEL)) {
			logger.log(_0025_LEVEL, _0025, webSocketSession.getLoggableId());
		}

		ByteBuffer messageBuffer = message.getMessageBuffer();

		TransformationResult tr =
				transformation.getMoreData(frame.getOpCode(), frame.isFin(), frame.getReserved(), messageBuffer);
		while (!TransformationResult.END_OF_FRAME.equals(tr)) {
			if (TransformationResult.UNDERFLOW.equals(tr)) {
				// The value is the number of this frame's payload bytes not yet read.
				return ProcessResult.underflow(frame.getPayloadLength() - frame.getPayloadWritten());
			}
			//Overflow
			else {
				// Once the threshold is reached the chunk goes back undecoded.
				if (WORKER_DECODE_THRESHOLD != -1
						&& messageBuffer.position() >= WORKER_DECODE_THRESHOLD) {
					return ProcessResult.overflow(message);
				}

				if (logger.isLoggable(_0036_LEVEL)) {
					logger.log(_0036_LEVEL, _0036, messageBuffer.position(),
							WORKER_DECODE_THRESHOLD);
				}

				messageBuffer.flip();
				decodePayload(messageBuffer, messageTextBuffer);
				messageBuffer.compact();

				if (usePartial()) {
					return ProcessResult.overflow(message);
				}
			}

			tr = transformation.getMoreData(frame.getOpCode(), frame.isFin(), frame.getReserved(), messageBuffer);
		}

		// Without a partial handler, a finished fragment stays in the buffers and the empty result
		// is returned, so the next continuation frame appends to the same message.
		if (!usePartial() && message.isContinuationExpected()) {
			return NO_MESSAGE_DONE;
		}

		// Whole message has now been received
		if (!message.isContinuationExpected()) {
			message.setLast(true);
		}

		// The final decode runs here only below the threshold; otherwise the bytes go out in the
		// message undecoded.
		if (WORKER_DECODE_THRESHOLD == -1
				|| messageBuffer.position() < WORKER_DECODE_THRESHOLD) {

			if (logger.isLoggable(_0036_LEVEL)) {
				logger.log(_0036_LEVEL, _0036, messageBuffer.position(),
						WORKER_DECODE_THRESHOLD);
			}

			messageBuffer.flip();
			decodePayload(messageBuffer, messageTextBuffer);
			messageBuffer.compact();
		}

		return ProcessResult.done(message);

	}

	/**
	 * Reads the payload straight into the message buffer with no decoding. Example: with a buffer
	 * capacity of 8, a 20-byte frame and a handler that is not Partial, the buffer fills and the
	 * frame closes with TOO_BIG.
	 */
	private ProcessResult processDataBinary(Buffer buffer) throws IOException {
		if (logger.isLoggable(_0026_LEVEL)) {
			logger.log(_0026_LEVEL, _0026, webSocketSession.getId());
		}
		ByteBuffer messageBuffer = message.getMessageBuffer();

		TransformationResult tr =
				transformation.getMoreData(frame.getOpCode(), frame.isFin(), frame.getReserved(), messageBuffer);
		if (!TransformationResult.END_OF_FRAME.equals(tr)) {
			if (TransformationResult.UNDERFLOW.equals(tr)) {
				//Underflow
				return ProcessResult.underflow(frame.getPayloadLength() - frame.getPayloadWritten());
			} else {
				//Overflow
				// Writing this frame will overflow the message buffer.
				// If there is no message handler that supports partial
				// messages we need to implement the MessageHandler.Whole
				// so trigger close.
				if (!usePartial()) {
					CloseReason cr = new CloseReason(TOO_BIG,
							getMessage(
									_0013,
									messageBuffer.capacity(),
									frame.getPayloadLength()));
					throw new WebSocketIOException(cr);
				}

				// Deliver the filled buffer to the partial handler; the frame goes on
				return ProcessResult.overflow(message);
			}
		}

		if (!usePartial() && message.isContinuationExpected()) {
			//Underflow
			return NO_MESSAGE_DONE;
		}

		// Whole message has now been received
		if (!message.isContinuationExpected()) {
			message.setLast(true);
		}

		// Message is ready for delivery to the handler
		return ProcessResult.done(message);
	}

	/**
	 * Copies until the payload is complete, the input runs out or the destination fills, whichever
	 * comes first. The mask index is saved in the frame so unmasking lines up across calls. A
	 * zero-length payload returns true without reading.
	 */
	private boolean appendPayloadToMessage(Buffer buffer, ByteBuffer messageBuffer) {
		long payloadLength = frame.getPayloadLength();
		long payloadWritten = frame.getPayloadWritten();
		byte[] mask = frame.getMask();
		int maskIndex = frame.getMaskIndex();
		int oldPosition = messageBuffer.position();

		while (payloadWritten < payloadLength && buffer.hasRemaining() && messageBuffer.hasRemaining()) {
			byte b = (byte) (buffer.get() ^ mask[maskIndex]);
			maskIndex++;
			// Example: starting at index 3, one byte uses mask[3] and the index wraps to 0.
			if (maskIndex == 4) {
				maskIndex = 0;
			}
			payloadWritten++;
			messageBuffer.put(b);
		}
		frame.setMaskIndex(maskIndex);

		if (logger.isLoggable(_0018_LEVEL)) {
			int length = messageBuffer.position() - oldPosition;
			logger.log(_0018_LEVEL, _0018, length, HexaDump.dump(messageBuffer.array(), oldPosition, length));
		}

		frame.setPayloadWritten(payloadWritten);
		return payloadWritten == payloadLength;
	}

	/**
	 * Control messages always answer false, so they are never delivered in parts.
	 */
	private boolean usePartial() {
		WebSocketMessage.Type type = message.getType();
		if (type == WebSocketMessage.Type.TEXT) {
			return (webSocketSession.getTextMessageHandler() instanceof MessageHandler.Partial);
		} else if (type == WebSocketMessage.Type.BINARY) {
			return (webSocketSession.getBinaryMessageHandler() instanceof MessageHandler.Partial);
		} else {
			return false;
		}

	}

	/**
	 * Example: length 10, 4 written, 3 bytes available: it skips 3 and returns underflow(3). The
	 * int cast holds because toSkip never exceeds buffer.remaining().
	 */
	private ProcessResult swallowInput(Buffer buffer) {
		long payloadLength = frame.getPayloadLength();
		long payloadWritten = frame.getPayloadWritten();
		long remain = payloadLength - payloadWritten;
		long toSkip = Math.min(remain, buffer.remaining());
		payloadWritten += toSkip;
		frame.setPayloadWritten(payloadWritten);
		buffer.position(buffer.position() + (int) toSkip);
		if (payloadLength == payloadWritten) {
			return NO_MESSAGE_DONE;
		} else {
			return ProcessResult.underflow(payloadLength - payloadWritten);
		}
	}

	/**
	 * endOfInput is false, so an incomplete UTF-8 sequence at the end stays in byteBuffer instead
	 * of counting as an error. With a partial handler a full text buffer is left for the caller to
	 * deliver.
	 */
	private void decodePayload(ByteBuffer byteBuffer, CharBuffer textBuffer) throws WebSocketIOException {
		CoderResult cr = utf8DecoderMessage.decode(byteBuffer, textBuffer, false);
		if (cr.isError()) {
			throw new WebSocketIOException(new CloseReason(NOT_CONSISTENT,
					getMessage(
							_0011)));
		}
		if (cr.isOverflow() && !usePartial()) {
			throw new WebSocketIOException(new CloseReason(TOO_BIG,
					getMessage(
							_0012, textBuffer.capacity())));
		}
	}

	/**
	 * Reads len bytes big-endian. Example: len 2 with 0x01 0x00 shifts by 8 then 0, giving 256.
	 * More than 8 bytes cannot fit in a long.
	 */
	private long byteArrayToLong(Buffer buffer, int len) throws IOException {
		if (len > 8) {
			throw new IOException(getMessage(
					_0006,
					len));
		}
		long result = 0;
		int shift = (len - 1) * 8;
		while (shift >= 0) {
			result += (buffer.get() & 0xFFL) << shift;
			shift -= 8;
		}
		return result;
	}

	/**
	 * End of the chain: setNext does nothing because nothing follows, and validateRsv allows only
	 * 0 because this link interprets no reserved bits.
	 */
	private abstract class TerminalTransformation implements Transformation {

		@Override
		public boolean validateRsvBits(int rsv) {
			return true;
		}

		@Override
		public Extension getExtensionResponse() {
			return null;
		}

		@Override
		public void setNext(Transformation t) {
			// NO-OP
		}

		@Override
		public boolean validateRsv(int rsv, byte opCode) {
			return rsv == 0;
		}

		@Override
		public void close() {
			// NO-OP
		}
	}

	/**
	 * message is set for DONE and OVERFLOW, and value for UNDERFLOW, where it is the number of
	 * bytes still needed.
	 */
	static class ProcessResult {
		final Type type;
		WebSocketMessage message;
		long value = 0;

		enum Type {
			UNDERFLOW,
			OVERFLOW,
			DONE
		}

		private ProcessResult(Type type) {
			this.type = type;
		}

		static ProcessResult underflow(long value) {
			ProcessResult result = new ProcessResult(Type.UNDERFLOW);
			result.value = value;
			return result;
		}

		static ProcessResult overflow(WebSocketMessage message) {
			ProcessResult result = new ProcessResult(Type.OVERFLOW);
			result.message = message;
			return result;
		}

		static ProcessResult done(WebSocketMessage message) {
			ProcessResult result = new ProcessResult(Type.DONE);
			result.message = message;
			return result;
		}
	}

	/**
	 * OVERFLOW means the payload is unfinished and input remains, so the copy must have stopped on
	 * a full destination.
	 */
	private final class UnmaskTransformation extends TerminalTransformation {

		@Override
		public TransformationResult getMoreData(byte opCode, boolean fin, int rsv, ByteBuffer dest) {
			boolean complete = appendPayloadToMessage(buffer, dest);
			if (complete) {
				return TransformationResult.END_OF_FRAME;
			} else if (buffer.remaining() == 0) {
				return TransformationResult.UNDERFLOW;
			} else {
				return TransformationResult.OVERFLOW;
			}
		}

		@Override
		public List<MessagePart> sendMessagePart(List<MessagePart> messageParts) {
			// Outgoing parts pass through unchanged.
			return messageParts;
		}
	}
}
