package bd.nexus.admin.panels;

import bd.common.util.Fun;
import bd.nexus.hpo.Phenotype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import legacy.bd.util.Pair;

/**
 * The phenotypes that relate a gene to the sample's phenotypes (SAP): by level, the distance in
 * the ontology between a phenotype of the gene and the sample's (0 = the same phenotype), a
 * description line per gene phenotype; or, without sample phenotypes, simply the gene's
 * phenotypes ("flat").
 */
public class SAPPhenotypes {
    /**
     * A TreeMap, so levels iterate in ascending order and tooltips list them by level.
     */
    private final Map<Integer, List<String>> levelPhenotypes = new TreeMap<>();
    /**
     * Null until addPhenotypes is called, so getFlatPhenotypes returns null rather than an empty
     * list.
     */
    private List<Phenotype> flatPhenotypes;

    public void addLevel(int level, List<String> phenotypes) {
        // Adding to an existing level appends to its lines; it never replaces them.
        levelPhenotypes.computeIfAbsent(level, l -> new ArrayList<>()).addAll(phenotypes);
    }

    /** The description lines by level, levels ascending. */
    public Map<Integer, List<String>> getLevelPhenotypes() {
        return levelPhenotypes;
    }

    public void addPhenotypes(Collection<Phenotype> phenotypes) {
        if (flatPhenotypes == null) {
            flatPhenotypes = new ArrayList<>();
        }
        flatPhenotypes.addAll(phenotypes);
    }

    /** The gene's phenotypes, null when none were added. */
    public Collection<Phenotype> getFlatPhenotypes() {
        return flatPhenotypes;
    }

    /**
     * The non-empty levels, each formatted by levelFormat (level, lines), joined by separator.
     */
    public String buildTooltips(String separator, Fun<Pair<Integer, List<String>>, String> levelFormat) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> e : levelPhenotypes.entrySet()) {
            // Levels with no lines are skipped, so no empty "Level n:" part appears.
            if (!e.getValue().isEmpty()) {
                parts.add(levelFormat.eval(Pair.create(e.getKey(), e.getValue())));
            }
        }
        return String.join(separator, parts);
    }

    @Override
    public String toString() {
        // Levels take precedence. A level added with an empty list still makes the map non-empty,
        // so the flat phenotypes are then not shown and the result is empty.
        if (!levelPhenotypes.isEmpty()) {
            return buildTooltips("; ", p -> "Level " + (p.first + 1) + ": " + String.join(", ", p.second));
        }
        List<String> labels = new ArrayList<>();
        if (flatPhenotypes != null) {
            for (Phenotype p : flatPhenotypes) {
                labels.add(p.getLabel());
            }
        }
        return String.join(", ", labels);
    }
}
