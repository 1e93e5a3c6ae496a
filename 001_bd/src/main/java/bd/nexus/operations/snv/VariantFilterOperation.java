/*
 * Builds the display names of the variant filter's parameters. Quality, read depth, global allele
 * frequency and the two ClinVar keeps have fixed names. Each frequency source gets its source
 * label followed by an enum constant's name. allFilterNames enumerates every population name
 * across the four sources.
 */
package bd.nexus.operations.snv;

import bd.dbentities.io.iae.gson.IAEEvs;
import bd.dbentities.io.iae.gson.IAEExAC;
import bd.dbentities.io.iae.gson.IAEGnomADFreqField;
import bd.dbentities.io.iae.gson.IAEOneKg;

import java.util.LinkedHashSet;
import java.util.Set;

import scala.collection.JavaConverters;

/**
 * Parameter names of the SeqVar variant filter: quality and read depth minimums, ClinVar keeps,
 * and one maximum allele frequency (in %) per population of each frequency source.
 */
public final class VariantFilterOperation {
    private VariantFilterOperation() {
    }

    public static String qcParam() {
        return "Quality";
    }

    public static String readDepthParam() {
        return "Read Depth";
    }

    public static String gafParam() {
        return "Global Allele Frequency";
    }

    public static String clinvarPathogenicParam() {
        return "ClinVar Pathogenic";
    }

    public static String clinvarDrugResponseParam() {
        return "ClinVar Drug Response";
    }

    public static String oneKgParam(IAEOneKg.FrequencyField f) {
        // The enum constant's name() is used as is, so renaming a constant changes the parameter
        // name.
        return "1000 Genomes " + f.name();
    }

    public static String evsParam(IAEEvs.FrequencyField f) {
        return "EVS " + f.name();
    }

    public static String exacParam(IAEExAC.FrequencyField f) {
        return "ExAC " + f.name();
    }

    public static String gnomadParam(IAEGnomADFreqField f) {
        return "GnomAD " + f.name();
    }

    /**
     * The genome (exome false) or exome (exome true) part of gnomAD.
     */
    public static String gnomadParam(IAEGnomADFreqField f, boolean exome) {
        // Unlike the one-argument form, this inserts "Exome " or "Genome " after "GnomAD ".
        return (exome ? "GnomAD Exome " : "GnomAD Genome ") + f.name();
    }

    /**
     * Every population allele-frequency filter name.
     */
    public static scala.collection.immutable.Set<String> allFilterNames() {
        // Insertion order is kept while collecting, and duplicate names collapse into one.
        Set<String> names = new LinkedHashSet<>();
        for (IAEOneKg.FrequencyField f : IAEOneKg.FrequencyField.values()) {
            names.add(oneKgParam(f));
        }
        for (IAEEvs.FrequencyField f : IAEEvs.FrequencyField.values()) {
            names.add(evsParam(f));
        }
        for (IAEExAC.FrequencyField f : IAEExAC.FrequencyField.values()) {
            names.add(exacParam(f));
        }
        // Each gnomAD field yields three names: combined, genome and exome.
        for (IAEGnomADFreqField f : IAEGnomADFreqField.values()) {
            names.add(gnomadParam(f));
            names.add(gnomadParam(f, false));
            names.add(gnomadParam(f, true));
        }
        // Converted to a Scala immutable Set, which does not guarantee the insertion order.
        return JavaConverters.asScalaSetConverter(names).asScala().toSet();
    }
}
