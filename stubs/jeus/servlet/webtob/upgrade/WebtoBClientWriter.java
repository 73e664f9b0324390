// SKELETON
package jeus.servlet.webtob.upgrade;

import jeus.servlet.http.upgrade.ConnectionWriter;

public abstract class WebtoBClientWriter implements ConnectionWriter {
    public InternalClientId getInternalClientId() { return null; }
}
