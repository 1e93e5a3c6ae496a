/*
 * Holds one report's on/off choices as NamedProperty<Boolean> values, some fixed and some built
 * from a sample type's factor names, event classifications, column preferences and track
 * preferences. serialize writes them as a JSON object: each single flag under its display name,
 * each array as a list of one-key objects, and per-chromosome options inside a nested "chrom"
 * object. deserialize reads that shape back onto an already built instance by name, so the arrays
 * must exist first; the constructor fills them through init and setFactors. Flags that share a
 * display name, such as the two "All Events" flags, stay apart only because one sits at the top
 * level and the other under "chrom".
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.preferences.track.TrackPreference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Keeps track of what information should be displayed in a report. This class
 * is an adapter class with fields of type {@link NamedProperty}, which allows
 * GUI components to be data bound to them.
 *
 */
public class ReportSelectionModel {

    /**
     * Column names switched on by default in both column arrays; any other column starts off.
     */
    private static final Set<String> columnDefaults = new HashSet<>();

    public final NamedProperty<Boolean> allEvents
            = new NamedProperty<>("All Events", false);
    public final NamedProperty<Boolean> allClassifiedEvents
            = new NamedProperty<>("All Classified Events", true);
    public final NamedProperty<Boolean> allUnclassifiedEvents
            = new NamedProperty<>("All Unclassified Events", false);
    public final NamedProperty<Boolean> includeSampleAttributes;
    public final NamedProperty<Boolean> includeISCNNomenclature;
    public final NamedProperty<Boolean> includeOverviewIdeogram;
    public final NamedProperty<Boolean> includeWholeGenomePlot;
    public final NamedProperty<Boolean> includeEventTable;
    /**
     * Groups the three top-level event scope flags; serialize writes them one by one, not as this
     * array.
     */
    public final NamedProperty<Boolean>[] classifierOptions;
    public final NamedProperty<Boolean> includeIndividualChromosomePlots;
    public final NamedProperty<Boolean> allChromosomes;
    public final NamedProperty<Boolean> onlyChromosomesWithSelectedEvents;
    public final NamedProperty<Boolean> allChromEvents
            = new NamedProperty<>("All Events", false);
    public final NamedProperty<Boolean> allChromClassifiedEvents
            = new NamedProperty<>("All Classified Events", true);
    public final NamedProperty<Boolean> allChromUnclassifiedEvents
            = new NamedProperty<>("All Unclassified Events", false);
    /**
     * Same grouping for the per-chromosome scope flags, which are written under "chrom".
     */
    public final NamedProperty<Boolean>[] chromClassifierOptions;
    public final NamedProperty<Boolean> includeSelectedTracks;
    public final NamedProperty<Boolean> includeSelectedChromTracks;
    final NamedProperty<Boolean> eventTableColumns;
    final NamedProperty<Boolean> eventInformationWithEachChromosome;
    public NamedProperty<Boolean>[] chromClassifiers;
    public NamedProperty<Boolean>[] includedTracks;
    public NamedProperty<Boolean>[] includedChromColumns;
    public NamedProperty<Boolean>[] chromTableClassifiers;

    /**
     * Starts empty; setFactors replaces it with one flag per factor.
     */
    public NamedProperty<Boolean>[] sampleAttributes
            = new NamedProperty[0];
    public NamedProperty<Boolean>[] includedColumns, classifiers;
    public NamedProperty<Boolean> chromEventTableColumns
            = new NamedProperty<>("Include Selected Attributes", false);
    public NamedProperty<Boolean>[] includedChromTracks;

    /**
     * Held as passed, not copied; getColumns and getTracks return these same lists.
     */
    private final List<ColumnPreference> columns;
    private final List<TrackPreference> tracks;
    private CNEventClassificationModel[] classificationModels;
    private String name;

    static {
        String[] defaults = {"Event", "Chromosome Region", "Cytoband", "Length", "Classification", "Notes", "Gene Count"};
        for (String s : defaults) {
            columnDefaults.add(s);
        }
    }

    /**
     * Single flags are made before init; init then builds the classifier, track and column arrays
     * from cs, columns and tracks, and setFactors adds one true flag per factor. A track flag
     * starts on exactly when its preference isShowing.
     */
    ReportSelectionModel(String name, String[] factors, CNEventClassificationModel[] cs, List<ColumnPreference> columns, List<TrackPreference> tracks) {
        this.name = name;
        classificationModels = cs;
        this.columns = columns;
        this.tracks = tracks;
        includeSampleAttributes
                = new NamedProperty<>("Include Sample Attributes", true);
        includeISCNNomenclature
                = new NamedProperty<>("Include ISCN Nomenclature", true);
        includeOverviewIdeogram
                = new NamedProperty<>("Include Overview Ideogram", true);
        includeWholeGenomePlot
                = new NamedProperty<>("Include Whole Genome Plot", true);
        includeEventTable
                = new NamedProperty<>("Include Events", true);
        classifierOptions = new NamedProperty[]{allEvents, allClassifiedEvents, allUnclassifiedEvents};

        includeIndividualChromosomePlots
                = new NamedProperty<>("Include Individual Chromosome Plots", true);
        allChromosomes = new NamedProperty<>("All Chromosomes", false);
        onlyChromosomesWithSelectedEvents
                = new NamedProperty<>("Only Chromosomes with Selected Events", true);
        chromClassifierOptions = new NamedProperty[]{allChromEvents, allChromClassifiedEvents, allChromUnclassifiedEvents};
        includeSelectedTracks = new NamedProperty<>("Include Selected Tracks", false);
        includeSelectedChromTracks = new NamedProperty<>("Include Selected Tracks", false);
        eventTableColumns = new NamedProperty<>("Include Selected Attributes", true);
        eventInformationWithEachChromosome = new NamedProperty<>("Include Event Information with each Chromosome", false);
        init(cs, columns, tracks);
        setFactors(factors);
    }

