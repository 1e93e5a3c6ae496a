package bd.nexus.io.sv;

import bd.nexus.io.bionano.sv.BnSvInfo;

/**
 * Visits the vendor-specific part of an SV event.
 */
@FunctionalInterface
public interface SvInfoVisitor<T> {
    /**
     * Each vendor info class needs its own overload here, which its accept method calls.
     */
    T visit(BnSvInfo bnSvInfo);
}
