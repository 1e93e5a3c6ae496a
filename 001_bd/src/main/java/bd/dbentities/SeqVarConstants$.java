/*
 * Holds the current tables of sequence-variant event types, consequences and predictions, seeded
 * from the EventConstants$ defaults. Each setter swaps one whole table, and each lookup scans the
 * current table linearly. Name lookups ignore case and return the first match as an Option. The
 * OrThrow variants turn an empty result into a NoSuchElementException.
 */
package bd.dbentities;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The sequence-variant event types, consequences and predictions in use. They start as the built-in
 * tables of {@link EventConstants$} and are replaced at login with those the server's resources
 * define.
 */
public final class SeqVarConstants$ {
    /**
     * The one instance; SeqVarConstants forwards its static calls here.
     */
    public static final SeqVarConstants$ MODULE$ = new SeqVarConstants$();

    /** Nirvana's variant type of a single-nucleotide variant. */
    private static final String SNV = "SNV";
    /** The consequence-filter entry for variants without any consequence. */
    private static final String CONSEQUENCE_NONE_SPECIFIED = "none_specified";

    /**
     * Volatile, so a table set on one thread is seen by readers on others. Setters replace the
     * reference only.
     */
    private volatile Seq<SeqVarEvent> seqVarEvents = EventConstants$.MODULE$.defaultSeqVarEvents();
    private volatile Seq<SeqVarConsequence> seqVarConsequences = EventConstants$.MODULE$.defaultSeqVarConsequences();
    private volatile Seq<SeqVarConsequence> seqVarPredictions = EventConstants$.MODULE$.defaultSeqVarPredictions();

    private SeqVarConstants$() {
    }

    public String SNV() {
        return SNV;
    }

    public String CONSEQUENCE_NONE_SPECIFIED() {
        return CONSEQUENCE_NONE_SPECIFIED;
    }

    public void setSeqVarEvents(Seq<SeqVarEvent> events) {
        seqVarEvents = events;
    }

    public void setSeqVarConsequences(Seq<SeqVarConsequence> consequences) {
        seqVarConsequences = consequences;
    }

    public void setSeqVarPredictions(Seq<SeqVarConsequence> predictions) {
        seqVarPredictions = predictions;
    }

    public Seq<SeqVarEvent> getSeqVarEvents() {
        return seqVarEvents;
    }

    public Seq<SeqVarConsequence> getSeqVarConsequences() {
        return seqVarConsequences;
    }

    /**
     * Keeps the order of the consequence table; an empty table gives an empty immutable List.
     */
    public Seq<String> getSeqVarConsequenceNames() {
        List<String> names = new ArrayList<>();
        for (SeqVarConsequence c : JavaConversions.seqAsJavaList(seqVarConsequences)) {
            names.add(c.name());
        }
        return JavaConversions.asScalaBuffer(names).toList();
    }

    /** The event type named {@code name} (a variant type as Nirvana writes it, any case). */
    public Option<SeqVarEvent> getSeqVarEvent(String name) {
        // The field is read once per scan, so a concurrent setter cannot mix two tables in one
        // lookup. A null name matches nothing and gives an empty Option.
        for (SeqVarEvent e : JavaConversions.seqAsJavaList(seqVarEvents)) {
            if (e.name().equalsIgnoreCase(name)) {
                return Option.apply(e);
            }
        }
        return Option.empty();
    }

    /** The event type whose code is {@code value}. */
    public Option<SeqVarEvent> getSeqVarEvent(int value) {
        // With duplicate codes the first event in table order wins.
        for (SeqVarEvent e : JavaConversions.seqAsJavaList(seqVarEvents)) {
            if (e.value() == value) {
                return Option.apply(e);
            }
        }
        return Option.empty();
    }

    public SeqVarEvent getSeqVarEventOrThrow(String name) {
        Option<SeqVarEvent> e = getSeqVarEvent(name);
        // An unknown name such as "XYZ" ends here with the message "Unknown sequence variant type:
        // XYZ".
        if (e.isEmpty()) {
            throw new NoSuchElementException("Unknown sequence variant type: " + name);
        }
        return e.get();
    }

    public SeqVarEvent getSeqVarEventOrThrow(int value) {
        Option<SeqVarEvent> e = getSeqVarEvent(value);
        if (e.isEmpty()) {
            throw new NoSuchElementException("Unknown sequence variant type code: " + value);
        }
        return e.get();
    }

    public Option<SeqVarConsequence> getSeqVarConsequence(String name) {
        return find(seqVarConsequences, name);
    }

    public Option<SeqVarConsequence> getSeqVarPrediction(String name) {
        return find(seqVarPredictions, name);
    }

    /**
     * Shared by the consequence and prediction lookups, so both match names the same way:
     * case-insensitive, first match in table order, empty for null or unknown names.
     */
    private static Option<SeqVarConsequence> find(Seq<SeqVarConsequence> all, String name) {
        for (SeqVarConsequence c : JavaConversions.seqAsJavaList(all)) {
            if (c.name().equalsIgnoreCase(name)) {
                return Option.apply(c);
            }
        }
        return Option.empty();
    }
}
