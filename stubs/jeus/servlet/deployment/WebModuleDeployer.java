// Stand-in for the application server's deployer of a web module.
package jeus.servlet.deployment;

import jeus.deploy.deployer.ModuleDeployer;

public class WebModuleDeployer extends ModuleDeployer {
}
