// Stand-in for the application server's parse result: what an upgrade handler made of the bytes.
package jeus.io.handler;

public class ParseResult {
    public enum Type { UNDERFLOW, DONE, DONE_AND_BUSY }

    private final Type type;
    private final Object message;

    private ParseResult(Type type, Object message) {
        this.type = type;
        this.message = message;
    }

    public static ParseResult underflow(int required) { return new ParseResult(Type.UNDERFLOW, null); }
    public static ParseResult done(Object message) { return new ParseResult(Type.DONE, message); }
    public static ParseResult doneAndBusy(Object message) { return new ParseResult(Type.DONE_AND_BUSY, message); }
    public Type getType() { return type; }
    public Object getMessage() { return message; }
}
