/*
 * Records one unit of compute use (a local process, a Kubernetes job, a SQL connection or query,
 * or LLM calls) and reports its start, periodic updates and completion to a
 * ComputeResourceUsageReportingService, which is fetched from Spring on each report. A caller
 * builds an instance and picks its kind with a setup method, which sets type and fills the
 * matching payload object. It then calls reportStartNoFail, optionally reportUpdateNoFailIfNeeded,
 * and finally reportCompleteNoFail or close. Each report method catches and logs its failures
 * instead of throwing, and doNotReport turns all three into no-ops.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.IK8SContainerLimits;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * Being AutoCloseable lets a try-with-resources block report completion when it exits.
 */
public class ComputeResourceUsage implements AutoCloseable {

    /**
     * Each value matches the payload field that the setup method of the same kind fills.
     */
    public enum ComputeResourceUsageType {
        SINGLE_K8S_JOB,
        SPARK_K8S_JOB,
        LOCAL_PROCESS,
        SQL_CONNECTION,
        SQL_QUERY,
        LLM_USAGE,
    }

    /**
     * Filled by setupSingleK8SJob; forSingleK8SJob reads the request and limit values from an
     * IK8SContainerLimits.
     */
    public static class SingleK8SJobResourceUsageData {


        String k8sClusterId;
        String executionId;
        Double cpuRequest;
        Double cpuLimit;
        Integer memoryRequestMB;
        Integer memoryLimitMB;


    }

    /**
     * Filled by setupSparkK8SJob, which sets only the cluster and execution ids.
     */
    public static class SparkK8SJobResourceUsageData {


        String k8sClusterId;
        String executionId;


    }

    /**
     * setupLocalProcess creates this empty, so its boxed fields start null and its two double
     * fields start at 0.
     */
    public static class LocalProcessResourceUsageData {

        Integer pid;
        String commandName;
        Long cpuUserTimeMS;
        Long cpuSystemTimeMS;
        Long cpuChildrenUserTimeMS;
        Long cpuChildrenSystemTimeMS;
        Long cpuTotalMS;

        double cpuCurrent;
        double cpuAverageOverPast60Seconds;


        Long vmSizeMB;
        Long vmRSSMB;
        Long vmHWMMB;
        Long vmRSSAnonMB;
        Long vmDataMB;

        Long vmSizePeakMB;
        Long vmRSSPeakMB;
        Long vmRSSTotalMBS;


        Long majorFaults;
        Long childrenMajorFaults;

    }

    /**
     * Filled by setupSQLConnection.
     */
    public static class SQLConnectionUsageData {
        String connection;
        String sparkSQLConnectionUsageId;
    }

    public static class SQLQueryUsageData {
        String connectionUsageId;
        String connection;
        String query;
        String sparkSQLConnectionUsageId;

        /**
         * insertedRowCount, by contrast, is set through updateInsertedRowCountAndCheck and
         * reportCompleteWithRowCount.
         */
        public Long fetchedRowCount;
        Long insertedRowCount;

        public Long statementExecutionTime;
    }

    public enum LLMUsageType {
        COMPLETION,
        TEXT_EMBEDDING_EXTRACTION,
        IMAGE_EMBEDDING_EXTRACTION,
        IMAGE_GENERATION
    }

	/**
	 * Token, time and cost totals that setFromInternal copies into an LLMUsageData.
	 */
	public static class InternalLLMUsageData {
		public long totalPromptTokens;
		public long totalCompletionTokens;
		public long totalComputationTimeMS;

		public double estimatedCostUSD;
	}

    public static class LLMUsageData extends InternalLLMUsageData {
        public String connection;
		public String llmId;
        public String llmType;
        public ComputeResourceUsage.LLMUsageType usageType;

        public long totalQueries;
        public long cacheHitQueries;
        public long cacheMissQueries;

		/**
		 * Copies only the four inherited totals; the query counts, ids and usage type keep their
		 * current values.
		 */
		public void setFromInternal(InternalLLMUsageData i) {
			totalPromptTokens = i.totalPromptTokens;
			totalCompletionTokens = i.totalCompletionTokens;
			totalComputationTimeMS = i.totalComputationTimeMS;
			estimatedCostUSD = i.estimatedCostUSD;
		}
    }

    /** 
     * Used to check at a minimum interval:
     *  - reportUpdateNoFailIfNeeded() may be called a lot but only does actual reporting when the interval has elapsed
     */
    public static class UpdateChecking {
        /**
         * Both values are in System.nanoTime units, which are meaningful only as differences.
         */
        long lastUpdateInNanoSeconds;
        long intervalInNanoSeconds;

