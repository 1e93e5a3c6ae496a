/*
 * Holds two fixed lookup tables mapping "#"-prefixed template tag keys to display labels, one for
 * sample-level and one for event-level tags. getAllTags merges them into a fresh map, and on a
 * shared key the event-level label would win because it is added second.
 */
package bd.nexus.admin.templateReport;

import java.util.HashMap;
import java.util.Map;

public class WordTemplateReportTags {

  /**
   * Double-brace initialisation creates an anonymous HashMap subclass filled once when the class
   * loads.
   */
  private static final Map<String, String> sampleLevelTags = new HashMap<String, String>() {
    {
      put("#SampleID", "Sample");
      put("#Display_Name", "Display Name");
      put("#Gender", "Gender");
      put("#Phenotypes", "Phenotypes");
      put("#WHO_CancerType", "Cancer Type (WHO)");
      put("#OncoTree_CancerType", "Cancer Type (OncoTree)");
      put("#Notes", "Notes");
      put("#SampleISCN", "ISCN");
      put("#Sample_Interpretation", "Sample Interpretation");
      put("#References", "References");
    }
  };
  private static final Map<String, String> eventLevelTags = new HashMap<String, String>() {
    {
      put("#EventType", "Event");
      put("#Region", "Chromosome Region");
      put("#Cytoband", "Cytoband");
      put("#Length", "Length");
      put("#Relevant_Genes", "Relevant_Genes");
      put("#Classification", "Classification");
      put("#Variant_Interpretation", "Variant Interpretation");
      put("#TranscriptID", "Transcript ID");
      put("#HGVSc", "HGVSc");
      put("#Exons", "Exons");
      put("#Genotype", "Genotype");
    }
  };

  /**
   * This returns the shared static map itself, so any change by a caller affects every later
   * caller.
   */
  public static Map<String, String> getSampleLevelTags() {
    return sampleLevelTags;
  }

  public static Map<String, String> getEventLevelTags() {
    return eventLevelTags;
  }

  public static Map<String, String> getAllTags() {
    Map<String, String> allTags = new HashMap<>();
    allTags.putAll(sampleLevelTags);
    allTags.putAll(eventLevelTags);
    return allTags;
  }
}
