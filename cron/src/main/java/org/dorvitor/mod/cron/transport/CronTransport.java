/*
 * Runs crontab jobs as requests through a Quartz scheduler. postCommission records this transport
 * as the singleton, builds a scheduler for this instance, and registers one job and one cron
 * trigger per crontab row. The jobs and triggers are keyed by the row's name, and the scheduler is
 * started only after every row has been scheduled. preDecommission stops the scheduler and clears
 * the singleton. handleRequest looks up the space, then issues the built request as a root request
 * using this instance's kernel and transport context.
 */
package org.dorvitor.mod.cron.transport;

import java.util.Properties;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.boot.BootPersistence;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The cron transport: owns a Quartz scheduler and schedules a DorviTorRequestJob for each job of
 * the crontab (etc/crontab.xml in the install folder: crontab/job rows of name, cron (a Quartz
 * cron expression), request (a request document), space and version). Each firing issues the
 * request as a root request in that space.
 */
public class CronTransport extends StandardTransportImpl
{
    /**
     * Set in postCommission and cleared in preDecommission, so getSingleton returns null before
     * commission and after decommission.
     */
    private static CronTransport sInstance;
    /**
     * Created afresh on each commission and started only once the crontab has been loaded.
     */
    private Scheduler mScheduler;

    public static CronTransport getSingleton()
    {
        return sInstance;
    }

    @Override
    protected void postCommission(INKFRequestContext aContext) throws Exception
    {
        sInstance = this;
        Properties p = new Properties();
        // StdSchedulerFactory hands back an existing scheduler of the same instance name, so the
        // identity hash keeps two transports in one JVM from sharing a scheduler.
        p.setProperty("org.quartz.scheduler.instanceName", "DorviTorCron" + System.identityHashCode(this));
        // Two worker threads, so at most two jobs run at once; further firings due at the same
        // moment wait for a free thread.
        p.setProperty("org.quartz.threadPool.threadCount", "2");
        p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        mScheduler = new StdSchedulerFactory(p).getScheduler();
        IHDSNode crontab;
        try
        {
            // Any failure to find, read or parse crontab.xml falls into the catch, and the
            // scheduler still starts, with no jobs.
            crontab = HDSFactory.parseXML(BootPersistence.sourceBootResource("crontab.xml", getKernel()).getInputStream());
        }
        catch (Exception e)
        {
            crontab = null;
            aContext.logFormatted(2, "MSG_CRON_NO_CRONTAB");
        }
        if (crontab != null)
        {
            // A duplicate name makes scheduleJob throw, as does a bad or missing cron expression
            // in cronSchedule. Either ends commission with the earlier rows scheduled but the
            // scheduler never started.
            for (IHDSNode job : crontab.getNodes("/crontab/job"))
            {
                String name = (String) job.getFirstValue("name");
                JobDataMap data = new JobDataMap();
                data.put(DorviTorRequestJob.KEY_NAME, name);
                // The request element is turned into DOM and a RequestBuilder once, here, and each
                // firing of this job reuses that builder.
                data.put(DorviTorRequestJob.KEY_REQUEST, new RequestBuilder(HDSFactory.toDOM(job.getFirstNode("request")), getKernel().getLogger()));
                data.put(DorviTorRequestJob.KEY_SPACE, job.getFirstValue("space"));
                data.put(DorviTorRequestJob.KEY_VERSION, job.getFirstValue("version"));
                data.put(DorviTorRequestJob.KEY_TYPE, DorviTorRequestJob.KEY_TYPE_CRONTAB);
                // The job and its trigger both take the row's name as identity, which is why names
                // must be unique within the crontab.
                mScheduler.scheduleJob(JobBuilder.newJob(DorviTorRequestJob.class).withIdentity(name).usingJobData(data).build(),
                    TriggerBuilder.newTrigger().withIdentity(name).withSchedule(CronScheduleBuilder.cronSchedule((String) job.getFirstValue("cron"))).build());
            }
        }
        mScheduler.start();
    }

    @Override
    protected void preDecommission(INKFRequestContext aContext) throws Exception
    {
        // shutdown(true) waits for running jobs to finish, so a request in flight completes before
        // the singleton is cleared.
        mScheduler.shutdown(true);
        sInstance = null;
    }

    /**
     * Builds the request and issues it as a root request in the named space, logging the name;
     * a failure, or a space that does not exist, is logged and thrown on.
     */
    public void handleRequest(String aName, RequestBuilder aBuilder, String aSpace, String aVersion) throws Exception
    {
        IKernel kernel = getKernel();
        INKFRequestContext context = getTransportContext();
        // The job's version string is passed for both version parameters of the lookup.
        ISpace space = kernel.getSpace(new SimpleIdentifierImpl(aSpace), aVersion, aVersion);
        if (space == null)
        {
            context.logFormatted(1, "MSG_CRON_FAILED", aName, aSpace);
            throw new NKFException("EX_CRON_NO_SPACE", aSpace + " " + aVersion);
        }
        context.logFormatted(2, "MSG_CRON_REQUEST", aName, aSpace);
        // The request is built in this transport's context; it is then given the new orphaned root
        // scope over the space.
        NKFRequestImpl req = (NKFRequestImpl) aBuilder.buildRequest(context, null, null);
        try
        {
            ((Kernel) kernel).issueRoot(req.build(RequestScopeLevelImpl.createOrphanedRootScopeLevel(space, null)));
        }
        catch (Exception e)
        {
            // The loop walks to the innermost cause so the log shows that message, while the
            // original exception is the one thrown on.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            context.logFormatted(1, "MSG_CRON_FAILED", aName, cause.getMessage());
            throw e;
        }
    }
}
