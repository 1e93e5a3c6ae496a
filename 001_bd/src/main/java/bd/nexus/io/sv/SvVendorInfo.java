package bd.nexus.io.sv;

/**
 * The vendor-specific part of an SV event (e.g. Bionano SMAP fields).
 */
public interface SvVendorInfo {
    <T> T accept(SvInfoVisitor<T> visitor);
}
