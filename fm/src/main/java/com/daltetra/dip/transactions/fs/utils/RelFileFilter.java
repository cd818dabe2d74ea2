/*
 * A predicate on a file, seen through the file system it belongs to.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

public interface RelFileFilter {
    boolean accept(ReadOnlyFS fs, RelFile file);
}
