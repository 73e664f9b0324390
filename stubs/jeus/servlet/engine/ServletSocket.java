// SKELETON
package jeus.servlet.engine;

import java.util.concurrent.Executor;

import jeus.servlet.connection.UpgradeHandler;

public class ServletSocket {
    public void registerUpgradeHandler(UpgradeHandler handler) { }
    public Executor getExecutor() { return null; }
}
