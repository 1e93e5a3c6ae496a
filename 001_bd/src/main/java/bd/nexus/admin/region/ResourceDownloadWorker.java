/*
 * Checks for region-list and annotation updates off the UI thread, offers them to the user, and
 * applies the chosen ones in a second background worker. build fetches the region download list
 * from the update store, may append pending annotation paths, and drops items whose organism/build
 * is not installed. use then shows the download dialog backed by a BackgroundDownload, or reports
 * "up to date" on manual checks. BackgroundDownload loads each selected region file into its
 * RegionList, marks selected annotations accepted and refreshes matching region trees on the EDT.
 * The trigger button is disabled by start and re-enabled by use, failed or the download's resetUI.
 */
package bd.nexus.admin.region;

import bd.dbentities.io.UserInputException;
import bd.dbentities.support.AnnotationsUpdateState;
import bd.domainentities.core.NexusUser;
import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.NexusMainFrame;
import bd.nexus.admin.ResourceTreeItem;
import bd.nexus.resource.NexusResources;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.RestrictedTextField;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.Nullable;

public class ResourceDownloadWorker extends
      BdProgresslessWorker<ResourceDownloadWorker.ResourceDownloadResult> {
   /**
    * Meta-file key for the file format; it is removed from the meta map so it is not copied into
    * the region attributes.
    */
   private static final String FORMAT_PARAMETER = "format";
   private final Frame parentFrame;
   /**
    * Set by start before super.start(), so build sees the value passed to the latest start call.
    */
   private boolean updateAnnotations;
   private final JComponent triggerButton;
   private final Map<String, RegionsTree> regionsTreeMap;
   private final Map<String, RegionsTree> varDetRegionsTreeMap;

   private final boolean isAdmin;
   private final int checkFrequency;
   /**
    * Optional continuation run at the end of use; failed does not run it.
    */
   private Runnable kont = null;
   private final RegionsUpdateStore regionsUpdateStore;
   /**
    * True when no trigger button was given. Automatic checks skip new annotations that have no
    * update and never show the "up to date" message.
    */
   private final boolean isAutomaticUpdate;

   protected ResourceDownloadWorker(Frame frame, JComponent triggerButton,
         Map<String, RegionsTree> regionsTreeMap, Map<String, RegionsTree> varDetTree,
   boolean admin, int checkHrs, RegionsUpdateStore regionsUpdateStore) {
      parentFrame = frame;
      this.triggerButton = triggerButton;
      this.regionsTreeMap = regionsTreeMap;
      this.varDetRegionsTreeMap = varDetTree;
      isAdmin = admin;
      checkFrequency = checkHrs;
      isAutomaticUpdate = triggerButton == null;
      this.regionsUpdateStore = regionsUpdateStore;
   }

   /**
    * Constructor for automatic checks: passing a null button makes isAutomaticUpdate true.
    */
   public ResourceDownloadWorker(Frame frame, Map<String, RegionsTree> regionsTreeMap,
         Map<String, RegionsTree> varDetTree, boolean admin, int checkHrs,
         RegionsUpdateStore regionsUpdateStore) {
      this(frame, null, regionsTreeMap, varDetTree, admin, checkHrs, regionsUpdateStore);
   }

   private void setTriggerButtonEnabled(boolean flag) {
      if (triggerButton != null) {
         triggerButton.setEnabled(flag);
      }
   }

   /**
    * Disables the button and shows the status text on the calling thread before the background
    * work begins.
    */
   public void start(boolean updateAnnotations) {
      setTriggerButtonEnabled(false);
      showProgress("Checking for updates...");

      this.updateAnnotations = updateAnnotations;
      super.start();
   }

   public void assignKont(Runnable instance) {
      kont = instance;
   }

   protected void showProgress(String text) {
      if (parentFrame instanceof NexusMainFrame) {
         NexusMainFrame theFrame = (NexusMainFrame) parentFrame;
         theFrame.showStatusBar(text);
      }
   }

   private void hideProgress() {
      if (parentFrame instanceof NexusMainFrame) {
         NexusMainFrame theFrame = (NexusMainFrame) parentFrame;
         theFrame.hideStatusBar();
      }
   }

   @Override
   protected void failed(RuntimeException ex) {
      hideProgress();
      setTriggerButtonEnabled(true);
      super.failed(ex);
   }

   /*
    ---------------------- Background thread tasks ----------------------
   */
   @Override
   protected ResourceDownloadResult build() {
      // The store's result is used as a mutable list: annotation items are appended to
      // downloads.resources before filtering.
      ResourceDownloadResult downloads =
            regionsUpdateStore.getRegionDownloadList(RegionList.BDI_REGION());
      if (updateAnnotations) {
         addAnnotationDownloadList(downloads.resources, isAutomaticUpdate);
      }
      // Filtering returns a new list; release notes pass through unchanged.
      List<ResourceTreeItem> filteredResources =
            new BuildFilter(NexusResources.getInstance().getOrganismBuildMap())
                  .installedBuildsOnly(downloads.resources);

      return new ResourceDownloadResult(filteredResources, downloads.releaseNotes);
   }

   /**
    * Appends annotation paths to resourceList in place; a null list adds nothing.
    */
   private void addAnnotationDownloadList(List<ResourceTreeItem> resourceList,
                                          boolean isAutomaticUpdate) {
      if (resourceList == null) {
         return;
      }
      AnnotationsUpdateState annotationsState =
            NexusUser.user().resourceStore().getAnnotUpdateState();

      for (Iterator<String> iterator = annotationsState.pathIterator(); iterator
            .hasNext(); ) {
         String path = iterator.next();
         // New annotations without an update are only offered on manual checks
         if (!annotationsState.hasUpdate(path) && (isAutomaticUpdate || !annotationsState
               .isNew(path))) {
            continue;
         }
         String[] elements = path.split("/");
         // Only paths of up to three segments are offered. "org/build/name" becomes an item
         // labelled "name"; "a/b/c/d" is skipped.
         if (elements.length > 3) {
            continue;
         }
         ResourceTreeItem resourceItem =
               new ResourceTreeItem(elements[elements.length - 1], path);
         // The new flag lets BackgroundDownload skip reviewed-version recording for items the user
         // has never had.
         resourceItem.setNewDownload(annotationsState.isNew(path));
         resourceList.add(resourceItem);
      }
   }

   /**
    * Keeps only the resources that belong to an installed organism build.
    */
   private static class BuildFilter {
      final Map<String, List<String>> organismBuildsMap;

      private BuildFilter(Map<String, List<String>> organismBuildsMap) {
         this.organismBuildsMap = organismBuildsMap;
      }

      private List<ResourceTreeItem> installedBuildsOnly(
            List<ResourceTreeItem> toBeFiltered) {
         return toBeFiltered.stream().filter(this::accept).collect(Collectors.toList());
      }

      /**
       * Accepts an item in three cases. A path longer than three segments under the BDI root uses
       * segments 1 and 2 as organism and build. A two-segment path whose first segment is a known
       * organism is kept without a build check. A path of three or more segments starting with a
       * known organism uses segments 0 and 1. Anything else leaves organism null and is rejected;
       * for example, "human/hg38/genes" is kept only if "hg38" is listed under "human".
       */
      private boolean accept(ResourceTreeItem treeItem) {
         String organism = null;
         String build = null;
         String[] pathElems = treeItem.getPath().split("/");
         if (pathElems.length > 3 && pathElems[0].equals(RegionList.BDI_REGION())) {
            // <root>/<org>/<build>/<item>
            organism = pathElems[1];
            build = pathElems[2];
         } else if (pathElems.length == 2 && organismBuildsMap.containsKey(pathElems[0])) {
            return true;
         } else if (pathElems.length > 2 && organismBuildsMap.containsKey(pathElems[0])) {
            organism = pathElems[0];
            build = pathElems[1];
         }
         return organism != null
               && build != null
               && organismBuildsMap.getOrDefault(organism, Collections.emptyList())
               .contains(build);
      }
   }

   @Override
   protected void use(ResourceDownloadResult resources) {
      // Runs after build; the same list is handed to both the dialog and the BackgroundDownload,
      // so selections made on the items are what the download reads.
      List<ResourceTreeItem> resourceList = resources.getResources();
      URI relNotes = resources.getReleaseNotes();

      hideProgress();

      boolean downloadStarted = false;
      // A null or empty list shows no dialog; the up-to-date message then appears only on manual
      // checks.
      if (resourceList != null && !resourceList.isEmpty()) {
         ResourceDownloadDialog
               .showDialog(parentFrame, resourceList, relNotes, !isAdmin, checkFrequency,
                     new BackgroundDownload(resourceList));
         downloadStarted = true;
      }
      // Only report "up to date" for manually triggered checks
      if (!downloadStarted && !isAutomaticUpdate) {
         JOptionPane.showMessageDialog(parentFrame, "Resource files are up to date");
      }
      // The button is re-enabled here even while the dialog's download may still be running;
      // resetUI enables it again afterwards.
      setTriggerButtonEnabled(true);
      if (kont != null) {
         kont.run();
      }
   }

   /**
    * Creates a background process which handles the actual downloading of the selected resources and
    * returns the number of updated annotations and regions if successful; otherwise raises a
    * RuntimeException with a description of the issue
    */
   public class BackgroundDownload
         extends BdProgresslessWorker<Pair<Integer, Integer>> {
      private final List<ResourceTreeItem> resourceList;
      private ProgressDone progress;
      /**
       * Loaded lazily by the first selected annotation and shared with updateAnnotations; it stays
       * null when no annotation is selected.
       */
      private AnnotationsUpdateState annotationsState = null;

      BackgroundDownload(List<ResourceTreeItem> resourceList) {
         this.resourceList = resourceList;
      }

      void attachProgress(ProgressDone progress) {
         this.progress = progress;
      }

      @Override
      protected Pair<Integer, Integer> build() {
         progress.setText("Started");

         List<String> errorMessages = new ArrayList<>();
         int annotCount = 0;
         int regionCount = 0;
         // Only selected regions count toward progress. With 4 selected regions, progress reads
         // 25% after the first; annotations do not advance it, and with no regions it sits at 50%.
         int totalRegionsToUpdate = 0;
         for (ResourceTreeItem item : resourceList) {
            if (item.isSelected() && item.isRegion()) {
               ++totalRegionsToUpdate;
            }
         }
         for (ResourceTreeItem resourceItem : resourceList) {
            if (progress.isCancelled()) {
               break;
            }
            if (!resourceItem.isSelected()) {
               // Unselected regions the user already has get their offered version stored as the
               // reviewed version without downloading; new downloads are skipped.
               if (resourceItem.isRegion() && !resourceItem.isNewDownload() && !progress
                     .isCancelled()) {
                  recordRegionReviewedVersion(resourceItem);
               }
               continue;
            }
            progress.setText(
                  (resourceItem.isRegion() ? "Uploading " : "Approving ") + resourceItem
                        .getLabel()
            );
            // Failures are collected in errorMessages rather than thrown, so one bad resource does
            // not stop the rest.
            downloadResource(resourceItem, errorMessages);
            if (resourceItem.isRegion()) {
               ++regionCount;
            } else {
               ++annotCount;
            }
            progress.setProgress(
                  totalRegionsToUpdate == 0 ? 50.0 : (100.0 * regionCount) /
                        totalRegionsToUpdate
            );
         }
         // Annotation acceptances are only saved when not cancelled, so on cancel the annotation
         // count is reported as 0; regions already loaded stay loaded.
         if (!progress.isCancelled()) {
            updateAnnotations(annotationsState);
            progress.setProgress(100.0);
         } else {
            annotCount = 0;
         }
         // Errors are raised only after the loop: one error gives a single-line message, several
         // give a bulleted summary. The counts are then not returned.
         if (errorMessages.size() == 1) {
            throw new CompletionException("Error while downloading " + errorMessages.get(0));
         } else if (errorMessages.size() > 1) {
            StringBuilder summaryMessage = new StringBuilder("Error while downloading resources:");
            for (String message : errorMessages) {
               summaryMessage.append("\n- ").append(message);
            }
            throw new CompletionException(summaryMessage.toString());
         }
         // The first value is annotations and the second is regions, matching the text in use.
         return Pair.create(annotCount, regionCount);
      }

      @Override
      protected void use(Pair<Integer, Integer> updates) {
         resetUI();
         progress.setText("Number of annotations updated: " + updates.first +
               ", regions updated: " + updates.second);
         progress.setDone(true);
      }

      @Override
      protected void failed(RuntimeException rte) {
         resetUI();
         progress.setDone(true);
      }

      private void downloadResource(
            ResourceTreeItem resourceItem, List<String> errorMessages
      ) {
         if (resourceItem.isRegion()) {
            downloadRegionData(resourceItem, errorMessages);
         } else {
            // Fetched once per download run and reused for every later annotation item.
            if (annotationsState == null) {
               annotationsState = NexusUser.user().resourceStore().getAnnotUpdateState();
            }
            String annotationPath = resourceItem.getPath();
            // Annotation paths not present in the state are silently ignored.
            if (annotationsState.hasPath(annotationPath)) {
               annotationsState.setAccepted(annotationPath);
            }
         }
      }

      /**
       * Downloads a resource from an external "bucket" location, using the item's path to create a
       * path within NEXUS for storing the data. The calculated path is checked to ensure all levels
       * meet the character constraints.
       *
       * @param resourceItem  details of the downloaded version selected
       * @param errorMessages details of issues that occurred during extraction
       * @see RestrictedTextField#containsRestrictedCharacters(String)
       */
      private void downloadRegionData(
            ResourceTreeItem resourceItem, List<String> errorMessages
      ) {
         RegionList regionList = null;
         String regionPath = resourceItem.getPath();
         try {
            // Restricted characters in any path segment become an error message, and this item is
            // skipped.
            regionList = createRegionListFromPath(regionPath);
         } catch (UserInputException inputException) {
            errorMessages.add(inputException.getMessage());
         }
         if (regionList == null) {
            return;
         }
         boolean errorEncountered = false;

         /*
            Get new Resource content
          */
         String version = resourceItem.getVersion();
         // The current version is archived before the new content is read, so it is archived even
         // if loading then fails.
         regionList.archiveExistingVersion();
         String bucketDir = regionPath + "/";
         // Builds the file name as "<regionPath>/<listName>.<version>"; the meta file is read from
         // the same directory.
         String bucketPath = bucketDir + regionList.name() + "." + version;
         BufferedReader bufferedReader = regionsUpdateStore.getReader(bucketPath);
         Map<String, String> metaInformation = regionsUpdateStore.loadMetaFile(bucketDir);
         String fileFormat = metaInformation.remove(FORMAT_PARAMETER);
         File tmpFile = null;
         // BED input is converted into a temporary file, and loading then reads from that file
         // instead of the original reader.
         if ("bed".equals(fileFormat)) {
            try {
               tmpFile = RegionsCreateEditPanel.convertBedFile(bufferedReader);
               bufferedReader.close();
               bufferedReader = new BufferedReader(new FileReader(tmpFile));
            } catch (IOException ioException) {
               errorMessages.add(regionList.name() + ": Error while converting BED file");
               errorEncountered = true;
            }
         }
         if (!errorEncountered) {
            try {
               regionList.loadTabbedData(bufferedReader);
            } catch (DataCheckException | UserInputException exc) {
               errorMessages.add(regionList.name() + ": " + exc.getMessage());
               errorEncountered = true;
            }
         }
         // Runs on every path; after a BED conversion this closes the temp-file reader, since the
         // original was closed above.
         try {
            bufferedReader.close();
         } catch (IOException ignored) {
            // close quietly
         }
         if (tmpFile != null) {
            // delete file now loaded if it's the result of the above BED conversion
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
         }

         if (!errorEncountered) {
            // Merge order decides precedence: existing attributes, then meta-file values, then
            // version, reviewed version and timestamp, each overriding the one before.
            Map<String, String> immutableAttributes = regionList.retrieveAttributes();
            Map<String, String> attributes = new HashMap<>(immutableAttributes);
            attributes.putAll(metaInformation);
            attributes.put(RegionList.VERSION(), version);
            attributes.put(RegionList.REVIEWED_VERSION(), version);
            attributes.put(RegionList.TIMESTAMP(), Long.toString(System.currentTimeMillis()));
            regionList.setAttributes(attributes); // Preset attributes
            regionList.edit(); // => Save Attributes
            // Tree refresh happens only after a successful load and save.
            refreshRegionTreeOnEdt(regionList, attributes);
         }
      }

      private boolean recordRegionReviewedVersion(ResourceTreeItem resourceItem) {
         try {
            // A path with restricted characters makes this return false without touching any
            // attributes.
            RegionList regionList = createRegionListFromPath(resourceItem.getPath());
            if (regionList == null) {
               return false;
            }
            Map<String, String> attributes = new HashMap<>(regionList.retrieveAttributes());
            attributes.put(RegionList.REVIEWED_VERSION(), resourceItem.getVersion());
            regionList.setAttributes(attributes);
            regionList.edit();
            return true;
         } catch (UserInputException exception) {
            return false;
         }
      }

      /**
       * Drops the first path segment and uses the BDI region root instead. For example,
       * "x/human/hg38/genes" gives the folder path [human, hg38] and the name "genes".
       */
      private RegionList createRegionListFromPath(String filePath) {
         String[] elements = filePath.split("/");
         for (String element : elements) {
            if (RestrictedTextField.containsRestrictedCharacters(element)) {
               throw new UserInputException(
                     "Path '" + filePath + "' contains restricted characters"
               );
            }
         }
         int lastIdx = elements.length - 1;
         String[] nexusPath = Arrays.copyOfRange(elements, 1, lastIdx);
         return RegionList$.MODULE$
               .apply(RegionList.BDI_REGION(), nexusPath, elements[lastIdx]);
      }

      /**
       * downloadRegionData runs on the worker thread, so Swing tree changes are posted to the EDT;
       * both the regions and variant-detection trees are updated.
       */
      private void refreshRegionTreeOnEdt(RegionList regionList,
                                          Map<String, String> attributes) {
         SwingUtilities.invokeLater(() -> {
            refreshRegionTree(regionsTreeMap, regionList, attributes);
            refreshRegionTree(varDetRegionsTreeMap, regionList, attributes);
         });
      }

      /**
       * The tree is chosen by the key "<pathList[0]>/<pathList[1]>"; paths with three elements or
       * fewer, a missing key or a null map leave the tree untouched.
       */
      private void refreshRegionTree(Map<String, RegionsTree> treeMap,
                                     RegionList regionList,
                                     Map<String, String> attributes) {
         if (treeMap == null) {
            return;
         }
         List<String> pathList = regionList.pathList();
         int lastIdx = pathList.size() - 1;
         if (lastIdx > 1) {
            String buildKey = pathList.get(0) + "/" + pathList.get(1);
            if (treeMap.containsKey(buildKey)) {
               refreshTree(regionList, attributes, pathList, treeMap.get(buildKey));
            }
         }
      }

      /**
       * Walks down from the BDI root matching labels from pathList index 2. It descends only
       * through expanded folders, so a collapsed folder ends the walk with no change.
       */
      private void refreshTree(RegionList regionList, Map<String, String> attributes,
                               List<String> pathList, RegionsTree buildTree) {
         RegionsTreeNode regionNode = buildTree.root.getBdiRoot();
         int lastIdx = pathList.size() - 1;
         int idx = 2;
         while (idx <= lastIdx && regionNode.isFolder() && regionNode.isExpanded()) {
            String elementName = pathList.get(idx);
            RegionsTreeNode nextNode = null;
            for (Enumeration<RegionsTreeNode> childEnumeration = regionNode.children();
                 childEnumeration.hasMoreElements(); ) {
               RegionsTreeNode childNode = childEnumeration.nextElement();
               if (elementName.equals(childNode.getLabel())) {
                  nextNode = childNode;
                  break;
               }
            }
            // A missing intermediate element adds a folder, and a missing last element inserts the
            // region list; either way the walk stops after one change.
            if (nextNode == null) { // Couldn't find node
               if (idx < lastIdx) { // Need to add parent path element as a folder
                  regionNode.addFolder(elementName);
               } else { // Need to find insertion point and add RegionList
                  regionNode.addRegionList(regionList, attributes);
               }
               return;
            }
            // An existing leaf has its region list replaced, and a path-changed event is fired so
            // the view repaints that node.
            if (idx == lastIdx) { // nextNode is end point
               nextNode.setRegionList(regionList, attributes);
               TreePath treePath = new TreePath(nextNode.getPathToRoot());
               buildTree.model.getSupport().firePathChanged(treePath);
               break;
            }
            regionNode = nextNode;
            ++idx;
         }
      }

      /**
       * If nothing was accepted, nothing is removed or saved. Otherwise every non-accepted path is
       * dropped and the pruned state is saved.
       */
      private void updateAnnotations(AnnotationsUpdateState annotationsState) {
         if (annotationsState == null) {
            return;
         }


         /*
            Remove rejected or unprocessed annotations
          */
         boolean hasAccepted = false;
         List<String> rejectedDownloads = new ArrayList<>();
         for (Iterator<String> iterator = annotationsState.pathIterator();
              iterator.hasNext(); ) {
            String path = iterator.next();
            if (annotationsState.isAccepted(path)) {
               hasAccepted = true;
            } else {
               rejectedDownloads.add(path);
            }
         }
         if (hasAccepted) {
            for (String path : rejectedDownloads) {
               annotationsState.removePath(path);
            }
            NexusUser.user().resourceStore().saveAnnotationUpdateState(annotationsState);
         }
      }

      /**
       * Reaches the outer worker's status bar and button, since this inner worker has neither.
       */
      private void resetUI() {
         ResourceDownloadWorker.this.hideProgress();
         ResourceDownloadWorker.this.setTriggerButtonEnabled(true);
      }

   }

   /**
    * Carries build's output to use: the filtered items and an optional release-notes URI. Lombok
    * generates the constructor, getters, equals and toString.
    */
   @EqualsAndHashCode
   @ToString
   @AllArgsConstructor
   protected static final class ResourceDownloadResult {
      @Getter
      private final List<ResourceTreeItem> resources;
      @Getter
      @Nullable
      private final URI releaseNotes;
   }
}
