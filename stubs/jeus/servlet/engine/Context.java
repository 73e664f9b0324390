// SKELETON
package jeus.servlet.engine;

import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.descriptor.ContextDescriptor;

public abstract class Context implements javax.servlet.ServletContext {
    public ContextDescriptor getContextDescriptor() { return null; }
    public WebModuleDeployer getWebModuleDeployer() { return null; }
    public void setWebSocketServerContainerManagementView(Object container) { }
    public ClassLoader getContextLoader() { return null; }
}
