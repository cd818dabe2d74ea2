/*
 * Samples CPU and memory figures of one Linux process from its /proc stat and status files on a
 * background thread and writes them into the localProcess record of a shared ComputeResourceUsage.
 * Each pass of the run loop asks the WithMaybePid source for a pid and, once one is known, calls
 * update. Every UPDATE_EVERY samples it stores an averaged CPU value and calls reportUpdateNoFail.
 * The loop holds lock and sleeps in lock.wait, so abort can take the lock only while the thread
 * waits, and its notifyAll ends the sleep at once. Callers start the thread and later call finish,
 * which stops and joins it before an optional last sample.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Monitors the resource usage (CPU, RAM) of a running process, and reports back
 * to ComputeResourceUsage.
 */
public class ProcessResourceUsageMonitor extends Thread {

    private final ComputeResourceUsage usage;
    private final WithMaybePid wmp;
    /**
     * Sleep between samples in ms, read once per instance from the app params; with the defaults
     * of 5000 ms and 12 samples, a report comes about every 60 s.
     */
    private final long MEASUREMENT_INTERVAL = DKUApp.getParams().getLongParam("dku.cru.localProcess.measurementIntervalMS", 5000);
    private final long UPDATE_EVERY = DKUApp.getParams().getLongParam("dku.cru.localProcess.updateEveryMeasures", 12);
    private final long LOG_EVERY = DKUApp.getParams().getLongParam("dku.cru.localProcess.logEveryMeasures", 12);
    /**
     * Written only under lock by abort and read by run while it holds the same lock, which makes
     * the write visible to the loop.
     */
    private boolean aborted;
    /**
     * Clock ticks per second, used to turn jiffy counts into ms; 100 unless the DKU_HZ environment
     * variable is set.
     */
    private int HZ = 100;

    private long vmRSSPeakMB = 0;
    /**
     * A previous timestamp of 0 means there is no sample yet, so the first sample leaves
     * cpuCurrent at its prior value.
     */
    private long previousTotalCPU;
    private long previousTotalCPUMeasurementTimestamp;
    private long previousMemorySumMeasurementTimestamp;
    /**
     * Sum and count of cpuCurrent since the last report; run averages them into the report and
     * then clears them.
     */
    private double sumAverageCPU = 0.0;
    private long measureCount = 0;

    private final Object lock = new Object();

    public ProcessResourceUsageMonitor(ComputeResourceUsage usage, String commandName, WithMaybePid wmp) {
        this.usage = usage;
        usage.localProcess = new ComputeResourceUsage.LocalProcessResourceUsageData();
        usage.localProcess.commandName = commandName;
        usage.localProcess.vmRSSTotalMBS = 0;
        this.wmp = wmp;
        // A DKU_HZ value that is not an integer makes the constructor throw NumberFormatException.
        if (System.getenv("DKU_HZ") != null) {
        	HZ = Integer.parseInt(System.getenv("DKU_HZ"));
        }
    }

    private void abort() {
        synchronized(lock) {
            aborted = true;
            lock.notifyAll();
        }
    }

    /**
     * Stops and joins the loop, then may take one last sample of the recorded pid on the caller's
     * thread; after join this cannot overlap the loop, and if the process has exited, update only
     * logs a warning.
     */
    public void finish(boolean grabFinalValues) throws InterruptedException {
    	abort();
        join();
        if (grabFinalValues && usage.localProcess.pid != null && usage.localProcess.pid > 0) {
        	update(usage.localProcess.pid);
        }
    }

