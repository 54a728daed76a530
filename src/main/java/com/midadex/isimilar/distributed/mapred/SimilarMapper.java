/*
 * Base mapper that initialises shared state from the job configuration in setup. When the
 * configuration asks for it, it also starts a daemon thread that calls context.progress once a
 * minute, keeping slow map calls from timing out. Cleanup interrupts that thread, so subclasses
 * must call both super methods.
 */
package com.midadex.isimilar.distributed.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;

public abstract class SimilarMapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> extends
        Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>
{

    private static final Logger LOG = Logger.getLogger(SimilarMapper.class);

    private Thread reportThread = null;

    @Override
    protected void setup(Context context) throws IOException,
            InterruptedException
    {
        Configuration conf = context.getConfiguration();
        SimilarMapredUtil.doInit(conf);
        LOG.info("init root config uri and SimilarKeeper OK");
        if (SimilarMapredUtil.isReportRegularly(conf))
        {
            reportThread = new Thread()
            {
                @Override
                public void run()
                {

                    for (;;)
                    {
                        try
                        {
                            // An interrupt during sleep ends the loop. One that arrives during
                            // progress leaves the flag set, so the next sleep throws at once.
                            Thread.sleep(1 * 60 * 1000); // 1 minute
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                        context.progress();
                    }

                }
            };
            // A daemon thread cannot keep the task JVM alive if cleanup is never reached.
            reportThread.setDaemon(true);
            reportThread.start();
            LOG.info("run report thread");
        }
        else LOG.info("report thread is not run");
    }

    @Override
    protected void cleanup(Context context) throws IOException,
            InterruptedException
    {
        // reportThread is null when regular reporting is off.
        if (reportThread != null) reportThread.interrupt();
    }
}
