// Stand-in for the application server's module deployer. There is no CDI in the stand-in.
package jeus.deploy.deployer;

public class ModuleDeployer {
    public Object findCDIManagedBean(Class<?> clazz) {
        return null;
    }
}
