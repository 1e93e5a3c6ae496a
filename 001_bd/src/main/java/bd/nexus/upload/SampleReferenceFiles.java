/*
 * Process-wide singleton that caches the names of active copy-number references per genome build,
 * for BAM multiscale, methylation CN and OGM BAM data types, plus a set of Agilent reference
 * genotypes. The update methods query a DataStore and swap in a freshly built map.
 * getActiveReferences and getAgilentRefGenotypes only read the current cache and return new
 * arrays. Until an update has run, or for an unknown build, the reference getters return empty
 * arrays. Any data type outside the three recognized ones throws a CompletionException in both
 * update and lookup.
 */
package bd.nexus.upload;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.CnRefBase;
import bd.domainentities.core.MethCnReference;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.IlluminaMethFinalReportFileType;
import bd.nexus.datatype.IlluminaMethIdatFileType;
import bd.nexus.datatype.OgmBamMsrFileType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import legacy.bd.util.CompletionException;

public class SampleReferenceFiles {
  /**
   * addAllAbsent keeps entries unique. The copy-on-write list lets readers take array snapshots
   * while another thread appends.
   */
  private final CopyOnWriteArrayList<String> agilentRefGenotypes = new CopyOnWriteArrayList<>();
  /**
   * Maps build to the keys of its active references. The maps are replaced wholesale on update,
   * never edited in place.
   */
  private ConcurrentHashMap<String, List<String>> bamReferences = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, List<String>> methCnReferences = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, List<String>> ogmBamReferences = new ConcurrentHashMap<>();

  private final static SampleReferenceFiles instance = new SampleReferenceFiles();

  private SampleReferenceFiles() {}

  public static SampleReferenceFiles getInstance() {
    return instance;
  }

  public void updateAgilentGenotypes(List<String> updates) {
    // Genotypes are only ever added, never removed, so the list grows across updates.
    agilentRefGenotypes.addAllAbsent(updates);
  }

  private boolean isBam(String dataType) {
    // Only the multiscale BAM type counts here. OGM BAM is checked separately and maps to its own
    // cache.
    return BAMMultiscaleFileType.NAME().equals(dataType);
  }

  private boolean isOgmBam(String dataType) {
    return OgmBamMsrFileType.NAME().equals(dataType);
  }

  private boolean isMethCn(String dataType) {
    return IlluminaMethFinalReportFileType.NAME().equals(dataType) || IlluminaMethIdatFileType.NAME().equals(dataType);
  }

  private void updateBamReferences(DataStore systemDS) {
    // Replacing the whole map drops builds and references that are gone or inactive in the store
    // since the last update.
    bamReferences = getActiveCnReferenceNames(systemDS, BamReference.ENTITY_TYPE());
  }

  private void updateMethCnReferences(DataStore systemDS) {
    methCnReferences = getActiveCnReferenceNames(systemDS, MethCnReference.ENTITY_TYPE());
  }

  private void updateOgmBamReferences(DataStore systemDS) {
    ogmBamReferences = getActiveCnReferenceNames(systemDS, BamReference.OGM_BAM_ENTITY_TYPE());
  }

  /**
   * Refreshes only the cache matching the data type. Unknown types throw instead of being silently
   * ignored.
   */
  public void updateCnReferences(String dataType, DataStore systemDS) {
    if (isBam(dataType)) {
      updateBamReferences(systemDS);
    } else if (isMethCn(dataType)) {
      updateMethCnReferences(systemDS);
    } else if (isOgmBam(dataType)) {
      updateOgmBamReferences(systemDS);
    } else {
      throw new CompletionException("Unrecognized Reference-based data type: " + dataType);
    }
  }

  /**
   * Refreshes all three caches with separate queries. Readers may see some caches already updated
   * and others not yet.
   */
  public void updateCnReferences(DataStore systemDS) {
    updateBamReferences(systemDS);
    updateMethCnReferences(systemDS);
    updateOgmBamReferences(systemDS);
  }

  /**
   * Builds a new map in which each build from the store maps to its reference keys that are not
   * marked inactive. A build whose references are all inactive still maps to an empty list. The
   * capacity is twice the number of builds.
   */
  private ConcurrentHashMap<String, List<String>> getActiveCnReferenceNames(DataStore systemDS, String entityType) {
    String[] builds = CnRefBase.getAllBuilds(systemDS, entityType);
    ConcurrentHashMap<String, List<String>> result = new ConcurrentHashMap<>(2 * builds.length);
    for (String build : builds) {
      List<String> refKeys = new ArrayList<>();
      for (String refKey : CnRefBase.getRefKeysForBuild(systemDS, entityType, build)) {
        if (!CnRefBase.isRefInactive(systemDS, entityType, build, refKey)) {
          refKeys.add(refKey);
        }
      }
      result.put(build, refKeys);
    }
    return result;
  }

  public String[] getAgilentRefGenotypes() {
    return agilentRefGenotypes.toArray(new String[0]);
  }

  /**
   * Uses the same data-type dispatch as updateCnReferences, so a type that can be updated can also
   * be read.
   */
  public String[] getActiveReferences(String dataType, String build) {
    if (isBam(dataType)) {
      return getBamReferences(build);
    } else if (isMethCn(dataType)) {
      return getMethCnReferences(build);
    } else if (isOgmBam(dataType)) {
      return getOgmBamReferences(build);
    } else {
      throw new CompletionException("Unrecognized Reference-based data type: " + dataType);
    }
  }

  private String[] getBamReferences(String build) {
    List<String> forBuild = bamReferences.get(build);
    // A missing build and a build with no active references both yield a new empty array.
    return forBuild == null || forBuild.isEmpty() ? new String[0] : forBuild.toArray(new String[0]);
  }

  private String[] getMethCnReferences(String build) {
    List<String> forBuild = methCnReferences.get(build);
    return forBuild == null || forBuild.isEmpty() ? new String[0] : forBuild.toArray(new String[0]);
  }

  private String[] getOgmBamReferences(String build) {
    List<String> forBuild = ogmBamReferences.get(build);
    return forBuild == null || forBuild.isEmpty() ? new String[0] : forBuild.toArray(new String[0]);
  }
}
