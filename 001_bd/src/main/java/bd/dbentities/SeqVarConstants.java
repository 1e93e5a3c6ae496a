/*
 * Static forwarders to SeqVarConstants$.MODULE$. Each call reads the module's tables at call time,
 * so results follow the latest setter call made on the module. No setters are offered here, so the
 * tables can only be replaced through the module object itself.
 */
package bd.dbentities;

import scala.Option;
import scala.collection.Seq;

/**
 * Static access to {@link SeqVarConstants$}.
 */
public final class SeqVarConstants {
    /**
     * Private, since the class only holds static forwarders.
     */
    private SeqVarConstants() {
    }

    public static String SNV() {
        return SeqVarConstants$.MODULE$.SNV();
    }

    public static String CONSEQUENCE_NONE_SPECIFIED() {
        return SeqVarConstants$.MODULE$.CONSEQUENCE_NONE_SPECIFIED();
    }

    public static Seq<SeqVarEvent> getSeqVarEvents() {
        return SeqVarConstants$.MODULE$.getSeqVarEvents();
    }

    public static Seq<SeqVarConsequence> getSeqVarConsequences() {
        return SeqVarConstants$.MODULE$.getSeqVarConsequences();
    }

    public static Seq<String> getSeqVarConsequenceNames() {
        return SeqVarConstants$.MODULE$.getSeqVarConsequenceNames();
    }

    public static Option<SeqVarEvent> getSeqVarEvent(String name) {
        return SeqVarConstants$.MODULE$.getSeqVarEvent(name);
    }

    public static Option<SeqVarEvent> getSeqVarEvent(int value) {
        return SeqVarConstants$.MODULE$.getSeqVarEvent(value);
    }

    /**
     * Throws NoSuchElementException for an unknown name, like the module method it forwards to.
     */
    public static SeqVarEvent getSeqVarEventOrThrow(String name) {
        return SeqVarConstants$.MODULE$.getSeqVarEventOrThrow(name);
    }

    public static SeqVarEvent getSeqVarEventOrThrow(int value) {
        return SeqVarConstants$.MODULE$.getSeqVarEventOrThrow(value);
    }

    public static Option<SeqVarConsequence> getSeqVarConsequence(String name) {
        return SeqVarConstants$.MODULE$.getSeqVarConsequence(name);
    }

    public static Option<SeqVarConsequence> getSeqVarPrediction(String name) {
        return SeqVarConstants$.MODULE$.getSeqVarPrediction(name);
    }
}
