/*
 * Runs as a Quartz job: each firing reads a request builder, space, version and name from the
 * job's data map and passes them to the shared CronTransport singleton to handle the request.
 */
package org.dorvitor.mod.cron.transport;

import org.dorvitor.layer0.util.RequestBuilder;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DorviTorRequestJob implements Job
{
    /**
     * Every data-map key defined below begins with this prefix; the three type values after them
     * do not.
     */
    public static final String KEY_NK_PREFIX = "nk_";
    public static final String KEY_REQUEST = KEY_NK_PREFIX + "req";
    public static final String KEY_DESCRIPTION = KEY_NK_PREFIX + "desc";
    public static final String KEY_SPACE = KEY_NK_PREFIX + "space";
    public static final String KEY_VERSION = KEY_NK_PREFIX + "ver";
    public static final String KEY_NAME = KEY_NK_PREFIX + "name";
    public static final String KEY_PAUSED = KEY_NK_PREFIX + "paused";
    public static final String KEY_TYPE = KEY_NK_PREFIX + "type";
    public static final String KEY_TYPE_CRONTAB = "crontab";
    public static final String KEY_TYPE_DIRECT = "direct";
    public static final String KEY_TYPE_MISFIRE = "misfire";
    
    @Override
    public void execute(JobExecutionContext aJEC) throws JobExecutionException
    {
        // The map belongs to the job detail, so values stored when the job was scheduled are read
        // again on every firing.
        JobDataMap jdm = aJEC.getJobDetail().getJobDataMap();
        
        CronTransport transport = CronTransport.getSingleton();
        // A key absent from the map yields null here and below.
        RequestBuilder reqBuilder = (RequestBuilder)jdm.get(KEY_REQUEST);
        String space = jdm.getString(KEY_SPACE);
        String version = jdm.getString(KEY_VERSION);
        String name = jdm.getString(KEY_NAME);
        
        try
        {
            transport.handleRequest(name, reqBuilder, space, version);
        }
        catch (Exception e)
        {
            // Wrapping lets checked exceptions from handleRequest leave execute and reach the
            // scheduler as a job failure.
            throw new JobExecutionException(e);
        }
    }

}
