/*
 * A Quartz job that runs the enabled element checks each time the alerting trigger fires. Quartz
 * creates it through the no-argument constructor, which asks the Spring context to inject
 * ElementCheckService before execute is called.
 */
package com.daltetra.fm.server.monitoring;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.Utils;
import com.daltetra.fm.server.alerts.ElementCheckService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz never runs two executions of this job detail at once. A firing that arrives while one is
 * running waits until that run finishes.
 */
@DisallowConcurrentExecution
public class AlertingTask implements Job {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.job.task");

    private static final int JOB_TIMEOUT_IN_MIN = 5;

    @Autowired
    private ElementCheckService elementCheckService;

    public AlertingTask() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Timeout of this job in milliseconds.
     * 
     * @return {@link AlertingTask#JOB_TIMEOUT_IN_MIN} minutes
     */
    public long getJobTimeoutInMs() {
        return Utils.convertMinutesInMilliseconds(JOB_TIMEOUT_IN_MIN);
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("Alerting job started");
        try {
            elementCheckService.performEnabledChecks();
            logger.info("Alerting job ran successfully");
        }
        catch (IllegalStateException | UnsupportedOperationException e) {
            logger.error("An unsupported operation has been attempted during this job execution:", e);
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }

}
