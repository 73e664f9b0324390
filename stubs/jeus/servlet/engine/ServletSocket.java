// Stand-in for the application server's socket of a servlet connection.
package jeus.servlet.engine;

import java.util.concurrent.Executor;

import jeus.servlet.connection.UpgradeHandler;

public class ServletSocket {
    private final Executor executor;
    private UpgradeHandler upgradeHandler;

    public ServletSocket(Executor executor) { this.executor = executor; }
    public void registerUpgradeHandler(UpgradeHandler handler) { upgradeHandler = handler; }
    public UpgradeHandler getUpgradeHandler() { return upgradeHandler; }
    public Executor getExecutor() { return executor; }
}
