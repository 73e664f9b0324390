// SKELETON
package jeus.servlet.webtob.upgrade;

import jeus.servlet.connection.UpgradeHandler;

public class WriteManager {
    public static WriteManager getInstance() { return null; }
    public void addUpgradeHandler(InternalClientId clientId, UpgradeHandler handler) { }
}
