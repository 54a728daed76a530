/*
 * Sets up a reduce task by initializing shared settings from the job configuration before any
 * reduce call. When the configuration enables regular reporting, it also keeps the task marked as
 * alive with a background thread that setup starts and cleanup stops.
 */
package com.midadex.isimilar.distributed.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

public class SimilarReducer <KEYIN, VALUEIN, KEYOUT, VALUEOUT>
extends Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

	private static final Logger LOG = Logger.getLogger(SimilarReducer.class);
	/**
	 * Stays null when regular reporting is off, so cleanup checks for null before interrupting it.
	 */
	private Thread reportThread = null;
	
	@Override
	protected void setup(
			final Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT>.Context context
	) throws IOException, InterruptedException {
		final Configuration conf = context.getConfiguration();
		SimilarMapredUtil.doInit(context.getConfiguration());
		LOG.info("init root config uri and SimilarKeeper OK");
		
		if (SimilarMapredUtil.isReportRegularly(conf)) {
            reportThread = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            // Calling progress each minute tells the framework the task is still
                            // alive during long reduce work.
                            Thread.sleep(60000);// 1 minute
                            // report to mapreduce that we are running OK
                            context.progress();
                        } catch (InterruptedException e) {
                            // The interrupt sent from cleanup lands here and ends the loop.
                            break;
                        }
                    }
                }
            };
            // As a daemon, the thread cannot keep the JVM running if it is never interrupted.
            reportThread.setDaemon(true);
            reportThread.start();
            LOG.info("run report thread");
        } else {
        	LOG.info("report thread is not run");
        }
    }
	
	@Override
	protected void cleanup(
			final Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT>.Context context
	) throws IOException, InterruptedException {
		if (reportThread != null) {
			reportThread.interrupt();;
        }
	}
}
