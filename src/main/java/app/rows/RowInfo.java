package app.rows;

import pricing.CachedRecord;

/**
 * Gives access to a row's primary and secondary contract records.
 */
public interface RowInfo {

    CachedRecord getContract();


    CachedRecord getSecondaryContract();
}
