/*
 * Builds an in-memory phenotype ontology from two streams and answers lookups on it. loadBlocking
 * must run first. loadOntology streams the OWL file with StAX and collects each HP class, then
 * creates the non-deprecated terms and links parents to children in a second pass.
 * loadGenesToPhenotype then resolves each annotation row through get and fills two mirrored maps,
 * gene to terms and term to genes. The query methods read only these maps, so before loading every
 * lookup finds nothing and the release is empty.
 */
package bd.nexus.hpo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;

/**
 * HPO accessor loaded from the ontology in OWL (RDF/XML, as released in hp.owl) and the
 * genes_to_phenotype.txt annotation file.
 */
public class HPOAccessorImpl implements HPOAccessor {
    static final String ROOT_ID = "HP:0000001";

    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RDFS_NS = "http://www.w3.org/2000/01/rdf-schema#";
    private static final String OWL_NS = "http://www.w3.org/2002/07/owl#";
    private static final String OBO_IN_OWL_NS = "http://www.geneontology.org/formats/oboInOwl#";
    private static final Pattern HP_IRI = Pattern.compile(".*/HP_(\\d+)$");
    private static final Pattern HP_ID = Pattern.compile("^HP:\\d+$");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * Current terms by id in file order, so getAllPhenotypes lists them as declared; deprecated
     * classes are never stored here.
     */
    private final Map<String, Phenotype> terms = new LinkedHashMap<>();
    /**
     * Each alternative id points at the current term that declares it; get consults this map only
     * after terms.
     */
    private final Map<String, Phenotype> alternativeIds = new HashMap<>();
    /**
     * Kept in step with phenotypeToGenes: each accepted annotation row adds to both, and the sets
     * store a repeated gene-term pair once.
     */
    private final Map<String, Set<Phenotype>> geneToPhenotypes = new HashMap<>();
    private final Map<Phenotype, Set<String>> phenotypeToGenes = new HashMap<>();
    /**
     * Stays empty until loadOntology has run.
     */
    private String ontologyRelease = "";

    public HPOAccessorImpl() {
    }

    /**
     * Reads both files completely and closes the streams. The ontology is read first, so the
     * annotations can be resolved against it; annotations to unknown terms are dropped.
     */
    public void loadBlocking(InputStream genesToPhenotype, InputStream owl) throws IOException {
        try {
            loadOntology(owl);
        } finally {
            owl.close();
        }
        try {
            loadGenesToPhenotype(genesToPhenotype);
        } finally {
            genesToPhenotype.close();
        }
    }

    /**
     * Raw data of one HP class while the file is streamed. Parents are kept as ids because a
     * parent may be declared later in the file than its child.
     */
    private static class OwlClass {
        String id;
        String label;
        boolean deprecated;
        final List<String> parents = new ArrayList<>();
        final List<String> alternativeIds = new ArrayList<>();
    }

    /**
     * Maps an IRI ending in /HP_ followed by digits to the HP:digits form. Any other IRI, such as
     * a term of an imported ontology, gives null and is ignored.
     */
    private static String hpIdFromIri(String iri) {
        if (iri == null) {
            return null;
        }
        Matcher m = HP_IRI.matcher(iri);
        return m.matches() ? "HP:" + m.group(1) : null;
    }