        /**
         * The clock starts at construction, so the first update can fire only after one full
         * interval; for example, 5000 ms becomes 5,000,000,000 ns.
         */
        public UpdateChecking(long intervalInMilliSeconds) {
            lastUpdateInNanoSeconds = System.nanoTime();
            intervalInNanoSeconds = intervalInMilliSeconds * 1000000l; // convert to ns
        }
    }

    /**
     * Generated once per instance when the object is built.
     */
    public final String id = SecretKeyGenerator.generate(16);
    public ComputeResourceUsageContext context;
    /**
     * Wall-clock milliseconds taken at construction, not at reportStartNoFail; markComplete
     * measures totalTime from this value.
     */
    public Long startTime = System.currentTimeMillis();

    /**
     * endTime and totalTime stay null until markComplete runs.
     */
    public Long endTime;
    public Long totalTime;
    public ComputeResourceUsageType type;

    public LocalProcessResourceUsageData localProcess;
    public SingleK8SJobResourceUsageData singleK8SJob;
    public SparkK8SJobResourceUsageData sparkK8SJob;

    public SQLConnectionUsageData sqlConnection;
    public SQLQueryUsageData sqlQuery;

    public LLMUsageData llmUsage;

    /**
     * Fixed at construction; when true, the start, update and complete reports return without
     * contacting the reporting service.
     */
    private final transient boolean doNotReport;
    /**
     * Null until setUpdateCheckingIfMissing is called; reportCompleteNoFail clears it, so later
     * periodic update calls log an error and send nothing.
     */
    private UpdateChecking checking;  // minimum interval between update reports

    public ComputeResourceUsage() {
        this(false);
    }

    public ComputeResourceUsage(boolean doNotReport) {
        // Takes whatever context CurrentComputeResourceUsageContext.get returns on the
        // constructing thread at that moment.
        this.context = CurrentComputeResourceUsageContext.get();
        this.doNotReport = doNotReport;
    }

