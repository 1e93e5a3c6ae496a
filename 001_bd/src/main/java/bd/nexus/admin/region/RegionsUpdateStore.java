/*
 * Builds the list of region resources to download by comparing what the server offers with the
 * versions already stored locally. A subclass supplies latestUpdates, the meta-file stream and a
 * reader. getRegionDownloadList takes the offered map, drops entries that are not newer than the
 * local copy, and for automatic updates also drops resources not present locally. addPath turns a
 * bucket artifact path into a versioned map entry, and loadMetaFile reads a bucket's description
 * attributes.
 */
package bd.nexus.admin.region;

import bd.domainentities.core.NexusUser;
import bd.domainentities.regions.RegionList;
import bd.nexus.admin.ResourceTreeItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public abstract class RegionsUpdateStore {
    private static final String FORMAT_PARAMETER = "format";
    private static final String RESOURCE_METAFILE = "meta.properties";
    /**
     * loadMetaFile copies only these keys from meta.properties and ignores any other property.
     */
    private static final String[] REGION_ATTRIBUTES = {
        RegionList.DESCRIPTION(),
        RegionList.SOURCE(),
        RegionList.VALIDATION_LIST(),
        FORMAT_PARAMETER,
    };
    private final boolean automaticUpdate;

    RegionsUpdateStore(boolean isAutomaticUpdate) {
        automaticUpdate = isAutomaticUpdate;
    }

    boolean isAutomaticUpdate() {
        return automaticUpdate;
    }

    /**
     * Pairs the offered resources, keyed by path, with optional release notes; equals and hashCode
     * compare both fields and treat null as a value.
     */
    static final class LatestUpdates {
        private final Map<String, ResourceTreeItem> resourceMap;
        @Nullable private final URI releaseNotes;

        public LatestUpdates(Map<String, ResourceTreeItem> resourceMap, @Nullable URI releaseNotes) {
            this.resourceMap = resourceMap;
            this.releaseNotes = releaseNotes;
        }

        public Map<String, ResourceTreeItem> getResourceMap() {
            return this.resourceMap;
        }

        @Nullable
        public URI getReleaseNotes() {
            return this.releaseNotes;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof LatestUpdates)) return false;
            final LatestUpdates other = (LatestUpdates)o;
            Object this$resourceMap = this.getResourceMap();
            Object other$resourceMap = other.getResourceMap();
            if (this$resourceMap == null ? other$resourceMap != null : !this$resourceMap.equals(other$resourceMap)) return false;
            Object this$releaseNotes = this.getReleaseNotes();
            Object other$releaseNotes = other.getReleaseNotes();
            if (this$releaseNotes == null ? other$releaseNotes != null : !this$releaseNotes.equals(other$releaseNotes)) return false;
            return true;
        }

        /**
         * With both fields null the result is (1*59+43)*59+43 = 6061.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $resourceMap = this.getResourceMap();
            result = result * 59 + ($resourceMap == null ? 43 : $resourceMap.hashCode());
            Object $releaseNotes = this.getReleaseNotes();
            result = result * 59 + ($releaseNotes == null ? 43 : $releaseNotes.hashCode());
            return result;
        }

        public String toString() {
            return "RegionsUpdateStore.LatestUpdates(resourceMap=" + this.getResourceMap() + ", releaseNotes=" + this.getReleaseNotes() + ")";
        }
    }

    /**
     * Проверяет текущую версию файлов разметок и готовит список ресурсов на обновление
     */
    ResourceDownloadWorker.ResourceDownloadResult getRegionDownloadList(String folder) {
        // The steps below change resourceMap in place, so the result is built from the filtered
        // map.
        LatestUpdates latestUpdates = latestUpdates(folder);
        Map<String, ResourceTreeItem> resourceMap = latestUpdates.resourceMap;
        compareExistingVersions(resourceMap);
        // Для автоматического обновления перечень загрузок можно сразу сократить: новые без правок нас не интересуют.
        // При ручном просмотре пользователь может захотеть загрузить все
        if (isAutomaticUpdate()) {
            removeNewResources(resourceMap);
        }
        List<ResourceTreeItem> resourceList = new ArrayList<>(resourceMap.values());
        // The timestamp is updated after filtering, whether or not anything is left to download.
        NexusUser.user().updateResourceCheckTimestamp();
        return new ResourceDownloadWorker.ResourceDownloadResult(resourceList, latestUpdates.releaseNotes);
    }

    /**
     * bucketDir is joined directly with meta.properties, so it must end with a separator. The
     * result is an empty map when no stream is found or reading fails; the IOException is only
     * logged.
     */
    Map<String, String> loadMetaFile(String bucketDir) {
        Map<String, String> metaInformation = new HashMap<>();
        String metaPath = bucketDir + RESOURCE_METAFILE;
        try {
            InputStream inputStream = getMetaInputStream(metaPath);
            if (inputStream != null) {
                Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();
                for (String key : REGION_ATTRIBUTES) {
                    String value = properties.getProperty(key);
                    if (value != null) {
                        metaInformation.put(key, value);
                    }
                }
            }
        } catch (IOException ioException) {
            Logger.getLogger(getClass().getName()).warning(ioException.toString());
        }
        return metaInformation;
    }

    /**
     * May return null, in which case loadMetaFile yields an empty map.
     */
    protected abstract InputStream getMetaInputStream(String metaPath);

    /**
     * getRegionDownloadList filters the returned map in place, so the map must be modifiable.
     */
    protected abstract LatestUpdates latestUpdates(String folder);

    /**
     * Lookup is by exact key, so the local version keys must take the same form as the realPath
     * keys built by addPath. Local files absent from the offered map are skipped.
     */
    private void compareExistingVersions(Map<String, ResourceTreeItem> resourceMap) {
        // Обходит уже скаченные в локальный bucket ресурсы
        Map<String, String> existingFiles = RegionList.getVersions(false);
        for (Map.Entry<String, String> entry : existingFiles.entrySet()) {
            String filePath = entry.getKey();
            ResourceTreeItem resourceItem = resourceMap.get(filePath);
            if (resourceItem == null) {
                continue;
            }
            // Если версия скаченного ресурса совпадает или больше нежели на сервере -- уберем его из списка для загрузки
            if (resourceItem.versionCompare(entry.getValue()) <= 0) {
                resourceMap.remove(filePath);
            } else {
                // Для поддержки обновления ручных правок установим флаг, что разметка с новой версией существует в локальной папке
                resourceItem.setNewDownload(false);
            }
        }
    }

    /**
     * Expects at least two slashes and a file named after its directory plus a dot. For example,
     * "a/x/x.1.2" gives label "x", key "a/x" and version "1.2". Paths like "x/x.1" or "a/x/y.1"
     * are ignored. A later path with the same directory replaces the earlier entry, whatever its
     * version.
     */
    void addPath(String path, Map<String, ResourceTreeItem> resourceMap) {
        int filenamePos = path.lastIndexOf('/');
        if (filenamePos <= 0) {
            return;
        }
        int dirnamePos = path.lastIndexOf('/', filenamePos - 1);
        if (dirnamePos < 0) {
            return;
        }
        // Анализируем имя файла bucket артефакта и из него собственно выделяем номер версии
        String fileLabel = path.substring(dirnamePos + 1, filenamePos);
        String dirnamePrefix = fileLabel + ".";
        String filename = path.substring(filenamePos + 1);
        if (!filename.startsWith(dirnamePrefix)) {
            return;
        }
        String realPath = path.substring(0, filenamePos);
        String version = filename.substring(dirnamePrefix.length());
        ResourceTreeItem resourceItem = new ResourceTreeItem(fileLabel, realPath, version);
        resourceMap.put(realPath, resourceItem);
    }

    /**
     * Keeps only items whose isNewDownload() is false; compareExistingVersions clears that flag
     * for resources present locally with an older version.
     */
    private void removeNewResources(Map<String, ResourceTreeItem> resourceMap) {
        Iterator<Map.Entry<String, ResourceTreeItem>> iterator = resourceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ResourceTreeItem> entry = iterator.next();
            ResourceTreeItem resourceItem = entry.getValue();
            if (resourceItem.isNewDownload()) {
                iterator.remove();
            }
        }
    }

    public abstract BufferedReader getReader(String path);
}
