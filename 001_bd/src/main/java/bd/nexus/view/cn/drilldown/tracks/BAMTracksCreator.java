/*
 * Builds a depth track and a reads track for an alignment file, in one variant for NGS input and
 * one for OGM input, and adds both tracks' views to the shared view coordinator. Each factory
 * method first creates a simple and a detailed read cache, then hands those same two cache
 * instances to both tracks. The chromosome array, CRAM reference manager and coordinator are fixed
 * at construction and reused by every call.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMLocalFileSelector;
import bd.nexus.view.cn.drilldown.elements.NgsBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.NgsBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;
import bd.nexus.view.cn.drilldown.elements.OgmBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ViewCoordinator;

import lombok.Data;

public class BAMTracksCreator {

  private final ChromosomeInfo chromosomes[];
  private final UiCramRefManager cramRefManager;
  private final ViewCoordinator viewCoordinator;

  /**
   * The chromosome array is kept by reference, so both factory methods pass the caller's array to
   * every track they build.
   */
  public BAMTracksCreator(ChromosomeInfo chromosomes[], UiCramRefManager cramRefManager,
      ViewCoordinator viewCoordinator) {
    this.chromosomes = chromosomes;
    this.cramRefManager = cramRefManager;
    this.viewCoordinator = viewCoordinator;
  }

  @Data
  public static final class NgsBamTracks {
    private final NgsBamDepthTrack ngsBamDepthTrack;
    private final NgsBamReadsTrack ngsBamReadsTrack;
  }

  /**
   * Only the NGS depth and reads tracks receive the sequence track cache. Their reads come through
   * the local file selector given to both caches.
   */
  public NgsBamTracks createNgsBamTracks(SequenceTrackCache sequenceTrackCache,
      BAMLocalFileSelector bamLocalFileSelector, BAMEntireDepthBins bamEntireDepthBins) {

    NgsBamSimpleReadCache bamSimpleReadCache = new NgsBamSimpleReadCache(cramRefManager, bamLocalFileSelector);
    NgsBamDetailedReadCache bamDetailedReadCache = new NgsBamDetailedReadCache(cramRefManager, bamLocalFileSelector);
    NgsBamDepthTrack ngsBamDepthTrack = new NgsBamDepthTrack(chromosomes, bamEntireDepthBins, sequenceTrackCache,
        bamSimpleReadCache, bamDetailedReadCache);
    NgsBamReadsTrack ngsBamReadsTrack = new NgsBamReadsTrack(chromosomes, sequenceTrackCache, bamSimpleReadCache,
        bamDetailedReadCache);
    // Every call adds two more views and removes none, so calling this twice leaves four views in
    // the coordinator.
    viewCoordinator.add(ngsBamDepthTrack.getView());
    viewCoordinator.add(ngsBamReadsTrack.getView());

    return new NgsBamTracks(ngsBamDepthTrack, ngsBamReadsTrack);
  }

  @Data
  public static final class OgmBamTracks {
    private final OgmBamDepthTrack ogmBamDepthTrack;
    private final OgmBamReadsTrack ogmBamReadsTrack;
  }

  public OgmBamTracks createOgmBamTracks(OgmBamInfoForTracks bamInfoForTracks, DataStore dnaDataStore) {

    // The database path, index bytes and mapping array are read once and passed to both caches, so
    // the two caches share them.
    Path bamDbPath = bamInfoForTracks.getBamDbPath();
    byte[] bamIndexBytes = bamInfoForTracks.getBamIndexBytes();
    int[] chromMappingNexusToBam = bamInfoForTracks.getChromMappingNexusToBam();
    BAMEntireDepthBins depthBins = bamInfoForTracks.getOgmBamDepthBins();

    OgmBamSimpleReadCache bamSimpleReadCache = new OgmBamSimpleReadCache(cramRefManager, dnaDataStore,
        chromMappingNexusToBam, bamDbPath, bamIndexBytes);
    OgmBamDetailedReadCache bamDetailedReadCache = new OgmBamDetailedReadCache(cramRefManager, dnaDataStore,
        chromMappingNexusToBam, bamDbPath, bamIndexBytes);
    OgmBamDepthTrack ogmBamDepthTrack = new OgmBamDepthTrack(chromosomes, depthBins,
        bamSimpleReadCache, bamDetailedReadCache);
    OgmBamReadsTrack ogmBamReadsTrack = new OgmBamReadsTrack(chromosomes,
        bamSimpleReadCache, bamDetailedReadCache);
    viewCoordinator.add(ogmBamDepthTrack.getView());
    viewCoordinator.add(ogmBamReadsTrack.getView());

    return new OgmBamTracks(ogmBamDepthTrack, ogmBamReadsTrack);
  }
}
