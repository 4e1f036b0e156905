/*
 * Defers the module boot until the module manager finishes its first sync, then keeps the module
 * run level in step with the kernel configuration. Commissioning registers a one-shot sync
 * listener, and adds this endpoint and a statistics monitor as configuration listeners. When the
 * sync completes, the boot reads the module list file, adds each module with its run level, and
 * passes the configured limit to setRunLevel. The boot flag links these steps: configuration
 * changes touch the run level only once it is set.
 */
package org.dorvitor.ext.system.init;

import java.net.URI;
import java.util.Iterator;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.ext.system.accessor.SystemStatisticsMonitor;
import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.boot.IModuleManagerSyncListener;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;

public class  InitEndpoint  extends StandardTransportImpl implements IConfigurationListener {
    /**
     * Set at the start of initBoot and never cleared. Until then configurationChanged ignores
     * changes, and postCommission does its setup only while it is false.
     */
    private boolean mBooted ;
   
    /**
     * Marks "no configured limit". It stays when dorvitor.init.runlevel cannot be read or parsed,
     * and is then passed unchanged to setRunLevel and the completion log.
     */
    private static final int LOAD_ALL_LEVELS = -1;

    private SystemStatisticsMonitor mMonitor;


    protected void postCommission(INKFRequestContext aContext) throws Exception {
        if(!mBooted) {
            ModuleManager mm = ModuleManager.getSingleton();
            // The boot waits for the sync to complete. The listener clears its own registration
            // there by passing null, so the boot starts from it only once.
            mm.registerSyncListener(new InitModuleManagerSyncListener());

            // Listen for configuration changes
            aContext.getKernelContext().getKernel().addConfigurationListener(this);

            // Start the statistics monitor; the kernel serves its buffer as dorvitor:/statistics
            mMonitor = new SystemStatisticsMonitor();
            // The monitor is registered before its init, and preDecommission removes it and shuts
            // it down.
            aContext.getKernelContext().getKernel().addConfigurationListener(mMonitor);
            mMonitor.init(aContext);
            ((Kernel)aContext.getKernelContext().getKernel()).setStatisticsMonitor(mMonitor);
        }
    }
    
    private void initBoot() throws Exception {
        mBooted = true;

        // log level 2 = info
        getTransportContext().logFormatted(2, "MSG_INIT_STARTED", null);

        IConfiguration config = getTransportContext().getKernelContext().getKernel().getConfiguration();

        // Example: dorvitor.init.runlevel=3 gives limitlevel 3 and maxlevel 3. A value of 7 gives
        // limitlevel 7 but leaves maxlevel at 5. A missing or non-numeric value leaves -1 and 5.
        int limitlevel = LOAD_ALL_LEVELS;
        int maxlevel = 5;

        // allow the override of the max level
        try {
            String  limitlevelstr = config.getString("dorvitor.init.runlevel");
            limitlevel = Integer.parseInt(limitlevelstr);
        }
        catch (Exception e) {}
        if ((limitlevel > 0) && limitlevel < maxlevel) {
            maxlevel = limitlevel;
        }
        int minlevel = maxlevel;

        if(BootUtils.bootedFromJar(config)) {
            // boot from jar
            System.out.println("Init not implemented from Jar boot yet");
        }
        else {
            IHDSNode modHDS = null;

            // Only a file: URI loads modules. A null URI, an http scheme or any other scheme adds
            // nothing and skips setRunLevel, but completion is still logged.
            URI moduleListURI = BootUtils.getInitModules(config);
            if (moduleListURI != null) {
                String scheme = moduleListURI.getScheme();
                if (scheme.startsWith("http")) {
                    // occurs when booting from a remote configuration
                    // for now, just skip
                	System.out.println("Init remote module list not supported yet.");
                }
                else if (scheme.equals("file")) {
                    // Each entry is resolved against this URI, so relative entries land under the
                    // install path and absolute ones are kept as they are.
                    URI base = URI.create(BootUtils.getInstallPath(config));

                    modHDS = (IHDSNode) getTransportContext().source(moduleListURI.toString(), IHDSNode.class);
                    if (modHDS != null) {
                        IHDSNodeList l = modHDS.getNodes("modules/module");
                        Iterator<IHDSNode> it = l.iterator();
                        ModuleManager mm = ModuleManager.getSingleton();
                        while (it.hasNext()) {
                            IHDSNode n = it.next();
                            URI u = base.resolve((String)n.getValue());
                            // The level defaults to 5. An attribute of "0" logs a warning and
                            // keeps 5. With limit 3, an attribute of "4" still gives level 4 and
                            // logs that it is limited. A non-numeric attribute makes parseInt
                            // throw, which ends the boot before later modules are added or
                            // setRunLevel is reached.
                            String levels = (String) n.getFirstValue("@runlevel");
                            int level = 5;
                            if (levels != null) {
                                //
                                // If the runlevel attribute exists, parse it.
                                //  Levels below 1 are ignored with a warning and the default level is used.
                                //
                                int lattr = Integer.parseInt(levels);
                                if (lattr < 1) {
                                    // log level 1 = warning
                                    getTransportContext().logFormatted(1, "WARN_INIT_LEVEL_TOO_LOW", new Object[] {u.toString(),5});
                                }
                                else {
                                    // The module keeps its declared level even above the limit.
                                    // Only the warning marks it here, and the limit itself is
                                    // passed to setRunLevel after the loop.
                                    if ((limitlevel > 0) && lattr > limitlevel) {
                                        level = lattr;
                                        getTransportContext().logFormatted(1, "WARN_INIT_LEVEL_LIMITED", new Object[] {lattr, limitlevel, u.toString()});
                                    }
                                    else {
                                        level = lattr;
                                        if (level > maxlevel) {
                                            maxlevel = level;
                                        }
                                        else if (level < minlevel) {
                                            minlevel = level;
                                        }
                                    }
                                }
                            }
                            mm.addModule(u, level);

                        }
                        // apply the configured run level limit
                        mm.setRunLevel(limitlevel);
                    }
                }
                else {
                    System.err.println("Init does not support scheme for "+moduleListURI);
                }

            }
            else {
                System.err.println("Init cannot load modules dorvitor.init.modules property not found");
            }
        }

        getTransportContext().logFormatted(2, "MSG_INIT_COMPLETED", new Object[]{limitlevel});
    }

    protected void preDecommission(INKFRequestContext aContext) throws Exception {
        // Stop listening for configuration changes
        aContext.getKernelContext().getKernel().removeConfigurationListener(this);
        aContext.getKernelContext().getKernel().removeConfigurationListener(mMonitor);
        mMonitor.shutdown();
    }

    /**
     * This listener is used to perform an initial boot of dynamic modules which
     * can be added by config changes.
     */
    class InitModuleManagerSyncListener implements IModuleManagerSyncListener {

        public void syncComplete() {
            // Now remove the listener and initiate the boot sequence
            ModuleManager.getSingleton().registerSyncListener(null);

            try {
                // Boot failures are printed, not rethrown. mBooted is already true by then, so
                // later configuration changes still set the run level.
                initBoot();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Listens for changes to the kernel configuration and updates the module run-levels
     */
    public void configurationChanged(IConfiguration aConfiguration) {
        // Only the runlevel property is applied, and only once booted
        if (mBooted) {
            // Unlike the boot, a missing property here falls back to 5 rather than -1.
            int runlevel = aConfiguration.getInt("dorvitor.init.runlevel",5);
            ModuleManager.getSingleton().setRunLevel(runlevel);            
        }
    }

}
