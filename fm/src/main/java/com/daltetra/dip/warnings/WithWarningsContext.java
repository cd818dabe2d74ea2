package com.daltetra.dip.warnings;

/**
 * Interface implemented by objects that support being attributed a warnings context.
 */
public interface WithWarningsContext {

    /**
     * The single hook through which an implementing object is given its WarningsContext.
     */
    void setWarningsContext(WarningsContext wc);

}
