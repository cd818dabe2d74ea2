/*
 * Runs Runnable tasks on cron schedules through one Spring scheduler built in the constructor;
 * each addScheduledTask call registers a task and keeps its future in jobs.
 */
package com.daltetra.fm.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class TaskSchedulerService {

    private TaskScheduler scheduler;

    public enum TaskSchedulerPeriod {
        /**
         * Six-field cron with seconds first: HOUR fires at second 0 and minute 0 of every hour,
         * and MINUTE fires at second 0 of every minute.
         */
        HOUR("0 0 0/1 1/1 * ?"),
        MINUTE("0 0/1 * 1/1 * ?");

        private final String cronString;

        TaskSchedulerPeriod(String cronString) {
            this.cronString = cronString;
        }

        public String toCronString() {
            return cronString;
        }
    }

    private List<ScheduledFuture<?>> jobs = new ArrayList<>();

    public TaskSchedulerService() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("FmPoolScheduler");
        // With one thread, tasks run one at a time, so a long task delays later firings.
        scheduler.setPoolSize(1);
        scheduler.initialize();

        this.scheduler = scheduler;
    }

    public void addScheduledTask(Runnable task, TaskSchedulerPeriod period) {
        ScheduledFuture<?> scheduledTask = scheduler.schedule(task, new CronTrigger(period.toCronString()));
        jobs.add(scheduledTask);
    }

}
