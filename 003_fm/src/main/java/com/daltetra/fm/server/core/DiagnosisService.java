/*
 * Runs the fmadmin "run-diagnosis" command as a background job that writes a timestamped zip under
 * DIP_HOME/diagnoses, and lists existing diagnosis zips from the application's "diagnoses"
 * directory. startDiagnosis hands a GenerateDiagnosisThead to FMFutureService, which runs
 * compute(). getDiagnoses rebuilds its map from a directory scan on every call, and
 * checkDiagnosisExist looks one name up in that fresh map. The timestamp in a file name is written
 * by formatDate and read back by parseDate, so both must keep using the one shared pattern.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.WildcardFileFilter;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.security.FMAuthCtx;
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
     * SimpleDateFormat keeps mutable parsing state and is not thread-safe, so it is only touched
     * inside formatDate and parseDate, which both lock on this instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static final String DIAGNOSIS_FILE_PREFIX = "diagnosis-";
    private static final String DIAGNOSIS_FILE_SUFFIX = ".zip";

    private static String formatDate(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    private static Date parseDate(String text) throws ParseException {
        synchronized (dateFormat) {
            return dateFormat.parse(text);
        }
    }


    @Autowired
    private FMFutureService futureService;
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * A wait timeout of 0 is passed through to runFuture. The anonymous TypeToken subclass keeps
     * the generic type FutureResponse<Diagnosis>, which a plain class literal would lose.
     */
    public FutureResponse<Diagnosis> startDiagnosis(FMAuthCtx authCtx) throws Exception {
        return futureService.runFuture(new GenerateDiagnosisThead(dbService, authCtx), 0, new TypeToken<FutureResponse<Diagnosis>>() {
        });
    }

    /**
     * compute() runs on the future's thread, and its return value or thrown exception becomes the
     * job's outcome as reported by FMFutureService.
     */
    public static class GenerateDiagnosisThead extends SimpleFMFutureThread<Diagnosis> {
        public GenerateDiagnosisThead(DatabaseAccessService dbService, FMAuthCtx owner) {
            super(dbService, owner, "startDiagnosis");
        }

        @Override
        protected Diagnosis compute() throws Exception {
            // One Date feeds both the file name and the Diagnosis, so the returned date matches
            // the timestamp parsed back later by getDiagnoses.
            Date now = new Date();
            String diagnosisName = DIAGNOSIS_FILE_PREFIX + formatDate(now);
            String diagnosisFileName = diagnosisName + DIAGNOSIS_FILE_SUFFIX;
            String homeDir = System.getenv("DIP_HOME");
            String diagnosisFilePath = homeDir + "/diagnoses/" + diagnosisFileName;
            // The exit code of mkdir is ignored, so a directory that already exists does not stop
            // the run.
            DKUtils.execAndLog(new String[] { "mkdir", homeDir + "/diagnoses/" }, System.getenv());
            int result = DKUtils.execAndLog(new String[] { homeDir + "/bin/fmadmin", "run-diagnosis", "-c", "-f", "-l", "-i", "-v", "-s", "-d", diagnosisFilePath }, System.getenv());
            // Success is judged only by a zero exit code of fmadmin; the zip file's existence is
            // not checked before the Diagnosis is returned.
            if (result == 0) {
                File diagnosisFile = new File(diagnosisFilePath);
                return new Diagnosis(diagnosisName, now, diagnosisFile);
            }
            throw new CodedRuntimeException(FMServerCodes.ERR_DIAGNOSIS, "FM diagnosis failed. No zip was generated.");
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("generate_diag", "Generating diagnosis");
        }
    }

    public Map<String, Diagnosis> getDiagnoses() {
        FileFilter filter = WildcardFileFilter.builder().setWildcards(new String[] { "*.zip" }).get();
        // listFiles returns null when the directory is missing or cannot be read; Optional turns
        // that into an empty map instead of a NullPointerException.
        return Optional.ofNullable(DKUApp.getFile("diagnoses").listFiles(filter))
                       .map(files -> Arrays.stream(files).map(f -> {
                           // replace strips every ".zip" in the name, not only the suffix, so
                           // "x.zip" and "x.zip.zip" both become "x".
                           String name = f.getName().replace(".zip", "");
                           try {
                               // For "diagnosis-" followed by a timestamp, the prefix is removed
                               // and the rest is parsed with the shared pattern. A name that does
                               // not fit the pattern falls into the catch and gets the epoch date.
                               return new Diagnosis(name, parseDate(name.replace(DIAGNOSIS_FILE_PREFIX, "")), f);
                           } catch (ParseException e) {
                               logger.warn("Couldn't parse the date in the diagnosis name '" + name + "', putting the date as epoc=0.", e);
                               return new Diagnosis(name, new Date(0), f);
                           }
                       }).collect(Collectors.toMap(Diagnosis::getName, Function.identity())))
                       .orElse(Collections.emptyMap());
    }

    /**
     * Each call rescans the directory. An unknown name raises IllegalArgumentException rather than
     * returning null.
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
