// Stand-in for the application server's type of work that a processor runs.
package jeus.servlet.engine;

public interface Processable {
    Processor getProcessor();
}
