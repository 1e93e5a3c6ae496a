/*
 * Edits a saved aggregate query by reusing the creator dialog. showCreator builds the dialog,
 * fills its name, query text, description, sample types, attribute query and cancer types from the
 * previous query, and runs a search before the dialog is shown. Saving then replaces the previous
 * query on the server.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.SampleAggregateQuery;
import bd.nexus.NamedProperty;

import java.awt.Window;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import scala.Option;
import scala.collection.JavaConversions;

public class AggregateEditorDialog extends AggregateCreatorDialog {
    private final SampleAggregateQuery prevQuery;

    private AggregateEditorDialog(SampleAggregateQuery prevQ, Window ancestor, String build, List<String> allSampleTypes) {
        super(ancestor, build, allSampleTypes);
        prevQuery = prevQ;
    }

    /**
     * Must run before the dialog is shown, so it opens already filled in with search results.
     */
    private void prepopulate() {
        prepopulateAll(prevQuery);
        doSearch();
    }

    private void prepopulateAll(SampleAggregateQuery prev) {
        prepopulateBasicFields(prev);
        prepopulateSampleType(prev);
        prepopulateAttributes(prev);
        prepopulateCancerTypes(prev);
    }

    private void prepopulateBasicFields(SampleAggregateQuery prev) {
        setSaveNameText(prev.name());
        setQueryText(prev.getQueryString());
        setSaveDescText(prev.getDescription());
    }

    private void prepopulateSampleType(SampleAggregateQuery prev) {
        // The map goes from sample type to build. Only types saved for the current build are
        // ticked; every other type, including those saved for other builds, is unticked.
        Map<String, String> p = JavaConversions.asJavaMap(prev.getSampleTypeMap());
        Set<String> querySampleTypes = p.entrySet().stream().filter(entry -> entry.getValue().equals(getCurrentBuild()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        for (NamedProperty<Boolean> prop : getSampleTypeProps()) {
            prop.set(querySampleTypes.contains(prop.getName()));
        }
    }

    private void prepopulateAttributes(SampleAggregateQuery prev) {
        setAttributeQuery(prev.getAttributeQuery());
    }

    private void prepopulateCancerTypes(SampleAggregateQuery prev) {
        // A cancer tree that was not saved leaves the tumor menu as it is.
        Option<String[]> oncoTreeSave = prev.getOncoTreeCancerTypes();
        if (oncoTreeSave.isDefined()) {
            getTumorQueryMenu().setOncoTreeIds(oncoTreeSave.get());
        }

        Option<String[]> whoTreeSave = prev.getWhoCancerTypes();
        if (whoTreeSave.isDefined()) {
            getTumorQueryMenu().setWhoTreeIds(whoTreeSave.get());
        }
    }

    @Override
    protected void doSaveInServer(SampleAggregateQuery storageObj) {
        // If the name is unchanged, the old query is deleted first and the new one saved after it.
        // If renamed, the new one is saved first, so the old one is not deleted when that save
        // throws.
        if (storageObj.name().equals(prevQuery.name())) {
            prevQuery.delete();
            super.doSaveInServer(storageObj);
        } else {
            super.doSaveInServer(storageObj);
            prevQuery.delete();
        }
    }

    public static Optional<SampleAggregateQuery> showCreator(SampleAggregateQuery prevQ, Window ancestor,
            String build, List<String> allSampleTypes) {
        AggregateEditorDialog dialog = new AggregateEditorDialog(prevQ, ancestor, build, allSampleTypes);
        dialog.prepopulate();
        return showCreator(dialog, ancestor);
    }





}
