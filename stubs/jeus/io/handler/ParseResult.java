// Stand-in for the application server's parse result: what an upgrade handler made of the bytes.
package jeus.io.handler;

public class ParseResult {
    public enum Type { UNDERFLOW, DONE, DONE_AND_BUSY }

    private final Type type;
    private final int required;
    private final Object message;

    private ParseResult(Type type, int required, Object message) {
        this.type = type;
        this.required = required;
        this.message = message;
    }

    public static ParseResult underflow(int required) { return new ParseResult(Type.UNDERFLOW, required, null); }
    public static ParseResult done(Object message) { return new ParseResult(Type.DONE, 0, message); }
    public static ParseResult doneAndBusy(Object message) { return new ParseResult(Type.DONE_AND_BUSY, 0, message); }
    public Type getType() { return type; }
    public int getRequired() { return required; }
    public Object getMessage() { return message; }
}