    @Override
    public void run() {
        setName("process-resource-monitor-unkpid-" + getId());
        try {
            // During the loop the lock is released only inside wait, which is the only point where
            // abort can take it.
            synchronized (lock) {
                int updates = 0;
                while (!aborted) {
                    final int pid = wmp.getPidIfAvailable();
                    if (pid > 0) {
                        setName("process-resource-monitor-" + pid + "-" + getId());
                        usage.localProcess.pid = pid;
                        update(pid);
                        // Tested before the increment, so with UPDATE_EVERY 12 the first report
                        // comes at updates 12 and averages 13 samples, and each later report
                        // averages 12.
                        if (updates > 0 && (updates % UPDATE_EVERY) == 0) {
                        	usage.localProcess.cpuAverageOverPast60Seconds = measureCount > 0 ? (sumAverageCPU / measureCount) : 0;
                        	usage.reportUpdateNoFail();
                            sumAverageCPU = 0;
                            measureCount = 0;
                        }
                        if ((updates % LOG_EVERY) == 0) {
                            logger.debug("Process stats for pid " + pid + ": " + JSON.json(usage.localProcess));
                        }
                        updates++;
                    } else {
                        logger.debug("pid not available yet");
                        setName("process-resource-monitor-unkpid-" + getId());
                    }
                    // A timed wait rather than a sleep, so the notifyAll in abort ends the
                    // interval early.
                    lock.wait(MEASUREMENT_INTERVAL);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop without setting aborted; values already written stay in
            // usage.
            logger.info("Monitor thread was interrupted");
        }
    }

    /**
     * Returns without error on macOS or Windows, on a missing stat file, or on a repeat within one
     * millisecond; any other exception is logged and swallowed, which can leave fields from this
     * sample mixed with older ones.
     */
    private void update(int pid) {
        final long now = System.currentTimeMillis();
        // Keeps the elapsed time in the cpuCurrent division from being zero.
        if (previousTotalCPUMeasurementTimestamp == now) {
            // Skip a second measurement within the same millisecond
            return;
        }
        try {
            logger.trace("Updating process stats from process " + pid);
            if (DKUtils.isOsMacOS() || DKUtils.isOsWindows()) {
                // unsupported
                return;
            }

            File statFile = new File(String.format("/proc/%d/stat", pid));
            if (!statFile.exists()) {
                logger.warn("stat file for pid " + pid + " does not exist. Process died?");
                return;
            }

            String stat = DKUFileUtils.readFileToStringUTF8(statFile);
            // split merges runs of spaces; indices 11 to 16 are zero-based, so they are stat
            // fields 12 to 17.
            String[] statChunks = StringUtils.split(stat, ' ');
            long majflt = Long.parseLong(statChunks[11]); // majflt
            long cmajflt = Long.parseLong(statChunks[12]); // cmajflt
            long utime = Long.parseLong(statChunks[13]); // utime: jiffies (in user mode)
            long stime = Long.parseLong(statChunks[14]); // stime: jiffies (in kernel mode)
            long cutime = Long.parseLong(statChunks[15]); // cutime: jiffies
            long cstime = Long.parseLong(statChunks[16]); // cstime: jiffies
            usage.localProcess.majorFaults = majflt;
            usage.localProcess.childrenMajorFaults = cmajflt;
            // With HZ 100, utime 250 gives 250 * 1000 / 100 = 2500 ms; multiplying before dividing
            // keeps sub-second ticks.
            usage.localProcess.cpuUserTimeMS = (utime * 1000L) / HZ;
            usage.localProcess.cpuSystemTimeMS = (stime * 1000L) / HZ;
            usage.localProcess.cpuChildrenUserTimeMS = (cutime * 1000L) / HZ;
            usage.localProcess.cpuChildrenSystemTimeMS = (cstime * 1000L) / HZ;
            usage.localProcess.cpuTotalMS = ((utime + stime + cutime + cstime) * 1000L) / HZ;

            File statusFile = new File(String.format("/proc/%d/status", pid));
            String status = DKUFileUtils.readFileToStringUTF8(statusFile);
            String[] statusLines = StringUtils.split(status, "\n");
            long vmPeak = 0;
            long vmSize = 0;
            long vmRss = 0;
            long vmHwm = 0;
            long rssAnon = 0;
            long vmData = 0;

            // Compiled on each call; a label absent from the status file leaves its value at 0.
            Pattern vmPeakP = Pattern.compile("VmPeak:[^0-9]*([0-9]*)");
            Pattern vmSizeP = Pattern.compile("VmSize:\\s+([0-9]*)"); // vmsize
            Pattern vmRssP = Pattern.compile("VmRSS:\\s+([0-9]*)");  // vmrss
            Pattern vmHwmkP = Pattern.compile("VmHWM:\\s+([0-9]*)");  // vmhwm
            Pattern rssAnonP = Pattern.compile("RssAnon:\\s+([0-9]*)");  // rssanon
            Pattern vmDataP = Pattern.compile("VmData:\\s+([0-9]*)");  // vmdata

            for (String statusLine : statusLines) {
                Matcher m = vmPeakP.matcher(statusLine);
                if (m.find()) {
                    vmPeak = Long.parseLong(m.group(1)); // vmpeak, KB
                }
                m = vmSizeP.matcher(statusLine);
                if (m.find()) {
                    vmSize = Long.parseLong(m.group(1)); // vmsize, KB
                }
                m = vmRssP.matcher(statusLine);
                if (m.find()) {
                    vmRss = Long.parseLong(m.group(1)); // rss, KB
                }
                m = vmHwmkP.matcher(statusLine);
                if (m.find()) {
                    vmHwm = Long.parseLong(m.group(1)); // hwm, KB
                }
                m = rssAnonP.matcher(statusLine);
                if (m.find()) {
                    rssAnon = Long.parseLong(m.group(1)); // rssanon, KB
                }
                m = vmDataP.matcher(statusLine);
                if (m.find()) {
                    vmData = Long.parseLong(m.group(1)); // vmdata, KB
                }
            }
            // KB to MB by integer division, so 1535 KB becomes 1 MB.
            usage.localProcess.vmSizePeakMB = vmPeak / 1024;
            usage.localProcess.vmSizeMB = vmSize / 1024;
            usage.localProcess.vmRSSMB = vmRss / 1024;
            usage.localProcess.vmHWMMB = vmHwm / 1024;
            usage.localProcess.vmRSSAnonMB = rssAnon / 1024;
            usage.localProcess.vmDataMB = vmData / 1024;
            if (usage.localProcess.vmRSSMB > vmRSSPeakMB) {
                vmRSSPeakMB = usage.localProcess.vmRSSMB;
            }
            usage.localProcess.vmRSSPeakMB = vmRSSPeakMB;
            // Only the process's own user and system time; children's CPU is not part of
            // cpuCurrent.
            long currentTotalCPU = usage.localProcess.cpuUserTimeMS + usage.localProcess.cpuSystemTimeMS;
            if (previousTotalCPUMeasurementTimestamp > 0) {
                // CPU ms per wall ms: 2500 ms more CPU over 5000 ms gives 0.5, and two fully busy
                // cores give about 2.0.
                usage.localProcess.cpuCurrent = ((double) (currentTotalCPU - previousTotalCPU)) / (now - previousTotalCPUMeasurementTimestamp);
            }
            previousTotalCPU = currentTotalCPU;
            previousTotalCPUMeasurementTimestamp = now;
            sumAverageCPU += usage.localProcess.cpuCurrent;
            measureCount++;

            // The first sample starts the memory clock, so it adds 0 to the total.
            if (previousMemorySumMeasurementTimestamp == 0) {
                previousMemorySumMeasurementTimestamp = now;
            }
            // MB-seconds by integer math: 204800 KB is 200 MB, times 5000 ms / 1000 = 5 s, which
            // adds 1000; seconds are truncated, so an interval under 1000 ms adds nothing.
            usage.localProcess.vmRSSTotalMBS = usage.localProcess.vmRSSTotalMBS + (long)((vmRss/1024) * ((now - previousMemorySumMeasurementTimestamp)/1000));
            previousMemorySumMeasurementTimestamp = now;

            if (logger.isTraceEnabled()) {
                logger.trace("Update complete for pid " + pid + ": " + JSON.json(usage.localProcess));
            }

        } catch (Exception e) {
            logger.warn("Parsing failed", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.resource");
}
