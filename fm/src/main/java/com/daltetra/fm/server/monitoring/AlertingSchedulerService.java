/*
 * Starts a Quartz scheduler when the Spring bean is built and registers the alerting check job on
 * it, running AlertingTask every N minutes. N is read from an application property and defaults to
 * 1. init must run first, because the helper methods use the scheduler field that it assigns. The
 * job is also triggered once at once, so the first check does not wait for the trigger's start
 * date.
 */
package com.daltetra.fm.server.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.stereotype.Service;

@Service
public class AlertingSchedulerService
{
    private static final DKULogger LOGGER = DKULogger.getLogger("dku.fm.alerting.job.scheduler");

    /**
     * Used only as the trigger's group; the JobKey is built with a name alone, so Quartz puts the
     * job in its default group.
     */
    private static final String ALERTING_JOB_GROUP = "fmalerting";
    private static final String ALERTING_CHECKS_JOB_KEY = "fmalerting-checks";

    private static final int ALERTING_JOB_FREQUENCY_IN_MIN_DEFAULT = 1;
    private static final String ALERTING_JOB_FREQUENCY_PROPERTY = "dku.fm.alerting.checks.frequencyInMin";

    private Scheduler scheduler = null;

    @PostConstruct
    public void init()
    {
        try
        {
            LOGGER.info("Starting alerting scheduler service...");

            // Falls back to 1 minute when the property is not set.
            int alertingJobFrequency = DKUApp.getProperty(ALERTING_JOB_FREQUENCY_PROPERTY, ALERTING_JOB_FREQUENCY_IN_MIN_DEFAULT);

            scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.start();

            addScheduledTaskMinutes(AlertingTask.class, getAlertingJobKey(), alertingJobFrequency);
        }
        catch (Exception e)
        {
            // Every failure is logged and swallowed, so application startup goes on without
            // alerting, and scheduler stays null if getDefaultScheduler itself failed.
            LOGGER.fatal("Alerting scheduler service could not be initialized properly.", e);
        }
    }

    private JobKey getAlertingJobKey()
    {
        return new JobKey(ALERTING_CHECKS_JOB_KEY);
    }

    /**
     * Schedule the given task to run every N minutes
     */
    private void addScheduledTaskMinutes(Class<? extends Job> clazz, JobKey jobKey, int frequencyInMinutes)
            throws SchedulerException
    {
        // build the CRON schedule
        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder
                .cronSchedule(String.format("0 */%s * * * ?", frequencyInMinutes))
                .withMisfireHandlingInstructionDoNothing();
        // start in N minutes
        Date startAt = DateBuilder.futureDate(frequencyInMinutes, DateBuilder.IntervalUnit.MINUTE);

        addScheduledTask(clazz, jobKey, scheduleBuilder, startAt);
    }

    private void addScheduledTask(Class<? extends Job> clazz, JobKey jobKey, ScheduleBuilder<?> scheduleBuilder,
            Date startAt) throws SchedulerException
    {
        JobDetail job = JobBuilder.newJob(clazz).withIdentity(jobKey).build();

        // The trigger name is the job name plus "-trigger", for example
        // "fmalerting-checks-trigger" in group fmalerting.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(jobKey.getName() + "-trigger", ALERTING_JOB_GROUP)
                .withSchedule(scheduleBuilder)
                .startAt(startAt)
                .build();

        // scheduleJob registers the job and trigger together; the triggerJob call after it adds
        // one run right now, apart from startAt.
        scheduler.scheduleJob(job, trigger);

        // Trigger the job right now : it is possible to manually trigger the job using triggerJob(jobKey)
        scheduler.triggerJob(job.getKey());

        LOGGER.info("Alerting scheduled task successfully added: " + job.getKey().toString());
    }
}
