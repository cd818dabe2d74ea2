package com.daltetra.dip.resourceusage;

/** Something that may run as an OS process. */
public interface WithMaybePid {
    /** The process id, or 0 while it is not known. */
    int getPidIfAvailable();
}
