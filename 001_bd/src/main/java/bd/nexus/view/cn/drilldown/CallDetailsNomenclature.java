/*
 * Builds ISCN-style nomenclature text from copy-number, SNP and sequence-variant calls and from
 * structural-variant events. The package-level entry points filter calls by lab technology.
 * buildIscnText then joins two sections: a call section, sorted by chromosome and position and
 * tagged with the technology and sometimes the genome build, and an OGM section made from the
 * events' own ISCN strings. Each call becomes one comma-separated token. generateArrIscnName
 * builds it by mapping copy or zygosity values to count suffixes, and may add a mapped Y location
 * for male PAR events; generateSeqIscnName handles sequence variants.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.util.CompletionException;

import scala.Option;

class CallDetailsNomenclature {

  /**
   * Chromosome indices compared against region.chromosome() and used to look up Y chromosome info;
   * CHR_X gates the male PAR format.
   */
  private static final int CHR_X = 22;
  private static final int CHR_Y = 23;
  /**
   * Positions within the two-element arrays returned by getXYPARRegions and calculateYEvent.
   */
  private static final int CHR_Y_START_IDX = 0;
  private static final int CHR_Y_END_IDX = 1;

  private static final int INITIAL_STRING_BUILDER_CAPACITY = 1024;

  /**
   * When true, male PAR events on X are written with their X location only, without the mapped Y
   * alternative.
   */
  private final boolean hasProbesOnYPAR;

  CallDetailsNomenclature(boolean hasProbesOnYPAR) {
    this.hasProbesOnYPAR = hasProbesOnYPAR;
  }

  /**
   * Technology tag that opens each section of the text, e.g. arr gives a section starting "arr "
   * or "arr[GRCh37] ".
   */
  private enum LabTech {
    ARR("arr"),
    SEQ("seq"),
    OGM("ogm");

    private final String prefix;

    LabTech(String prefix) {
      this.prefix = prefix;
    }

    public String getPrefix() {
      return prefix;
    }

  }


  /**
   * Drops SEQVAR calls so only array-style calls remain, and uses the ogm tag instead of arr when
   * areCnvFromOgm is set; the filtered copy is what gets sorted later, so mixedCalls keeps its
   * order.
   */
  String generateArrIscnNomenclature(List<CallDetails> mixedCalls, List<SvEventDetails> svDetails, OrganismInfo organism, boolean areCnvFromOgm) {
    ArrayList<CallDetails> calls = new ArrayList<>(mixedCalls.size());
    for (CallDetails det : mixedCalls) {
      if (det.callType != CallDetails.CallType.SEQVAR) {
        calls.add(det);
      }
    }
    LabTech labTech = areCnvFromOgm ? LabTech.OGM : LabTech.ARR;
    return buildIscnText(calls, svDetails, labTech, organism);
  }


  /**
   * Keeps SEQVAR calls and, when areCnvFromNgs is true, every other call as well; all go under the
   * seq tag, but non-SEQVAR calls are still formatted array-style by buildCallDetailsIscnText.
   */
  String generateSeqIscnNomenclature(List<CallDetails> mixedCalls, List<SvEventDetails> svDetails, OrganismInfo organism, boolean areCnvFromNgs) {
    ArrayList<CallDetails> calls = new ArrayList<>(mixedCalls.size());
    for (CallDetails det : mixedCalls) {
      if (det.callType == CallDetails.CallType.SEQVAR || areCnvFromNgs) {
        calls.add(det);
      }
    }

    return buildIscnText(calls, svDetails, LabTech.SEQ, organism);
  }


  /**
   * True only when the region's bounds equal the chromosome's minStart and maxEnd exactly; a
   * region one base short on either side counts as partial.
   */
  private static boolean isCompleteChromosome(ChromosomeRegion region) {
    OrganismInfo organism = region.getOrganism();
    ChromosomeInfo chrInfo = organism.chromosomes()[region.chromosome()];
    return chrInfo.minStart == region.start() && chrInfo.maxEnd == region.end();
  }

  private String buildIscnText(List<CallDetails> calls, List<SvEventDetails> svDetails, LabTech labTech, OrganismInfo organism) {
    StringBuilder completeIscn = new StringBuilder(INITIAL_STRING_BUILDER_CAPACITY);

    String callDetailsIscn = buildCallDetailsIscnText(calls, labTech, organism);
    String svIscn = buildSvIscnText(svDetails, organism);

    completeIscn.append(callDetailsIscn);

    // The newline separator is added only when both sections are non-empty, so either section
    // alone comes back without a stray line break.
    if (completeIscn.length() != 0) {
      if (!svIscn.isEmpty()) completeIscn.append("\n");
    }

    completeIscn.append(svIscn);
    return completeIscn.toString();
  }

  private String buildCallDetailsIscnText(List<CallDetails> calls, LabTech labTech, OrganismInfo organism) {

    final boolean isSeqLabTech = labTech == LabTech.SEQ;

    boolean excludeBuild = true;
    StringBuilder fullIscn = new StringBuilder(INITIAL_STRING_BUILDER_CAPACITY);
    if (!calls.isEmpty()) {
      // Sorts in place; both entry points pass a fresh filtered list, so callers' lists are not
      // reordered.
      calls.sort(new CallDetailsComparator(organism));
      for (CallDetails det : calls) {
        String callIscn;
        if (isSeqLabTech && det.callType == CallDetails.CallType.SEQVAR) {
          callIscn = generateSeqIscnName(det);
        } else {
          callIscn = generateArrIscnName(det);
        }

        // Empty names, such as SNP value 3 or unhandled sequence variant types, are skipped and do
        // not take part in the build decision.
        if (!callIscn.isEmpty()) {
          if (fullIscn.length() != 0) fullIscn.append(",");
          fullIscn.append(callIscn);
          // The build stays out only while every emitted call covers a whole chromosome; the first
          // partial region turns excludeBuild off for good.
          if (excludeBuild) {
            excludeBuild = isCompleteChromosome(det.region);
          }
        }
      }

      if (fullIscn.length() != 0) {
        String prefix = labTech.getPrefix();
        // Example: whole-chromosome calls alone give a text like "arr (7)x3...", while any partial
        // call gives "arr[GRCh37] ..." for a build string beginning "NCBI Build 37".
        fullIscn.insert(0, prefix + (excludeBuild ? " " : "[" + decideIscnGenomeBuild(organism) + "] "));
      }

    }

    return fullIscn.toString();

  }


  private String buildSvIscnText(List<SvEventDetails> svDetails, OrganismInfo organism) {
    StringBuilder fullSvIscn = new StringBuilder(INITIAL_STRING_BUILDER_CAPACITY);
    // Event strings are used as given and joined with ", " rather than the plain comma used
    // between calls; a non-empty section always carries the ogm tag and the genome build.
    if (!svDetails.isEmpty()) {
      for (SvEventDetails svDetail : svDetails) {
        if (fullSvIscn.length() != 0) fullSvIscn.append(", ");
        fullSvIscn.append(svDetail.getIscn());
      }
      if (fullSvIscn.length() != 0) {
        String prefix = LabTech.OGM.getPrefix();
        fullSvIscn.insert(0, prefix + "[" + decideIscnGenomeBuild(organism) + "] ");
      }
    }
    return fullSvIscn.toString();
  }


  String generateArrIscnName(CallDetails callDetails) {

    final CallDetails.CallType callType = callDetails.callType;
    final int callValue = callDetails.value;
    final boolean isMosaic = callDetails.mosaic == MosaicCallValue.YES;

    if (callType == CallDetails.CallType.SEQVAR) {
      throw new UnsupportedOperationException("Unable to generate arr[] name for SEQVAR call type");
    }
    // SNP value 3 yields no token instead of an error, while values 0 and 2 still reach
    // getArrIscnSnpZygosity and throw.
    if (callType == CallDetails.CallType.SNP && callValue == 3) return "";
    return generateArrIscnName(callType, callValue, isMosaic, callDetails);

  }


  private static String getParentOfOriginIscnLabel(CallDetails callDetails) {
    Optional<ParentOfOrigin> optParentOfOrigin = callDetails.getParentOfOrigin();
    // With no parent of origin known, the OTHER inheritance suffix is used.
    return optParentOfOrigin
      .map(ParentOfOrigin::getIscnInheritance)
      .orElse(ParentOfOrigin.IscnInheritance.OTHER)
      .toSuffix();
  }


  /**
   * Writes chromosome, band span, coordinates, count or zygosity, then the parent-of-origin
   * suffix; e.g. a partial non-male CN loss on chr7 inside band q11 from 100 to 200 gives
   * "7q11(100_200)x1" plus the suffix.
   */
  private String generateArrIscnName(CallDetails.CallType callType, int callValue, boolean isMosaic, CallDetails callDetails) {
    final String iscnParentOfOrigin = getParentOfOriginIscnLabel(callDetails);

    final ChromosomeRegion region = callDetails.region;
    final Option<Gender> sampleGender = callDetails.sample.gender();
    final OrganismInfo organism = region.getOrganism();
    final ChromosomeInfo chrInfo = organism.chromosomes()[region.chromosome()];
    final PARRegionData parRegionData = organism.getPARRegionData();

    final boolean complete = isCompleteChromosome(region);
    final String startCBL = chrInfo.getBandName(region.start());
    final String endCBL = chrInfo.getBandName(region.end());

    final boolean isMale = sampleGender.isDefined() && sampleGender.get().equals(Gender.Male);
    // The alternative Y location is added only for males, for regions inside a PAR, on chromosome
    // index CHR_X, and only when there are no probes on the Y PAR.
    boolean isMaleParFormat = isMaleIscnParEvent(region, parRegionData, isMale) && !hasProbesOnYPAR && region.chromosome() == CHR_X;
    double[] yParEvent = new double[0];
    String yParCytoband = null;
    if (isMaleParFormat) {
      ChromosomeRegion[] parRegions = parRegionData.getXYPARRegions(region.start());
      // Without exactly two PAR regions at the start position the Y location cannot be mapped, so
      // the plain X format is used instead.
      if (parRegions.length == 2) {
        yParEvent = calculateYEvent(region.start(), region.end(), parRegions[CHR_Y_START_IDX].start(), parRegions[CHR_Y_END_IDX].start());
        yParCytoband = getCytoband(ChromosomeRegion.getInfo(organism, CHR_Y), new ChromosomeRegion(organism, CHR_Y, yParEvent[0], yParEvent[1]));
      } else {
        isMaleParFormat = false;
      }
    }

    final String event;
    if (callType == CallDetails.CallType.CN) {
      event = getArrIscnEventCountStr(callValue, isMosaic, region, isMale);
    } else if (callType == CallDetails.CallType.SNP) {
      final String zygosity = getArrIscnSnpZygosity(callValue);
      event = isMosaic ? "x2 mos " + zygosity : "x2 " + zygosity;
    } else throw new UnsupportedOperationException("Unexpected call-type: " + callType);

    // Drops the first three characters of the name, e.g. "chr7" becomes "7".
    final String chr = region.chromName().substring(3);

    StringBuilder iscn = new StringBuilder(INITIAL_STRING_BUILDER_CAPACITY);

    if (!complete) {
      iscn.append(chr).append(startCBL);
      // The Y cytoband sits right after the start band, before any end band.
      if (isMaleParFormat) {
        iscn.append(" or ")
          .append(yParCytoband);
      }

      // The end band is written only when it differs from the start band.
      if (!startCBL.equals(endCBL)) iscn.append(endCBL);
      iscn.append("(").append(iscnNumberFormat(region.start())).append("_").append(iscnNumberFormat(region.end()));
      if (isMaleParFormat) {
        iscn.append(" or ")
          .append(iscnNumberFormat(yParEvent[CHR_Y_START_IDX]))
          .append("_")
          .append(iscnNumberFormat(yParEvent[CHR_Y_END_IDX]));
      }
      iscn.append(")");
    } else {
      iscn.append("(").append(chr).append(")");
    }

    iscn.append(event);
    iscn.append(iscnParentOfOrigin);
    return iscn.toString();
  }


  private static String getArrIscnEventCountStr(int callValue, boolean isMosaic, ChromosomeRegion region, boolean isMale) {
    // Males use the single-copy baseline only on chrX or chrY outside the PAR; the name match
    // ignores case.
    boolean isEventOnMaleSexChromosome = isMale && ((region.chromName().equalsIgnoreCase("chrX") || region.chromName().equalsIgnoreCase("chrY")) &&
      !region.getOrganism().getPARRegionData().isPARRegion(region.chromName(), region.start(), region.end()));

    // Regarding the male, within the PAR we want to use the same ISCN logic as non-male for chrX

    return isEventOnMaleSexChromosome
      ? getArrIscnEventCountStrForMale(callValue, isMosaic)
      : getArrIscnEventCountStrForNonMale(callValue, isMosaic);
  }


  /**
   * Baseline is x1: a value of -1 or -2 gives x0, 1 gives x2 and 2 gives x3, and any other value,
   * including 0, gives x1; mosaic calls give a one-copy range toward the baseline.
   */
  private static String getArrIscnEventCountStrForMale(int callValue, boolean isMosaic) {
    switch (callValue) {
      case -2:
      case -1:
        return isMosaic ? "x0~1" : "x0";
      case 1:
        return isMosaic ? "x1~2" : "x2";
      case 2:
        return isMosaic ? "x2~3" : "x3";
      default:
        return "x1";
    }
  }


  /**
   * Baseline is x2, and callValue is the change from it: -1 gives x1 and 2 gives x4. Mosaic calls
   * give a one-copy range toward the baseline, e.g. -1 gives "x1~2" and 1 gives "x2~3".
   */
  private static String getArrIscnEventCountStrForNonMale(int callValue, boolean isMosaic) {
    switch (callValue) {
      case -2:
        return isMosaic ? "x0~1" : "x0";
      case -1:
        return isMosaic ? "x1~2" : "x1";
      case 1:
        return isMosaic ? "x2~3" : "x3";
      case 2:
        return isMosaic ? "x3~4" : "x4";
      default:
        return "x2";
    }
  }


  /**
   * Values 1, 6 and 7 give hmz and 4 and 5 give htz; 0, 2 and 3 throw IllegalArgumentException,
   * and any other value throws CompletionException.
   */
  private static String getArrIscnSnpZygosity(int callValue) {
    switch (callValue) {
      case 0:
        throw new IllegalArgumentException("Should be handled upstream (" + callValue + ")");
      case 1:
      case 6:
      case 7:
        return "hmz";
      case 4:
      case 5:
        return "htz";
      case 2:
      case 3:
        throw new IllegalArgumentException("Should be handled upstream (" + callValue + ")");
      default:
        throw new CompletionException("ISCN nomenclature unavailable for SNP call type (" + callValue + ")");
    }
  }


  /**
   * Returns empty for a null variant type and for any type without a listed prefix; location types
   * get their prefix followed by the text from getLocationIscnSeqName.
   */
  String generateSeqIscnName(CallDetails callDetails) {
    IAEVariant variant = callDetails.sequenceVariant;
    String svIscnName = "";
    String variantType = variant.getVariantType();
    if (variantType != null) {
      switch (variantType) {
        case "insertion":
        case "mobile_element_insertion":
        case "novel_sequence_insertion":
        case "repeat_expansion":
          svIscnName = "ins" + getLocationIscnSeqName(callDetails.region);
          break;
        case "deletion":
        case "mobile_element_deletion":
          svIscnName = "del" + getLocationIscnSeqName(callDetails.region);
          break;
        case "inversion":
          svIscnName = "inv" + getLocationIscnSeqName(callDetails.region);
          break;
        // Duplications are written with the "dup" prefix.
        case "duplication":
        case "tandem_duplication":
          svIscnName = "dup" + getLocationIscnSeqName(callDetails.region);
          break;
        // Copy-number loss and gain reuse the array formatter as a non-mosaic CN call of -1 or 1,
        // so they read like array tokens, including the count suffix and parent of origin.
        case "copy_number_loss":
          svIscnName = generateArrIscnName(CallDetails.CallType.CN, -1, false, callDetails);
          break;
        case "copy_number_gain":
          svIscnName = generateArrIscnName(CallDetails.CallType.CN, 1, false, callDetails);
          break;
        case "SNV":
        case "indel":
        case "reference":
        case "MNV":
        case "complex_structural_alteration":
        case "structural_alteration":
        case "translocation_breakend":
        case "copy_number_variation":
        case "reference_no_call":
        case "unknown":
        default:
          // nothing
      }
    }
    return svIscnName;
  }


  /**
   * Rounds half up to a whole number, e.g. 1234.5 gives "1235".
   */
  private static String iscnNumberFormat(double value) {
    return Integer.toString((int) Math.round(value));
  }


  private static final Pattern GENOME_BUILD = Pattern.compile("NCBI Build (\\d\\d)");


  /**
   * lookingAt only needs the pattern at the start of the build string; anything else leaves "???"
   * inside the brackets.
   */
  private static String decideIscnGenomeBuild(OrganismInfo organism) {
    String genomeBuild = "???";
    Matcher m = GENOME_BUILD.matcher(organism.build());
    if (m.lookingAt()) {
      genomeBuild = "GRCh" + m.group(1);
    }
    return genomeBuild;
  }

  /**
   * Orders by chromosome with X first and Y second, then by start position and then end position,
   * each truncated to int.
   */
  private static class CallDetailsComparator implements Comparator<CallDetails> {
    private final int chrX, chrY;

    CallDetailsComparator(OrganismInfo organism) {
      this.chrX = organism.getChromosomeIndex("chrX");
      this.chrY = organism.getChromosomeIndex("chrY");
    }

    private int chromOrder(int chrom) {
      // X maps to -2 and Y to -1, so both sort ahead of indices from 0 upward.
      return chrom == chrX ? -2 : chrom == chrY ? -1 : chrom;
    }

    @Override
    public final int compare(CallDetails o1, CallDetails o2) {
      int chrom1 = chromOrder(o1.region.chromosome());
      int chrom2 = chromOrder(o2.region.chromosome());

      int cmp = chrom1 - chrom2;
      if (cmp == 0) {
        cmp = (int) o1.region.start() - (int) o2.region.start();
        if (cmp == 0) cmp = (int) o1.region.end() - (int) o2.region.end();
      }
      return cmp;
    }
  }


  /**
   * Both band names are always concatenated, even when they are equal, unlike the array format.
   */
  private static String getLocationIscnSeqName(ChromosomeRegion region) {

    final OrganismInfo organism = region.getOrganism();
    final ChromosomeInfo chrInfo = organism.getChromosome(region.chromosome());
    final String chrShortName = chrInfo.shortName();
    final String startCBL = chrInfo.getBandName(region.start());
    final String endCBL = chrInfo.getBandName(region.end());
    return "(" + chrShortName + ")" + "(" + startCBL + endCBL + ")";

  }


  private static boolean isMaleIscnParEvent(ChromosomeRegion region, PARRegionData parRegionData, boolean isMale) {
    return isMale && parRegionData.isPARRegion(region.chromName(), region.start(), region.end());
  }


  /**
   * Keeps the event's offset from the X PAR start and its length; e.g. X PAR start 60000, event
   * 100000 to 150000 and Y PAR start 10000 give 50000 to 100000.
   */
  private static double[] calculateYEvent(double xEventStart, double xEventEnd, double xParStart, double yParStart) {
    double xEventLength = xEventEnd - xEventStart;
    double xEventStartDistance = xEventStart - xParStart;
    double yEventStart = yParStart + xEventStartDistance;
    double yEventEnd = yEventStart + xEventLength;

    return new double[]{yEventStart, yEventEnd};
  }


  private static String getCytoband(ChromosomeInfo chrInfo, ChromosomeRegion region) {
    return chrInfo.getCytoband(region.start(), region.end());
  }

}
