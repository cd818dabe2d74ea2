package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public interface SanityCheckDetectorBase {

    /**
     *  List codes that are emitted by this detector.
     */
    List<InfoMessage.MessageCode> getCodes();
    
    /**
     * Perform the analysis for the detector, possibly ignoring specified codes.
     * @param exclusionList: Set of codes that should not be emitted by this detector
     * @return Set of information messages emitted by the detector
     */
    SanityCheckInfoMessages runAnalysis(Set<String> exclusionList);

    /**
     * Signal to the User that detector analysis failed.
     * @param e: root cause to be displayed
     */
    default InfoMessage createFatalMessage(final Exception e) {
        // Falls back to the exception's simple class name when its message is null, empty or
        // whitespace, so the text never ends with an empty cause. The detector is named by the
        // runtime class of the implementing object.
        return InfoMessage.fatalV(
                SanityCheckCode.FATAL_DETECTOR_ANALYSIS_FAILURE,
                "Analysis failure for %s: %s. See logs for more details.",
                this.getClass().getSimpleName(),
                StringUtils.isBlank(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage());
    }

    /**
     * Codes emitted by the base interface itself, not by any particular detector.
     */
    enum SanityCheckCode implements InfoMessage.MessageCode {

        FATAL_DETECTOR_ANALYSIS_FAILURE("Detector analysis failure", InfoMessage.FixabilityCategory.UNKNOWN);

        SanityCheckCode(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The code string is the constant name, so renaming a constant changes the code that
            // is emitted.
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;
    }
}
