/*
 * Reads a BEDGraph file of aggregate data into one genome per track, lets the user assign tracks
 * to categories in a matcher dialog, and turns that assignment into ProfileAggregate objects keyed
 * by CNV and AOH. load is the entry point: it parses and validates the file and returns an empty
 * map if the validator reports problems the user declines to accept. Otherwise it shows the dialog
 * and reads the result from it. The file's largest value and the dialog are kept in fields, so the
 * dialog receives the peak value and the sample count can be read later.
 */
package bd.nexus.view.profileview.loading;

import bd.nexus.io.BdBEDGraphCodec;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.loading.ProfileFileTrackMatcherDialog.TrackType;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import htsjdk.tribble.AbstractFeatureReader;
import htsjdk.tribble.bed.BEDFeature;
import htsjdk.tribble.readers.LineIterator;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.ExtFileFilter;
import legacy.bd.util.CompletionException;

public class AggregateProfileBGRFileLoader {

  private final File file;
  private final Component invoker;

  /**
   * Holds the largest region value across all tracks, and stays 0 until a whole file has been
   * read.
   */
  private int maxValInFile = 0;
  private ProfileFileTrackMatcherDialog dataMatcher;

  public AggregateProfileBGRFileLoader(File f, Component invoker) {
    this.file = f;
    this.invoker = invoker;
  }

  public Map<ProfileEventType, ProfileAggregate> load(OrganismInfo org) {
    ProfileBGRValidator validatingLoader = new ProfileBGRValidator();
    List<TrackData> tracks = loadTrackDatas(org, validatingLoader);
    if (!validatingLoader.reportAnyErrorsAndConfirmContinue(invoker, org)) {
      return Collections.emptyMap();
    }
    dataMatcher
        = new ProfileFileTrackMatcherDialog(invoker, tracks, maxValInFile);
    dataMatcher.setLocation(
        DialogUtil.getCenteredLocation(
            SwingUtilities.getWindowAncestor(invoker), dataMatcher));
    dataMatcher.setVisible(true);

    // Without a committed assignment the caller gets an empty map. A committed assignment with
    // data for neither type also ends up empty.
    if (dataMatcher.isTrackCommitted()) {
      Map<ProfileEventType, ProfileAggregate> result 
          = new EnumMap<>(ProfileEventType.class);
      if (dataMatcher.hasDataForType(ProfileEventType.CNV)) {
        // The first four ProfileAggregate track slots take the up, down, low-up and low-down
        // tracks. The other four are filled with empty tracks.
        result.put(ProfileEventType.CNV, 
            new ProfileAggregate(org,
                dataMatcher.getData(TrackType.UP, org),
                dataMatcher.getData(TrackType.DOWN, org),
                dataMatcher.getData(TrackType.LOW_UP, org),
                dataMatcher.getData(TrackType.LOW_DOWN, org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                dataMatcher.getSampleCount()
            ));
      }
      if (dataMatcher.hasDataForType(ProfileEventType.AOH)) {
        // For AOH only the fifth slot, the homozygous track, carries data, and every other slot is
        // empty.
        result.put(ProfileEventType.AOH, 
            new ProfileAggregate(org,
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                dataMatcher.getData(TrackType.HOMOZYGOUS, org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                ProfileFileTrackMatcherDialog.emptyTrack(org),
                dataMatcher.getSampleCount()
            ));
      }
      return result;
    }
    return Collections.emptyMap();
  }

  /**
   * Reads from the matcher dialog, so it may only be called after load has got as far as creating
   * that dialog.
   */
  public int getSampleCount() {
    return dataMatcher.getSampleCount();
  }

  private List<TrackData> loadTrackDatas(OrganismInfo org, ProfileBGRValidator validator) {
    BdBEDGraphCodec codec = new BdBEDGraphCodec();
    AbstractFeatureReader<BEDFeature, LineIterator> r = AbstractFeatureReader.<BEDFeature, LineIterator>getFeatureReader(
        file.getAbsolutePath(), codec, false);
    List<TrackData> readTracks = new ArrayList<>();
    try {
      BdBEDGraphCodec.BdBEDTrackDef trackDef = codec.getCurrentTrackContext();
      // A file whose codec has no current track definition at this point is rejected with a
      // CompletionException.
      if (trackDef == null) {
        throw new CompletionException("BEDGraph file does not have track definition.");
      }
      int maxval = 0;
      ValuedRegionListBuilder<Integer> currentBuilder = new DefaultValuedRegionListBuilder(org);
      for (BEDFeature feature : r.iterator()) {
        // Features for which the validator returns no region are left out of every track but still
        // take part in the track-change check below.
        Optional<IntRegion> parsedReg = validator.createIntRegionWithCheck(org, feature);
        if (parsedReg.isPresent()) {
          IntRegion reg = parsedReg.get();
          currentBuilder.add(reg);
          if (maxval < reg.getValue()) {
            maxval = reg.getValue();
          }
        }
        // After each feature, the codec's track context is compared with the definition being
        // filled. When they differ, the regions gathered so far are committed under the previous
        // definition and a fresh builder starts the next track.
        BdBEDGraphCodec.BdBEDTrackDef contextTrackDef = codec.getCurrentTrackContext();
        if (!contextTrackDef.equals(trackDef)) {
          TrackData commit = new TrackData(trackDef, new ValuedGenome(org, currentBuilder.extract()));
          readTracks.add(commit);
          trackDef = contextTrackDef;
          currentBuilder = new DefaultValuedRegionListBuilder(org);
        }
      }
      // The last track is committed after the loop, so a single-track file still yields one
      // TrackData, possibly with no regions.
      TrackData commit = new TrackData(trackDef, new ValuedGenome(org, currentBuilder.extract()));
      readTracks.add(commit);
      // The peak is stored only once the whole file has been read. An IOException leaves the field
      // unchanged and is rethrown wrapped as a CompletionException.
      maxValInFile = maxval;
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
    return readTracks;
  }

  public static File pickFile(Component invoker) {
    BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
    chooser.setFileFilter(new ExtFileFilter("BED Graph File", "bgr"));
    return chooser.selectFile(invoker);
  }

  /**
   * Pairs one track definition from the file with the genome built from that track's regions.
   */
  static class TrackData {

    final BdBEDGraphCodec.BdBEDTrackDef trackDef;
    final ValuedGenome<Integer> data;

    public TrackData(BdBEDGraphCodec.BdBEDTrackDef trackDef, ValuedGenome<Integer> data) {
      this.trackDef = trackDef;
      this.data = data;
    }
  }

}