    /**
     * Returns this so that construction and the start report can be chained in one expression.
     */
    public ComputeResourceUsage reportStartNoFail() {
        if (doNotReport) {
            return this;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting start of CRU:" + this);
        }
        try {
            // The bean is fetched on every call, so a failed lookup is caught and logged like a
            // failed report.
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportStart(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage start: " + this, e);
        }
        return this;
    }

    /**
     * The first instance given wins and later calls are ignored, until completion clears the
     * field.
     */
    public void setUpdateCheckingIfMissing(UpdateChecking checking) {
        if (this.checking == null) {
            this.checking = checking;
        }
    }

    /**
     * Reports an update to CRU.
     * This update is only sent if the minimum interval (defined by checking)
     * has elapsed. Calling this method often is therefore not a problem as the
     * reporting will not be done in that case.
     */
    public void reportUpdateNoFailIfNeeded() {
        if (this.checking == null) {
            logger.error("reportUpdateNoFailIfNeeded has been called but no checking interval defined.");
            return;
        }
        long now = System.nanoTime();
        // Worked example: with a 1000 ms interval, a call 0.5 s after the last update is skipped,
        // while a call 1.2 s after it reports and moves lastUpdate to now. The comparison is
        // strict, so an elapsed time exactly equal to the interval does not report.
        if (now - this.checking.lastUpdateInNanoSeconds > this.checking.intervalInNanoSeconds) {
            this.checking.lastUpdateInNanoSeconds = now;
            reportUpdateNoFail(); // this is actually doing the reporting
        }
    }

    /**
     * Requires setupSQLQuery first; otherwise sqlQuery is null and this throws
     * NullPointerException.
     */
    public void updateInsertedRowCountAndCheck(long rowCount) {
        sqlQuery.insertedRowCount = rowCount;
        reportUpdateNoFailIfNeeded();
    }

    /**
     * Same precondition as above; it stores the final count, then sends the completion report.
     */
    public void reportCompleteWithRowCount(long rowCount) {
        sqlQuery.insertedRowCount = rowCount;
        reportCompleteNoFail();
    }

    public void reportUpdateNoFail() {
        if (doNotReport) {
            return ;
        }
        try {
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportUpdate(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage update: " + this, e);
        }
    }

    /**
     * For example, a startTime of 1000 and an endTime of 4500 give a totalTime of 3500; calling
     * this again overwrites both values.
     */
    public void markComplete() {
        endTime = System.currentTimeMillis();
        if (startTime != null) {
            totalTime = endTime - startTime;
        }
    }

    /**
     * Delegates to reportCompleteNoFail, so doNotReport also suppresses the report made by close.
     */
    @Override
    public void close() {
        reportCompleteNoFail();
    }

    public void reportCompleteNoFail() {
        if (doNotReport) {
            return ;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting completion of CRU:" + this);
        }
        // Cleared before reporting so that any later periodic update calls stop producing updates
        // after completion.
        checking = null;
        try {
            // Runs inside the try, so endTime is set even when the bean lookup or the report
            // throws.
            markComplete();
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportComplete(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage completion: " + this, e);
        }
    }

    /**
     * Each setup method sets type and replaces only its own payload, leaving any other payload
     * field as it was.
     */
    public void setupLocalProcess() {
        this.type = ComputeResourceUsageType.LOCAL_PROCESS;
        this.localProcess = new LocalProcessResourceUsageData();
    }

    public void setupSparkK8SJob(String k8sClusterId, String executionId) {
        this.type = ComputeResourceUsageType.SPARK_K8S_JOB;
        this.sparkK8SJob = new SparkK8SJobResourceUsageData();
        this.sparkK8SJob.k8sClusterId = k8sClusterId;
        this.sparkK8SJob.executionId = executionId;
    }

    public void setupSingleK8SJob(String k8sClusterId, String executionId, Double cpuRequest,
            Double cpuLimit, Integer memoryRequestMB, Integer memoryLimitMB) {
        this.type = ComputeResourceUsageType.SINGLE_K8S_JOB;
        this.singleK8SJob = new SingleK8SJobResourceUsageData();
        this.singleK8SJob.k8sClusterId = k8sClusterId;
        this.singleK8SJob.executionId = executionId;
        this.singleK8SJob.cpuRequest = cpuRequest;
        this.singleK8SJob.cpuLimit = cpuLimit;
        this.singleK8SJob.memoryRequestMB = memoryRequestMB;
        this.singleK8SJob.memoryLimitMB = memoryLimitMB;
    }

    public void setupSQLConnection(String connectionName, String sparkSQLConnectionUsageId) {
        this.type = ComputeResourceUsageType.SQL_CONNECTION;
        this.sqlConnection = new SQLConnectionUsageData();
        this.sqlConnection.connection = connectionName;
        this.sqlConnection.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
    }

    public void setupSQLQuery(String connectionUsageId, String connectionName, String sparkSQLConnectionUsageId, String query) {
        this.type = ComputeResourceUsageType.SQL_QUERY;
        this.sqlQuery = new SQLQueryUsageData();
        this.sqlQuery.connectionUsageId = connectionUsageId;
        this.sqlQuery.connection = connectionName;
        this.sqlQuery.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
        this.sqlQuery.query = query;
    }

    /**
     * use the other signature
     */
    @Deprecated
    public void setupLLMUsage(LLMUsageType usageType, String connectionName, String llmType) {
        setupLLMUsage(usageType, connectionName, llmType, null);
    }

    /**
     * The new LLMUsageData starts with every counter and total at 0.
     */
    public void setupLLMUsage(LLMUsageType usageType, String connectionName, String llmType, String llmId) {
        this.type = ComputeResourceUsageType.LLM_USAGE;
        this.llmUsage = new LLMUsageData();
        this.llmUsage.usageType = usageType;
        this.llmUsage.connection = connectionName;
        this.llmUsage.llmType = llmType;
        this.llmUsage.llmId = llmId;
    }

    /**
     * Only builds the object; the caller still has to call reportStartNoFail.
     */
    public static ComputeResourceUsage forLocalProcess() {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupLocalProcess();
        return cru;
    }

    /**
     * limits must be non-null, because all four of its getters are called here.
     */
    public static ComputeResourceUsage forSingleK8SJob(String k8sClusterId, String executionId, IK8SContainerLimits limits) {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupSingleK8SJob(k8sClusterId, executionId, limits.getCpuRequest(), limits.getCpuLimit(), limits.getMemRequestMB(), limits.getMemLimitMB());
        return cru;
    }

    @Override
    public String toString() {
        try {
            return JSON.json(this);
        } catch (Exception e) {
            logger.errorV(e, "Could not serialize compute resource usage to JSON format"); // avoid recursion
            return "<compute resource usage serialization failed>";
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.resourceusage");

}
