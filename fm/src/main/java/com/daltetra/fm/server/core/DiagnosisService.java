/*
 * Creates diagnosis archives by running the admin tool's diagnosis command as a background job,
 * and lists the archives already in the diagnoses directory. startDiagnosis hands a
 * GenerateDiagnosisThead to the future service. Its compute builds a timestamped name, runs the
 * command and returns a Diagnosis for the written zip. getDiagnoses rebuilds the name-to-Diagnosis
 * map from the directory on every call, recovering each creation date from the filename, and
 * checkDiagnosisExist looks a name up in that map.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.WildcardFileFilter;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiagnosisService {
    /**
     * SimpleDateFormat is not thread-safe, so every format and parse on this shared instance is
     * wrapped in synchronized (dateFormat). The same pattern builds names and parses them back, so
     * a generated name round-trips to its date, to the second.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private final static String DIAGNOSIS_FILE_PREFIX = "diagnosis-";
    private final static String DIAGNOSIS_FILE_SUFFIX = ".zip";

    @Autowired
    private FMFutureService futureService;

    @Autowired
    private DatabaseAccessService dbService;

    public FutureResponse<Diagnosis> startDiagnosis(FMAuthCtx authCtx) throws Exception {
        return futureService.runFuture(new GenerateDiagnosisThead(dbService, authCtx), 0, new TypeToken<FutureResponse<Diagnosis>>(){});
    }

    public static class GenerateDiagnosisThead extends SimpleFMFutureThread<Diagnosis> {
        public GenerateDiagnosisThead(DatabaseAccessService dbService, FMAuthCtx owner) {
            super(dbService, owner, "startDiagnosis");
        }

        @Override
        protected Diagnosis compute() throws Exception {
            Date now = new Date();
            String diagnosisName;
            synchronized (dateFormat) {
                diagnosisName = DIAGNOSIS_FILE_PREFIX + dateFormat.format(now);
            }
            String diagnosisFileName = diagnosisName + DIAGNOSIS_FILE_SUFFIX;

            final String homeDir = System.getenv("DIP_HOME");
            final String diagnosisFilePath = homeDir + "/diagnoses/" + diagnosisFileName;

            // The exit code of mkdir is not checked, so a directory that already exists does not
            // stop the diagnosis run.
            DKUtils.execAndLog(new String[]{"mkdir", homeDir + "/diagnoses/"}, System.getenv()); // Ensure directory exists
            int result = DKUtils.execAndLog(new String[]{ homeDir + "/bin/fmadmin", "run-diagnosis", "-c", "-f", "-l", "-i", "-v", "-s", "-d", diagnosisFilePath }, System.getenv());
            // Any non-zero exit code from the diagnosis command fails the job with ERR_DIAGNOSIS.
            if (result == 0) {
                File diagnosisFile = new File(diagnosisFilePath);
                return new Diagnosis(diagnosisName, now, diagnosisFile);
            } else {
                throw new CodedRuntimeException(FMServerCodes.ERR_DIAGNOSIS, "FM diagnosis failed. No zip was generated.");
            }
        }

        public FuturePayload getPayload() {
            return FuturePayload.newSimple("generate_diag", "Generating diagnosis");
        }
    }

    public Map<String, Diagnosis> getDiagnoses() {
        FileFilter filter = new WildcardFileFilter("*" + DIAGNOSIS_FILE_SUFFIX);
        // listFiles returns null when the directory is missing or cannot be read, and the Optional
        // turns that case into an empty map.
        return Optional.ofNullable(FMApp.getFile("diagnoses").listFiles(filter)).map(it ->
            Arrays.stream(it)
                .map(file -> {
                    // replace removes every occurrence of the suffix. The prefix is then stripped
                    // before parsing, which leaves only the timestamp part.
                    String name = file.getName().replace(DIAGNOSIS_FILE_SUFFIX, "");
                    try {
                        synchronized (dateFormat) {
                            return new Diagnosis(name, dateFormat.parse(name.replace(DIAGNOSIS_FILE_PREFIX, "")), file);
                        }
                    } catch(ParseException e) {
                        logger.warn("Couldn't parse the date in the diagnosis name '" + name + "', putting the date as epoc=0.", e);
                        // A zip whose name does not match the pattern is still listed, with its
                        // date set to the epoch (new Date(0)).
                        return new Diagnosis(name, new Date(0), file);
                    }
                })
                .collect(Collectors.toMap(Diagnosis::getName, Function.identity()))
        ).orElse(Collections.emptyMap());
    }

    /**
     * Rescans the directory on every call. An unknown name raises IllegalArgumentException instead
     * of returning null.
     */
    public Diagnosis checkDiagnosisExist(String diagnosisName) {
        Map<String, Diagnosis> diagnoses = getDiagnoses();

        if (!diagnoses.containsKey(diagnosisName)) {
            throw new IllegalArgumentException("Diagnosis doesn't exist.");
        }

        return diagnoses.get(diagnosisName);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.maintenance");

}
