/*
 * A RelFileFilter that ignores both arguments and passes every file, for callers that must supply
 * a filter.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

public class AcceptAllFilter implements RelFileFilter {
    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) {
        return true;
    }
}
