/*
 * Caches the mapping from each linked-sample relationship label to its LinkedRelationship meaning,
 * and keeps it in step with a persisted LinkLabels entity. Loading refreshes the entity and
 * decodes each stored string; saving encodes each meaning and persists it. Each comes in a
 * blocking form and a BdProgresslessWorker form. After either one, the cache reference is swapped
 * under the object's lock and the registered listeners are told, and the blocking forms post that
 * notice to the Swing event queue. Readers always get a copy of the cache, never the held map.
 */
package bd.nexus.admin.linkedsamples;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.LinkLabels;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.uiutil.BdProgresslessWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import scala.collection.JavaConversions;

/**
 * Accessor for the global LinkedSample relationship labels
 */
public class LinkLabelsAccessor {
    private Map<String, LinkedRelationship> meanings;
    private ArrayList<LinkLabelsListener> listeners = new ArrayList<LinkLabelsListener>();
    private final LinkLabels linkLabels;


    public LinkLabelsAccessor(DataStore dataStore) {
        // Until a load or a save runs, getMeanings returns an empty map.
        meanings = Collections.emptyMap();
        linkLabels = new LinkLabels(dataStore);
    }

    private Map<String, LinkedRelationship> loadMeanings() {
        linkLabels.refresh();
        scala.collection.Map<String, String> entityMap = linkLabels.getLabelMeanings();

        Map<String, LinkedRelationship> newMeanings;
        // A missing stored label map is treated as having no labels rather than as an error.
        if (entityMap == null) {
            newMeanings = Collections.emptyMap();
        } else {
            Map<String, String> meanings = JavaConversions.asJavaMap(entityMap);

            newMeanings = new HashMap<String, LinkedRelationship>();
            for (Map.Entry<String, String> meaningEntry : meanings.entrySet()) {
                String linkDescription = meaningEntry.getKey();
                String serializedMeaning = meaningEntry.getValue();
                // Stored values are decoded by description, and saveMeanings writes them with
                // toSerializableString; the two must stay matched for a saved map to load back.
                LinkedRelationship meaning = LinkedRelationship.valueOfDescription(serializedMeaning);
                newMeanings.put(linkDescription, meaning);
            }
        }

        return newMeanings;
    }

    public void loadMeaningsSync() {
        Map<String, LinkedRelationship> newMeanings = loadMeanings();
        setMeanings(newMeanings);

        // Listeners are notified through invokeLater, so they run on the Swing event thread, after
        // this method returns.
        notifyLinkLabelsListenersLater();
    }

    public void loadMeaningsAsync() {
        new BdProgresslessWorker<Map<String, LinkedRelationship>>() {

            @Override
            protected Map<String, LinkedRelationship> build() {
                return loadMeanings();
            }

            @Override
            protected void use(Map<String, LinkedRelationship> value) {
                setMeanings(value);
                notifyLinkLabelsListeners();
            }
        }.start();
    }

    private void saveMeanings(final Map<String, LinkedRelationship> meaningsCapture) {
        Map<String, String> serializedMeanings = new HashMap<String, String>();
        for (Map.Entry<String, LinkedRelationship> meaningEntry : meaningsCapture.entrySet()) {
            String linkDescription = meaningEntry.getKey();
            LinkedRelationship meaning = meaningEntry.getValue();
            serializedMeanings.put(linkDescription, meaning.toSerializableString());
        }

        // Replaces the whole label map on the entity before persisting, so any label missing from
        // the argument is dropped from the store.
        linkLabels.setLabelMeanings(JavaConversions.asScalaMap(serializedMeanings));
        linkLabels.persist();
    }

    public void saveMeaningsSync(Map<String, LinkedRelationship> newMeanings) {
        saveMeanings(newMeanings);
        // The cache gets a copy, so later changes the caller makes to its map do not alter the
        // held meanings.
        Map<String, LinkedRelationship> meaningsCopy = new HashMap<String, LinkedRelationship>(newMeanings);
        setMeanings(meaningsCopy);
        notifyLinkLabelsListenersLater();
    }

    public void saveMeaningsAsync(Map<String, LinkedRelationship> newMeanings) {
        // Copied before the worker starts, so the saved map and the cached map are the same
        // whatever the caller later does to its own map.
        final Map<String, LinkedRelationship> meaningsCapture = new HashMap<String, LinkedRelationship>(newMeanings);
        new BdProgresslessWorker<Void>() {

            @Override
            protected Void build() {
                saveMeanings(meaningsCapture);
                return null;
            }

            @Override
            protected void use(Void value) {
                setMeanings(meaningsCapture);
                notifyLinkLabelsListeners();
            }
        }.start();
    }

    public Map<String, LinkedRelationship> getMeanings() {
        Map<String, LinkedRelationship> meaningsCopy;

        synchronized (this) {
            meaningsCopy = new HashMap<String, LinkedRelationship>(meanings);
        }

        return meaningsCopy;
    }

    /**
     * Replaces the reference instead of mutating the map, so a copy taken in getMeanings under the
     * same lock never sees a half-updated map.
     */
    private void setMeanings(Map<String, LinkedRelationship> newMeanings) {
        synchronized (this) {
            meanings = newMeanings;
        }
    }

    public void addLinkLabelsListener(LinkLabelsListener listener) {
        listeners.add(listener);
    }

    public void removeLinkLabelsListener(LinkLabelsListener listener) {
        listeners.remove(listener);
    }

    private void notifyLinkLabelsListeners() {
        for (LinkLabelsListener l : listeners) {
            l.linkLabelsChanged();
        }
    }

    private void notifyLinkLabelsListenersLater() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                notifyLinkLabelsListeners();
            }
        });
    }

    public static interface LinkLabelsListener {
        void linkLabelsChanged();
    }
}
