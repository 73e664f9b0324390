// Stand-in for the application server's registry of upgraded front web server clients.
package jeus.servlet.webtob.upgrade;

import java.util.*;

import jeus.servlet.connection.UpgradeHandler;

public class WriteManager {
    private static final WriteManager instance = new WriteManager();
    private final Map<InternalClientId, UpgradeHandler> handlers = Collections.synchronizedMap(new HashMap<>());

    public static WriteManager getInstance() { return instance; }
    public void addUpgradeHandler(InternalClientId id, UpgradeHandler handler) { handlers.put(id, handler); }
    public UpgradeHandler removeUpgradeHandler(InternalClientId id) { return handlers.remove(id); }
}