    public CNEventClassificationModel[] getClassifications() {
        return classificationModels;
    }
    
    public List<ColumnPreference> getColumns() {
        return columns;
    }
    
    public List<TrackPreference> getTracks() {
        return tracks;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each call makes new properties, all true, dropping earlier choices; an empty array gives no
     * sample attribute flags and a null one throws NullPointerException.
     */
    public void setFactors(String[] attributes) {
        sampleAttributes = new NamedProperty[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            sampleAttributes[i] = new NamedProperty<>(attributes[i], true);
        }
    }
    
    /**
     * Stores the new classifications and rebuilds all three classifier arrays with one true flag
     * each, losing earlier choices; column and track arrays are left as they are.
     */
    public void setEventClassifications(CNEventClassificationModel[] cs) {
        classificationModels = cs;
        classifiers = new NamedProperty[classificationModels.length];
        chromClassifiers = new NamedProperty[classificationModels.length];
        chromTableClassifiers = new NamedProperty[classificationModels.length];
        for (int i = 0; i < classificationModels.length; i++) {
            classifiers[i] = new NamedProperty<>(classificationModels[i].name(), true);
            chromClassifiers[i] = new NamedProperty<>(classificationModels[i].name(), true);
            chromTableClassifiers[i] = new NamedProperty<>(classificationModels[i].name(), true);
        }
    }
    
    /**
     * Uses the parameters, not the fields; the constructor sets classificationModels just before
     * calling. Table and chromosome arrays get separate property objects with equal names and
     * starting values, so each can be switched on its own.
     */
    void init(CNEventClassificationModel[] classificationModels, List<ColumnPreference> columns, List<TrackPreference> tracks) {
        classifiers = new NamedProperty[classificationModels.length];
        chromClassifiers = new NamedProperty[classificationModels.length];
        chromTableClassifiers = new NamedProperty[classificationModels.length];
        
        for (int i = 0; i < classificationModels.length; i++) {
            classifiers[i] = new NamedProperty<>(classificationModels[i].name(), true);
            chromClassifiers[i] = new NamedProperty<>(classificationModels[i].name(), true);
            chromTableClassifiers[i] = new NamedProperty<>(classificationModels[i].name(), true);
        }
        includedTracks = new NamedProperty[tracks.size()];
        for (int i = 0; i < includedTracks.length; i++) {
            includedTracks[i]
                    = new NamedProperty<>(tracks.get(i).getDataType(),
                            tracks.get(i).isShowing());
        }
        includedColumns = new NamedProperty[columns.size()];
        includedChromColumns = new NamedProperty[columns.size()];
        for (int i = 0; i < includedColumns.length; i++) {
            String name = columns.get(i).getColumnName();
            // With columns "Event" and "Y", includedColumns starts as Event true and Y false.
            boolean value = columnDefaults.contains(name);
            includedColumns[i] = new NamedProperty<>(name, value);
            includedChromColumns[i] = new NamedProperty<>(name, value);
        }
        includedChromTracks = new NamedProperty[tracks.size()];
        for (int i = 0; i < includedChromTracks.length; i++) {
            includedChromTracks[i] = new NamedProperty<>(tracks.get(i).getDataType(), tracks.get(i).isShowing());
        }
    }

    /**
     * Store a single property in the given JSON object
     *
     */
    private void serialize(NamedProperty<Boolean> value, JSONObject obj) {
        // The display name is the JSON key, so two flags with one name written to the same object
        // would keep only the later value.
        obj.put(value.getName(), value.get());
    }

    /**
     * Flags A true and B false become [{"A":true},{"B":false}] under the given key, in array
     * order, with duplicate names kept.
     */
    private void serialize(NamedProperty<Boolean>[] values, String name, JSONObject target) {
        JSONArray arry = new JSONArray();
        for (NamedProperty<Boolean> value : values) {
            JSONObject obj = new JSONObject();
            obj.put(value.getName(), value.get());
            arry.add(obj);
        }
        target.put(name, arry);
    }

    public String serialize() {
        JSONObject obj = new JSONObject();

        // general options
        serialize(allEvents, obj);
        serialize(allClassifiedEvents, obj);
        serialize(allUnclassifiedEvents, obj);
        serialize(includeSampleAttributes, obj);
        serialize(sampleAttributes, "sampleAttributes", obj);
        serialize(includeISCNNomenclature, obj);
        serialize(includeOverviewIdeogram, obj);
        serialize(includeWholeGenomePlot, obj);
        serialize(includeEventTable, obj);

        // event table options
        serialize(eventTableColumns, obj);
        serialize(includedColumns, "includedColumns", obj);
        serialize(classifiers, "classifiers", obj);

        // chromosomes
        serialize(includeIndividualChromosomePlots, obj);
        serialize(includeSelectedTracks, obj);
        serialize(includedTracks, "includedTracks", obj);
        // The nested object is attached before it is filled; the parent holds it by reference, so
        // later puts still appear in the output.
        JSONObject chrom = new JSONObject();
        obj.put("chrom", chrom);

        // individual chromosomes
        serialize(allChromosomes, chrom);
        serialize(onlyChromosomesWithSelectedEvents, chrom);
        serialize(allChromEvents, chrom);
        serialize(allChromClassifiedEvents, chrom);
        serialize(allChromUnclassifiedEvents, chrom);
        serialize(chromClassifiers, "chromClassifiers", chrom);

        // This flag is written under "chrom" and read from "chrom" in deserialize.
        serialize(eventInformationWithEachChromosome, chrom);
        serialize(chromEventTableColumns, chrom);

        // individual chromosome plots
        serialize(includedChromTracks, "includedChromTracks", chrom);
        serialize(includeSelectedChromTracks, chrom);
        serialize(includedChromColumns, "includedChromColumns", chrom);
        serialize(chromTableClassifiers, "chromTableClassifiers", chrom);

        return obj.toJSONString();
    }

    /**
     * A missing key, or one stored as JSON null, keeps the current value; a non-Boolean value
     * throws ClassCastException.
     */
    private void deserialize(NamedProperty<Boolean> prop, JSONObject obj) {
        Object value = obj.get(prop.getName());
        if (value != null) {
            prop.set((Boolean) value);
        }
    }

    /**
     * Entries are matched by name, not position. Saved names that no longer exist are ignored, new
     * properties keep their defaults, and duplicate names are matched in order of occurrence.
     */
    private void deserialize(NamedProperty<Boolean>[] result, String name, JSONObject obj) {
        // A missing key leaves the whole array unchanged. Saved [{"A":true},{"A":false}] against
        // two properties named A sets the first true and the second false, because restored skips
        // a property already given a value; a third saved A finds no free match and is dropped.
        JSONArray arr = (JSONArray) obj.get(name);
        if (arr != null) {
            Set<NamedProperty<Boolean>> restored = new HashSet<>();
            for (Object o : arr) {
                JSONObject namedValue = (JSONObject) o;
                for (Object k : namedValue.keySet()) {
                    String n = (String) k;
                    Boolean v = (Boolean) namedValue.get(k);
                    for (NamedProperty<Boolean> booleanNamedProperty : result) {
                        if (booleanNamedProperty.getName().equals(n) && restored.add(booleanNamedProperty)) {
                            booleanNamedProperty.set(v);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse properties and apply any values that are located
     *
     */
    public void deserialize(String string) {
        // Keys are looked up by name, so their order in the text does not matter; the parsed value
        // must be a JSON object, and "chrom" is read as one too.
        JSONObject obj = (JSONObject) JSONValue.parse(string);
        deserialize(allEvents, obj);
        deserialize(allClassifiedEvents, obj);
        deserialize(allUnclassifiedEvents, obj);
        deserialize(includeSampleAttributes, obj);
        deserialize(sampleAttributes, "sampleAttributes", obj);
        deserialize(includeISCNNomenclature, obj);
        deserialize(includeOverviewIdeogram, obj);
        deserialize(includeWholeGenomePlot, obj);
        deserialize(includeEventTable, obj);

        deserialize(eventTableColumns, obj);
        deserialize(includedColumns, "includedColumns", obj);
        deserialize(classifiers, "classifiers", obj);
        // Read from the top level, where serialize writes it, not from "chrom".
        deserialize(includedTracks, "includedTracks", obj);
        
        deserialize(eventInformationWithEachChromosome, (JSONObject) obj.get("chrom"));
        
        //chromosomes
        deserialize(includeIndividualChromosomePlots, obj);
        deserialize(includeSelectedTracks, obj);
        JSONObject chrom = (JSONObject) obj.get("chrom");

        // individual chromosomes
        deserialize(allChromosomes, chrom);
        deserialize(onlyChromosomesWithSelectedEvents, chrom);
        deserialize(allChromEvents, chrom);
        deserialize(allChromClassifiedEvents, chrom);
        deserialize(allChromUnclassifiedEvents, chrom);
        deserialize(chromClassifiers, "chromClassifiers", chrom);
        deserialize(includedChromTracks, "includedChromTracks", chrom);
        deserialize(includeSelectedChromTracks, chrom);
        deserialize(includedChromColumns, "includedChromColumns", chrom);
        deserialize(chromTableClassifiers, "chromTableClassifiers", chrom);
        // Each read touches only its own key, so this order need not match the order in serialize.
        deserialize(chromEventTableColumns, chrom);
    }
};
