// SKELETON
package jeus.servlet.webtob.upgrade;

public class InternalClientId {
    public int getClientId() { return 0; }
}