    void loadOntology(InputStream owl) throws IOException {
        List<OwlClass> classes = new ArrayList<>();
        String versionInfo = null;
        String versionIri = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTDs are not processed, so the parser reads only the document itself.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // Namespace awareness lets the checks below compare namespace URIs, whatever prefixes
            // the file uses.
            factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
            XMLStreamReader r = factory.createXMLStreamReader(owl, "UTF-8");
            // depth 1 is rdf:RDF, depth 2 the top-level resources, depth 3 their properties
            int depth = 0;
            // Non-null only inside a top-level owl:Class with an HP IRI, so the property elements
            // of other classes are ignored.
            OwlClass current = null;
            boolean inOntology = false;
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    String ns = r.getNamespaceURI();
                    String name = r.getLocalName();
                    if (depth == 2) {
                        if (OWL_NS.equals(ns) && "Class".equals(name)) {
                            String id = hpIdFromIri(r.getAttributeValue(RDF_NS, "about"));
                            if (id != null) {
                                current = new OwlClass();
                                current.id = id;
                            }
                        } else if (OWL_NS.equals(ns) && "Ontology".equals(name)) {
                            inOntology = true;
                        }
                    } else if (depth == 3 && current != null) {
                        if (RDFS_NS.equals(ns) && "label".equals(name)) {
                            // getElementText reads up to and including this element's end tag, so
                            // that END_ELEMENT never reaches the loop. Depth is lowered here
                            // instead, and every other getElementText branch does the same.
                            current.label = r.getElementText().trim();
                            depth--;
                        } else if (RDFS_NS.equals(ns) && "subClassOf".equals(name)) {
                            // Only a plain subClassOf with an rdf:resource names a parent. One
                            // whose content is a nested class expression has no such attribute and
                            // yields no parent, and its nested elements sit at depth 4, where they
                            // are skipped.
                            String parent = hpIdFromIri(r.getAttributeValue(RDF_NS, "resource"));
                            if (parent != null) {
                                current.parents.add(parent);
                            }
                        } else if (OWL_NS.equals(ns) && "deprecated".equals(name)) {
                            current.deprecated = "true".equalsIgnoreCase(r.getElementText().trim());
                            depth--;
                        } else if (OBO_IN_OWL_NS.equals(ns) && "hasAlternativeId".equals(name)) {
                            current.alternativeIds.add(r.getElementText().trim());
                            depth--;
                        }
                    } else if (depth == 3 && inOntology) {
                        if (OWL_NS.equals(ns) && "versionInfo".equals(name)) {
                            versionInfo = r.getElementText().trim();
                            depth--;
                        } else if (OWL_NS.equals(ns) && "versionIRI".equals(name)) {
                            // Read from the attribute rather than the text, so its end tag still
                            // arrives as an event and lowers depth.
                            versionIri = r.getAttributeValue(RDF_NS, "resource");
                        }
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    // Closing a top-level resource finishes the current class, if there is one,
                    // and ends the ontology header.
                    if (depth == 2) {
                        if (current != null) {
                            classes.add(current);
                            current = null;
                        }
                        inOntology = false;
                    }
                    depth--;
                }
            }
            r.close();
        } catch (XMLStreamException e) {
            throw new IOException("Unable to read the HPO ontology: " + e.getMessage(), e);
        }

        // Two passes: every surviving term exists before any parent is looked up, so links to
        // terms declared later still resolve. A class without a label is shown by its id.
        for (OwlClass c : classes) {
            if (!c.deprecated) {
                terms.put(c.id, new Phenotype(c.id, c.label != null ? c.label : c.id));
            }
        }
        for (OwlClass c : classes) {
            Phenotype term = terms.get(c.id);
            // Deprecated class: its parents and alternative ids are dropped along with it.
            if (term == null) {
                continue;
            }
            for (String parentId : c.parents) {
                Phenotype parent = terms.get(parentId);
                // Parents that are deprecated or not HP terms are left out, which can leave a term
                // without supertypes.
                if (parent != null) {
                    term.addSupertype(parent);
                }
            }
            for (String alt : c.alternativeIds) {
                alternativeIds.put(alt, term);
            }
        }
        ontologyRelease = releaseDate(versionInfo, versionIri);
    }

    /**
     * The version IRI is tried first, then versionInfo, and the first dash-separated four-digit,
     * two-digit, two-digit substring wins. Without one, versionInfo is returned as is, or an empty
     * string when it is absent too.
     */
    private static String releaseDate(String versionInfo, String versionIri) {
        for (String s : new String[]{versionIri, versionInfo}) {
            if (s != null) {
                Matcher m = DATE.matcher(s);
                if (m.find()) {
                    return m.group();
                }
            }
        }
        return versionInfo != null ? versionInfo : "";
    }

    /**
     * Accepts the current layout (header "ncbi_gene_id gene_symbol hpo_id hpo_name frequency
     * disease_id") and the older "#Format: entrez-gene-id entrez-gene-symbol ..." layouts: the gene
     * symbol is the second column and the term id is the first later column holding an HP id.
     */
    void loadGenesToPhenotype(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Skips blank lines, comment lines and the current header line.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("ncbi_gene_id")) {
                continue;
            }
            String[] cols = line.split("\t");
            // Rows with fewer than three columns cannot hold both a symbol and a term.
            if (cols.length < 3) {
                continue;
            }
            String gene = cols[1].trim();
            // For example, a row with columns gene id, symbol, term id and term name takes the
            // symbol from index 1 and stops at index 2. An HP id unknown to the ontology drops the
            // row without searching later columns.
            for (int i = 2; i < cols.length; i++) {
                String col = cols[i].trim();
                if (HP_ID.matcher(col).matches()) {
                    // get also resolves alternative ids, so annotations to old ids are stored
                    // under the current term.
                    Phenotype p = get(col);
                    if (p != null) {
                        geneToPhenotypes.computeIfAbsent(gene, g -> new LinkedHashSet<>()).add(p);
                        phenotypeToGenes.computeIfAbsent(p, x -> new LinkedHashSet<>()).add(gene);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public Phenotype get(String id) {
        if (id == null) {
            return null;
        }
        // Ids are trimmed, and a current id wins over the same string listed as an alternative.
        String key = id.trim();
        Phenotype p = terms.get(key);
        return p != null ? p : alternativeIds.get(key);
    }

    @Override
    public Phenotype getRoot() {
        // Null when the root is missing or deprecated in the loaded file.
        return terms.get(ROOT_ID);
    }

    @Override
    public Collection<Phenotype> getAllPhenotypes() {
        return Collections.unmodifiableCollection(terms.values());
    }

    @Override
    public Collection<Phenotype> forGene(String gene) {
        Set<Phenotype> result = geneToPhenotypes.get(gene);
        // Returns a read-only view of the internal set; an unknown gene gives an empty set rather
        // than null.
        return result != null ? Collections.unmodifiableSet(result) : Collections.emptySet();
    }

    @Override
    public Collection<String> genesFor(Phenotype phenotype) {
        Set<String> result = phenotypeToGenes.get(phenotype);
        return result != null ? Collections.unmodifiableSet(result) : Collections.emptySet();
    }

    @Override
    public Set<String> getAnnotatedGenes() {
        return Collections.unmodifiableSet(geneToPhenotypes.keySet());
    }

    @Override
    public String getOntologyRelease() {
        return ontologyRelease;
    }

    @Override
    public Collection<Phenotype> getPhenotypes(ChromosomeRegion region, ValuedGenome<String> genes) {
        Set<Phenotype> result = new LinkedHashSet<>();
        // Terms are collected in gene order, each stored once even when several genes share it.
        for (String gene : genes.getOverlapping(region).extractValuesAsList()) {
            result.addAll(forGene(gene));
        }
        return result;
    }

    @Override
    public boolean isRelatedToPhenotype(ChromosomeRegion region, Set<Phenotype> phenotypes, ValuedGenome<String> genes) {
        // Holds the sample's terms plus all their descendants, so a gene annotated with a more
        // specific term still counts. If a sample term has a child B, a gene annotated only with B
        // matches, while a gene annotated only with the sample term's parent does not.
        Set<Phenotype> related = new HashSet<>();
        for (Phenotype p : phenotypes) {
            if (p != null) {
                related.add(p);
                related.addAll(HPO.descendants(p));
            }
        }
        // With no usable phenotype (an empty set or only nulls), the answer is false without
        // looking at any gene.
        if (related.isEmpty()) {
            return false;
        }
        for (String gene : genes.getOverlapping(region).extractValuesAsList()) {
            for (Phenotype p : forGene(gene)) {
                if (related.contains(p)) {
                    return true;
                }
            }
        }
        return false;
    }
}
