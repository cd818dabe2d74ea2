/*
 * Runs the periodic alerting checks on a Quartz scheduler that is set up once at Spring startup.
 * init reads the interval in minutes from an application property, defaulting to 1. It then starts
 * the default Quartz scheduler and registers AlertingTask under a fixed job key with a cron
 * trigger at that interval. The helper methods use the scheduler field that init assigns, so they
 * only work after init has run. Any failure is logged as fatal and swallowed, and the application
 * keeps running without alert checks.
 */
package com.daltetra.fm.server.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;

import java.util.Date;

import javax.annotation.PostConstruct;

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
public class AlertingSchedulerService {

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.job.scheduler");

    private static final String ALERTING_JOB_GROUP = "fmalerting";
    private static final String ALERTING_CHECKS_JOB_KEY = "fmalerting-checks";
    private static final int ALERTING_JOB_FREQUENCY_IN_MIN_DEFAULT = 1;
    private static final String ALERTING_JOB_FREQUENCY_PROPERTY = "dku.fm.alerting.checks.frequencyInMin";

    private Scheduler scheduler;

    @PostConstruct
    public void init() {
        try {
            logger.info("Starting alerting scheduler service...");
            int alertingJobFrequency = DKUApp.getProperty(ALERTING_JOB_FREQUENCY_PROPERTY,
                ALERTING_JOB_FREQUENCY_IN_MIN_DEFAULT);
            this.scheduler = StdSchedulerFactory.getDefaultScheduler();
            this.scheduler.start();
            addScheduledTaskMinutes(AlertingTask.class, getAlertingJobKey(), alertingJobFrequency);
        } catch (Exception e) {
            logger.fatal("Alerting scheduler service could not be initialized properly.", e);
        }
    }

    private JobKey getAlertingJobKey() {
        return new JobKey(ALERTING_CHECKS_JOB_KEY);
    }

    private void addScheduledTaskMinutes(Class<? extends Job> clazz, JobKey jobKey, int frequencyInMinutes)
        throws SchedulerException {
        // Quartz cron fields are second, minute, hour, day-of-month, month and day-of-week. With
        // N=5 the trigger fires at second 0 of minutes 0, 5, 10 … 55 of each hour. With N=7 the
        // last firing in an hour is at minute 56 and the next is at minute 0, a 4-minute gap.
        // Missed firings are dropped, not replayed.
        CronScheduleBuilder scheduleBuilder =
            CronScheduleBuilder.cronSchedule(String.format("0 */%s * * * ?", frequencyInMinutes))
                .withMisfireHandlingInstructionDoNothing();
        // The cron trigger cannot fire before N minutes from now.
        Date startAt = DateBuilder.futureDate(frequencyInMinutes, DateBuilder.IntervalUnit.MINUTE);
        addScheduledTask(clazz, jobKey, scheduleBuilder, startAt);
    }

    private void addScheduledTask(Class<? extends Job> clazz, JobKey jobKey, ScheduleBuilder<?> scheduleBuilder,
        Date startAt) throws SchedulerException {
        JobDetail job = JobBuilder.newJob(clazz).withIdentity(jobKey).build();
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobKey.getName() + "-trigger", ALERTING_JOB_GROUP)
            .withSchedule(scheduleBuilder).startAt(startAt).build();
        this.scheduler.scheduleJob(job, trigger);
        // This fires the job once right away, so the first check does not wait for startAt. The
        // task's @DisallowConcurrentExecution keeps this run from overlapping a cron firing.
        this.scheduler.triggerJob(job.getKey());
        logger.info("Alerting scheduled task successfully added: " + job.getKey().toString());
    }
}
