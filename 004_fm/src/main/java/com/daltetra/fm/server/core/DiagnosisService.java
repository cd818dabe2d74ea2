/*
 * Builds diagnosis zip archives by running the fmadmin command inside a background future, and
 * lists the archives already on disk. startDiagnosis hands a GenerateDiagnosisThead to the future
 * service, which calls compute. compute names the archive diagnosis-<timestamp>.zip under
 * $DIP_HOME/diagnoses. getDiagnoses rebuilds a name-to-Diagnosis map from the folder's files on
 * every call and parses each timestamp back from the file name; checkDiagnosisExist looks a name
 * up in that map. The shared SimpleDateFormat is used both to format and to parse, always under a
 * lock on itself.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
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

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.maintenance");

    /**
     * SimpleDateFormat is not thread-safe, so every use is synchronized on it. The pattern is year
     * to second, joined by hyphens, so two diagnoses started in the same second get the same file
     * path.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static final String DIAGNOSIS_FILE_PREFIX = "diagnosis-";
    private static final String DIAGNOSIS_FILE_SUFFIX = ".zip";

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Start a new diagnosis in a thread.
     * @return A FutureResponse<Diagnosis> object containing the Diagnosis once it's complete
     * @throws Exception
     */
    public FutureResponse<Diagnosis> startDiagnosis(FMAuthCtx authCtx) throws Exception {
        // The TypeToken carries the full generic type FutureResponse<Diagnosis>, which erasure
        // would otherwise lose.
        return futureService.runFuture(new GenerateDiagnosisThead(dbService, authCtx), 0, new TypeToken<FutureResponse<Diagnosis>>(){});
    }

    public static class GenerateDiagnosisThead extends SimpleFMFutureThread<Diagnosis> {

        public GenerateDiagnosisThead(DatabaseAccessService dbService, FMAuthCtx owner) {
            super(dbService, owner, "startDiagnosis");
        }

        @Override
        protected Diagnosis compute() throws Exception {
            Date now = new Date();
            String formattedDate;
            synchronized (dateFormat) {
                formattedDate = dateFormat.format(now);
            }
            // This name, without ".zip", is also the key getDiagnoses rebuilds from the file name,
            // so the two stay consistent.
            String diagnosisName = DIAGNOSIS_FILE_PREFIX + formattedDate;
            String diagnosisFileName = diagnosisName + DIAGNOSIS_FILE_SUFFIX;
            String homeDir = System.getenv("DIP_HOME");
            String diagnosisFilePath = homeDir + "/diagnoses/" + diagnosisFileName;

            // generate the diagnosis using command line
            DKUtils.execAndLog(new String[]{"mkdir", homeDir + "/diagnoses/"}, System.getenv());
            // A non-zero exit code means failure and leads to the exception below. On exit code 0
            // the archive path is trusted as written.
            int result = DKUtils.execAndLog(new String[]{homeDir + "/bin/fmadmin", "run-diagnosis", "-c", "-f", "-l", "-i", "-v", "-s", diagnosisFilePath}, System.getenv());

            if (result == 0) {
                // diagnosis successful
                File diagnosisFile = new File(diagnosisFilePath);
                // The file is not checked for existence; the Diagnosis just points at the expected
                // path.
                return new Diagnosis(diagnosisName, now, diagnosisFile);
            } else {
                // diagnosis failed
                throw new CodedRuntimeException(FMServerCodes.ERR_DIAGNOSIS, "FM diagnosis failed. No zip was generated.");
            }
        }

        /**
         * Describes this future to the future service with the key and message given to newSimple.
         */
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("generate_diag", "Generating diagnosis");
        }
    }

    /**
     * Returns the list of the existing diagnosis. It looks at the file in diagnosis folder.
     * @return Map containing the Diagnosis by name
     */
    public Map<String, Diagnosis> getDiagnoses() {
        // Matches any ".zip" file in the folder, not only those starting with the diagnosis
        // prefix; others fall into the epoch-date case below.
        FileFilter diagnosisFileFilter = new WildcardFileFilter("*" + DIAGNOSIS_FILE_SUFFIX);

        // File.listFiles returns null when the folder is missing or unreadable; the Optional turns
        // that into an empty map.
        return Optional.ofNullable(FMApp.getFile("diagnoses").listFiles(diagnosisFileFilter))
                .map(diagnosisFiles -> {
                    return Arrays.stream(diagnosisFiles)
                            .map(file -> {
                                // replace removes every ".zip" in the name, not only the ending,
                                // so "a.zip.zip" and "a.zip" both become "a".
                                String name = file.getName()
                                        .replace(DIAGNOSIS_FILE_SUFFIX, "");
                                try {
                                    synchronized (dateFormat) {
                                        // Strips the prefix and parses the rest; for example,
                                        // "diagnosis-<timestamp>" parses "<timestamp>" back into
                                        // the Date used when it was created.
                                        return new Diagnosis(name, dateFormat.parse(name.replace(DIAGNOSIS_FILE_PREFIX, "")), file);
                                    }
                                } catch (ParseException e) {
                                    // An unparsable name keeps its file but gets the epoch as its
                                    // date, instead of being dropped from the list.
                                    logger.warn("Couldn't parse the date in the diagnosis name '" + name + "', putting the date as epoc=0.", e);
                                    return new Diagnosis(name, new Date(0), file);
                                }
                            })
                            .collect(Collectors.toMap(Diagnosis::getName, Function.identity()));
                }).orElse(Collections.emptyMap());
    }

    /**
     * Check if the diagnosis @param diagnosisName exist.
     * @return the Diagnosis
     */
    public Diagnosis checkDiagnosisExist(String diagnosisName) {
        // Each check rescans the folder, so a file added or removed since the last call is seen.
        Map<String, Diagnosis> diagnoses = getDiagnoses();
        if (!diagnoses.containsKey(diagnosisName)) {
            throw new IllegalArgumentException("Diagnosis doesn't exist.");
        }
        return diagnoses.get(diagnosisName);
    }

}
