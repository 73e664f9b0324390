// Stand-in for the application server's stream handler type.
package jeus.io.handler;

public interface StreamHandler {
}
