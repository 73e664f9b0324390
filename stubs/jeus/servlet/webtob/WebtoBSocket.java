// Stand-in for the application server's socket of a front web server client.
package jeus.servlet.webtob;

public class WebtoBSocket extends jeus.servlet.engine.ServletSocket {
    public WebtoBSocket() { super(null); }
}
