/*
 * A single instance that gives instance-style access to DNASampleData's static key names by
 * forwarding to them, and builds the column layout used for event tables.
 */
package bd.domainentities.core;

import bd.collections.primitive.IntFormat;
import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.Header;

/**
 * Companion of {@link DNASampleData}.
 */
public final class DNASampleData$ {
    public static final DNASampleData$ MODULE$ = new DNASampleData$();

    private DNASampleData$() {
    }

    public String MANUFACTURER() {
        return DNASampleData.MANUFACTURER();
    }

    public String SNP_PROBES() {
        return DNASampleData.SNP_PROBES();
    }

    public String WF_STAGE() {
        return DNASampleData.WF_STAGE();
    }

    /** Event table columns: start, end (positions) and a text value. */
    public Header stringHeader() {
        // Each call builds a new Header: start and end are parsed and written as ints, value as
        // text, so a stored row reads like 100, 250 and a string.
        return new Header(new String[]{"start", "end", "value"},
                new TypeFormat[]{new IntFormat(), new IntFormat(), new StringFormat()});
    }
}
