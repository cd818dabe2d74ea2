/*
 * Collects warnings raised during a run, grouped by WarningType: each occurrence is counted, and
 * the first 19 of each type are kept as timestamped samples and logged. All state lives in the
 * perType map, which addWarning fills, merge combines with warnings from elsewhere, and getOutput
 * turns into a SerializedWarnings snapshot whose total is summed from the per-type counts.
 * SerializedWarnings also has helpers that copy or add counts without samples. flushLogging writes
 * a summary line for each type whose count went past the cap. DummyWarningsContext sends every
 * call to an inner context it owns.
 */
package com.daltetra.dip.warnings;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarningsContext {

    /**
     * Per-type cap on retained and logged warnings; see addWarning() for the exact count.
     */
    public static final int MAX_WARNINGS_OF_TYPE = 20;
    
    /**
     * Forwards each overridden call to the inner context real; the four-argument addWarning() also
     * logs that a dummy received it.
     */
    public static class DummyWarningsContext extends WarningsContext {
        /**
         * The dummy's own inherited perType map stays empty, because every public method is
         * overridden to delegate here.
         */
        WarningsContext real = new WarningsContext();
        @Override
        public int getTotalCount() {
            return real.getTotalCount();
        }
        
        @Override
        public boolean hasWarningType(WarningType type) {
            return real.hasWarningType(type);
        }
        
        @Override
        public void merge(SerializedWarnings other) {
            real.merge(other);
        }
        
        @Override
        public SerializedWarnings getOutput() {
            return real.getOutput();
        }
        
        @Override
        public void addWarning(WarningType type, String message, Throwable t, DKULogger logger) {
            (logger != null ? logger : WarningsContext.logger).warn("ADDING WARNING ON DUMMY WC "+this);
            // The original logger, possibly null, is passed on so that the inner context applies
            // its own fallback.
            real.addWarning(type, message, t, logger);
        };
        
        @Override
        public void addWarning(WarningType type, String message, DKULogger logger) {
            // The inner context handles this call itself, so warnings added without a throwable do
            // not produce the dummy log line above.
            real.addWarning(type, message, logger);
        };
        
        @Override
        public void flushLogging() {
            real.flushLogging();
        };
        @Override
        public String toString() {
            return real.toString();
        }
    }
    
    public static class SerializedThrowable {
        public String clazz;
        public String message;
        public String stack;
        public String code;
        public String title;
        public InfoMessage.FixabilityCategory fixability;

        public SerializedThrowable(Throwable t) {
            // getCanonicalName gives null for anonymous and local classes, so clazz can be null
            // even here.
            clazz = t.getClass().getCanonicalName();
            // The message is built from the whole cause chain, not only from t's own message.
            message = ExceptionUtils.getMessageWithCauses(t);
            // Commons Lang's full stack trace includes nested causes as well.
            stack = org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);

            // Code, title and fixability stay null unless t is an ICodedException with a non-null
            // code.
            if(t instanceof ICodedException && ((ICodedException)t).getCode() != null) {
                InfoMessage.MessageCode errorCode = ((ICodedException)t).getCode();
                this.code = errorCode.getCode();
                this.title = errorCode.getCodeTitle();
                this.fixability = errorCode.getFixability();
            }
        }

        /**
         * Only the message is set; class, stack and code stay null.
         */
        public SerializedThrowable(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
        public String getStack() { return stack; }
        public String getClazz() {
            return clazz;
        }
    }
    
    /**
     * count is every occurrence of the type; stored holds only the retained samples, so count can
     * exceed stored.size().
     */
    public static class WarningTypeData {
        WarningType type;
        int count;
        WarningTypeData(WarningType wt) {
            this.type = wt;
        }
        WarningTypeData(WarningType wt, int count) {
            this.type = wt;
            this.count = count;
        }
        public List<StoredWarning> stored = new ArrayList<StoredWarning>();
        public int getCount() {
            return count;
        }
    }
    
    @UIModel
    public static class SerializedWarnings {
        /**
         * When this class fills the map, each value's type field matches its key.
         */
        public Map<WarningType, WarningTypeData> warnings = new HashMap<>();
        /**
         * Unlike in WarningsContext, the total is a stored field that copyCounts, mergeCountsFrom
         * or getOutput set; changing the warnings map does not update it.
         */
        public int totalCount;
        
        /**
         * Copies totals and per-type counts only; stored warnings are left empty.
         */
        public static SerializedWarnings copyCounts(SerializedWarnings o) {
            SerializedWarnings ret = new SerializedWarnings();
            ret.totalCount = o.totalCount;
            for (Map.Entry<WarningType, WarningTypeData> e : o.warnings.entrySet()) {
                // The two-argument constructor sets only type and count, which leaves the copy's
                // stored list empty.
                ret.warnings.put(e.getKey(), new WarningTypeData(e.getValue().type, e.getValue().count));
            }
            return ret;
        }
        
        /**
         * Adds counts, creating missing types; stored warnings are not merged.
         */
        public void mergeCountsFrom(SerializedWarnings other) {
            totalCount += other.totalCount;
            for (Map.Entry<WarningType, WarningTypeData> e : other.warnings.entrySet()) {
                WarningTypeData wtd = warnings.get(e.getKey());
                if (wtd == null) {
                    wtd = new WarningTypeData(e.getKey());
                    warnings.put(e.getKey(), wtd);
                }
                // For example, a count of 3 here plus 5 in other gives 8. totalCount is added
                // separately, so it matches the per-type sum only if both inputs already matched.
                wtd.count += e.getValue().count;
            }
        }

        public int getTotalCount() {
            return totalCount;
        }

        public Map<WarningType, WarningTypeData> getWarnings() { return warnings; }
    }
    
    public static class StoredWarning {
        /**
         * Milliseconds since the epoch, as taken in addWarning.
         */
        public long timestamp;
        /**
         * Null when the warning was added without a throwable.
         */
        public SerializedThrowable t;
        public String message;
    }
    
    /**
     * Values serve as map keys and appear in log lines as "TYPE: message".
     */
    public enum WarningType {
        INPUT_DATA_BAD_DATA,
        INPUT_DATA_BAD_DATE,
        INPUT_DATA_BAD_INT,
        INPUT_DATA_INT_OOR,
        INPUT_DATA_BAD_FLOAT,
        INPUT_DATA_BAD_DOUBLE,
        INPUT_DATA_BAD_BOOLEAN,
        INPUT_DATA_BAD_GEO,
        INPUT_DATA_BAD_NBCOLS,
        INPUT_DATA_EXTRA_COLUMNS,
        INPUT_DATA_MISSING_COLUMNS,
        INPUT_ELASTICSEARCH_INDEX_NOT_FOUND,
        INPUT_ELASTICSEARCH_COUNT_MISMATCH,
        INPUT_ELASTICSEARCH_BAD_QUERY,
        INPUT_ELASTICSEARCH_RESULT_WINDOW_TOO_LARGE,
        INPUT_DATA_VERY_LONG,
        MEMSIZE_TRUNCATED_SAMPLE,
        INPUT_DATA_LINE_DOES_NOT_PARSE,
        OUTPUT_DATA_BAD_DATE,
        OUTPUT_DATA_BAD_INT,
        OUTPUT_DATA_BAD_DOUBLE,
        OUTPUT_DATA_INT_OOR,
        OUTPUT_DATA_BAD_FLOAT,
        OUTPUT_DATA_BAD_BOOLEAN,
        HIVE_METASTORE_SYNCHRONIZE,
        MISSING_SOURCE_PARTITION,
        IMPALA_METADATA_SYNCHRONIZE,
        SHAKER_BAD_DATE,
        SHAKER_COLUMN_IGNORED,
        PARTITION_MODE_UNSUPPORTED,
        DATA_DRIFT_COMPUTATION_ERROR,
        OUTPUT_DATA_SQL_BAD_DATA,
        OUTPUT_DATA_BAD_TYPE,
        CSV_OUTPUT_BAD_COMPLEX_VALUE,
        CSV_OUTPUT_BAD_DATE,
        OUTPUT_DATA_ELASTICSEARCH_ERROR,
        COMMUNITY_EDITION_TRUNCATED_OUTPUT,
        SAMPLING_BAD_COLUMN,
        SQL_SCRIPT_INFER_SCHEMA_FAILED,
        GOVERNANCE_ISSUE,
        INPUT_DATA_BAD_TYPE,
        ENGINE_DEPRECATED,
        ENGINE_UNSUPPORTED,
        DEPRECATED_SPARK,
        DEPRECATED_PYTHON_INTERPRETER,
        ML_DIAGNOSTICS_TRAINING_OVERFIT,
        ML_DIAGNOSTICS_MODELING_PARAMETERS,
        ML_DIAGNOSTICS_LEAKAGE_DETECTION,
        ML_DIAGNOSTICS_DATASET_SANITY_CHECKS,
        ML_DIAGNOSTICS_MODEL_CHECK,
        ML_DIAGNOSTICS_RUNTIME,
        ML_DIAGNOSTICS_REPRODUCIBILITY,
        ML_DIAGNOSTICS_ML_ASSERTIONS,
        ML_DIAGNOSTICS_ABNORMAL_PREDICTIONS_DETECTION,
        ML_DIAGNOSTICS_SCORING_DATASET_SANITY_CHECKS,
        ML_DIAGNOSTICS_EVALUATION_DATASET_SANITY_CHECKS,
        ML_DIAGNOSTICS_TIMESERIES_RESAMPLING_CHECKS,
        ML_DIAGNOSTICS_CAUSAL_TREATMENT_CHECKS,
        ML_DIAGNOSTICS_CAUSAL_PROPENSITY_CHECKS,
        STATISTICS_ENGINE_ISSUE,
        CONTAINERIZED_SHAKER_INCOMPATIBILITY,
        CONTAINERIZED_ENGINE_INCOMPATIBILITY
    }
    
	/**
	 * Recomputed from per-type counts on each call rather than kept as a field.
	 */
	public synchronized int getTotalCount() {
	    int total = 0;
	    for (Map.Entry<WarningType, WarningTypeData> e : perType.entrySet()) {
	        // For example, counts of 3 and 25 give 28, although at most 3 + 19 samples are stored.
	        total += e.getValue().count;
	    }
	    return total;
	}
	
	/**
	 * Adds counts and appends all stored samples; the cap is not reapplied, so a merged type may
	 * hold more than 19. other.totalCount is ignored since totals are recomputed.
	 */
	public synchronized void merge(SerializedWarnings other) {
	    for (WarningTypeData theirs : other.warnings.values()) {
	        WarningTypeData ours = perType.get(theirs.type);
	        if (ours == null) {
	            ours = new WarningTypeData(theirs.type);
	            // A new entry starts at count 0, so the next line sets it to exactly the incoming
	            // count.
	            perType.put(ours.type, ours);
	        }
	        ours.count += theirs.count;
	        // The StoredWarning objects are added by reference, so both sides share the same
	        // sample instances.
	        ours.stored.addAll(theirs.stored);
	    }
	}
	
	public synchronized SerializedWarnings getOutput() {
	    SerializedWarnings sw = new SerializedWarnings();
	    // Copies the per-type data, so later warnings do not appear in this output.
	    sw.warnings = new HashMap<>();
	    for (WarningTypeData wtd : perType.values()) {
	        WarningTypeData copy = new WarningTypeData(wtd.type, wtd.count);
	        // The list is new, but its StoredWarning elements are the same instances that this
	        // context holds.
	        copy.stored.addAll(wtd.stored);
	        sw.warnings.put(wtd.type, copy);
	    }
	    // The monitor is already held, and Java monitors are reentrant, so this synchronized call
	    // does not block.
	    sw.totalCount = getTotalCount();
        return sw;
	}
	
	public synchronized void addWarning(WarningType type, String message, Throwable t, DKULogger logger) {
	    WarningTypeData wtd = perType.get(type);
	    if (wtd == null) {
	        // The first occurrence creates an entry at count 0, which the increment below raises
	        // to 1.
	        wtd = new WarningTypeData(type);
	        perType.put(type, wtd);
	    }
	    ++wtd.count;
	    // count is incremented first: warning 19 is stored and logged, warning 20 and later are
	    // only counted.
	    if (wtd.count < MAX_WARNINGS_OF_TYPE) {
    	    StoredWarning sw = new StoredWarning();
    	    // The time is taken when the warning is recorded, not when its cause occurred.
    	    sw.timestamp = System.currentTimeMillis();
    	    sw.message = message;
    	    if (t != null) {
    	        // Serialized at once, so only the message, class, stack and code are kept, not the
    	        // Throwable itself.
    	        sw.t = new SerializedThrowable(t);
    	    }
    	    wtd.stored.add(sw);
    
    	    // A null logger falls back to the shared "dku.warnings" logger.
    	    if (logger == null) {
    	        logger = WarningsContext.logger;
    	    }
    	    if (t != null) {
                // With the throwable passed, the logger can print its stack trace along with the
                // message.
                logger.warn(type + ": " + message, t);	        
    	    } else {
                logger.warn(type + ": " + message);
    	    }
	    }
	}

	public synchronized void addWarning(WarningType type, String message, DKULogger logger) {
	    // Passing a null throwable means no SerializedThrowable is stored and the log line carries
	    // no stack trace.
	    addWarning(type, message, null, logger);
	}

    public synchronized boolean hasWarningType(WarningType type) {
        // True once the type has been added, or merged in from another SerializedWarnings, even if
        // the merged count was 0.
        return perType.containsKey(type);
    }
	
	/**
	 * Summarises each type counted more than MAX_WARNINGS_OF_TYPE times, i.e. 21 or more.
	 */
	public void flushLogging() {
	    for (Map.Entry<WarningType, WarningTypeData> e : perType.entrySet()) {
	        // For example, a type counted 25 times logs "Warning <type> repeated 25 times".
	        if (e.getValue().count > MAX_WARNINGS_OF_TYPE) {
	            logger.warn("Warning "+e.getKey()+" repeated "+e.getValue().count+" times");
	        }
	    }
	}
		
	/**
	 * Guarded by this object's monitor in the synchronized methods.
	 */
	private final Map<WarningType, WarningTypeData> perType = new HashMap<>();
	
	/**
	 * Shared by all instances: it is the fallback logger in addWarning, the output of flushLogging
	 * and the sink for the dummy's notice.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.warnings");
}
