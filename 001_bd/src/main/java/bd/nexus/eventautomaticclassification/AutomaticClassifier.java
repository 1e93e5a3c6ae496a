/*
 * Classifies a sample's events with a user-written decision tree. compile wraps the script in a
 * Scala lambda over DtEvent and evaluates it with the Scala compiler's tool box, reached by
 * reflection. execute then builds one shared DtEvent.Context and runs that lambda on each CN, SNP,
 * SeqVar and SV event through run, which turns cancellation and script failures into
 * CompletionException and returns null for unclassified events. CN and SNP results stay region
 * lists, SeqVar results are sorted into a region list, and SV results are keyed by UUID, all four
 * returned in one DtClassifications.
 */
package bd.nexus.eventautomaticclassification;

import bd.dnacomputation.score.KbRegionsProducer;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.nexus.RegionManager;
import bd.nexus.eventautomaticclassification.api.SampleFactorMapProducer;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.eventautomaticclassification.dsl.ClassificationResult;
import bd.nexus.eventautomaticclassification.dsl.DtEvent;
import bd.nexus.eventautomaticclassification.integration.DtClassifications;
import bd.nexus.hpo.EvidenceScore;
import bd.nexus.hpo.sap.SapProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.CompletionException;

import scala.Function1;
import scala.collection.JavaConverters;

/**
 * Runs a decision tree (a Scala script, see {@link DtEvent}) over every event of a sample: CN and
 * SNP calls, SeqVar events and SVs. The script is compiled once with the Scala compiler and
 * then applied to each event.
 */
public class AutomaticClassifier {
    private final OrganismInfo organism;
    private final String scriptSource;
    /**
     * Null means no CN calls; classifyCalls then returns an empty list, and the same holds for
     * snpEvents.
     */
    private final ValuedRegionList<Integer> cnEvents;
    private final ValuedRegionList<Integer> snpEvents;
    /**
     * Null means no SeqVar events; each event's integer value becomes its callIndex rather than
     * its call value.
     */
    private final ValuedGenome<Integer> seqVarEvents;
    /**
     * Null is treated as no SVs.
     */
    private final List<SvDtEvent> svEvents;
    private final ValuedGenome<?> repeatableCnvs;
    private final RegionManager regionManager;
    private final SampleFactorMapProducer factorProducer;
    /**
     * Copied into the context as a set; DtEvent.classify rejects names outside it unless it is
     * empty.
     */
    private final String[] classificationNames;
    private final boolean preClassification;
    private final OverlappingClassificationProducer overlappingClassificationProducer;
    private final KbRegionsProducer kbRegionsProducer;
    private final EvidenceScore evidenceScore;
    private final SapProvider sapProvider;
    /**
     * Named in every error message and readable by scripts through the context; it starts as ""
     * and setRulename maps null to "" so messages never show "null".
     */
    private String ruleName = "";

    public AutomaticClassifier(OrganismInfo organism, String scriptSource, ValuedRegionList<Integer> cnEvents,
                               ValuedRegionList<Integer> snpEvents, ValuedGenome<Integer> seqVarEvents,
                               List<SvDtEvent> svEvents, ValuedGenome<?> repeatableCnvs, RegionManager regionManager,
                               SampleFactorMapProducer factorProducer, String[] classificationNames,
                               boolean preClassification, OverlappingClassificationProducer overlappingClassificationProducer,
                               KbRegionsProducer kbRegionsProducer, EvidenceScore evidenceScore, SapProvider sapProvider) {
        this.organism = organism;
        this.scriptSource = scriptSource;
        this.cnEvents = cnEvents;
        this.snpEvents = snpEvents;
        this.seqVarEvents = seqVarEvents;
        this.svEvents = svEvents;
        this.repeatableCnvs = repeatableCnvs;
        this.regionManager = regionManager;
        this.factorProducer = factorProducer;
        this.classificationNames = classificationNames;
        this.preClassification = preClassification;
        this.overlappingClassificationProducer = overlappingClassificationProducer;
        this.kbRegionsProducer = kbRegionsProducer;
        this.evidenceScore = evidenceScore;
        this.sapProvider = sapProvider;
    }

    /**
     * Call before execute, since execute copies the name into the DtEvent.Context once per run.
     */
    public void setRulename(String ruleName) {
        this.ruleName = ruleName == null ? "" : ruleName;
    }

    /**
     * Classifies every event; throws CompletionException when the script does not compile or
     * fails on an event, or when the thread is interrupted (the run was cancelled).
     */
    public DtClassifications execute() {
        // Compiling first makes a script that does not compile fail before the factor map is
        // fetched or any event is built.
        Function1<DtEvent, Object> rule = compile();
        // One context serves every event of this run, so the factor map is fetched only once per
        // execute call.
        DtEvent.Context ctx = new DtEvent.Context(organism, factorProducer.getFactorMap(), repeatableCnvs, regionManager,
                classificationNames, preClassification, overlappingClassificationProducer, kbRegionsProducer,
                evidenceScore, sapProvider, ruleName);

        // CN and SNP calls pass their call value into the event and their position in the input
        // list as callIndex.
        ValuedRegionList<ClassificationResult> cn = classifyCalls(rule, ctx, "cn", cnEvents);
        ValuedRegionList<ClassificationResult> snp = classifyCalls(rule, ctx, "snp", snpEvents);

        // SeqVar events reach the script with call value 0 and their stored value as callIndex, so
        // results on the same region stay distinguishable.
        List<ValuedRegion<ClassificationResult>> seqvar = new ArrayList<>();
        if (seqVarEvents != null) {
            for (ValuedRegion<Integer> ev : seqVarEvents.allRegions()) {
                ClassificationResult r = run(rule, new DtEvent(ctx, "seqvar", 0, Collections.singletonList(ev.getRegion()), null), ev.getValue());
                if (r != null) {
                    seqvar.add(ValuedRegions.create(ev.getRegion(), r));
                }
            }
        }
        // Orders results by chromosome, start and end, with callIndex breaking ties; for example
        // two events on the same region with indices 3 and 1 come out 1 then 3.
        seqvar.sort(Comparator.<ValuedRegion<ClassificationResult>>comparingInt(v -> v.getRegion().chromosome())
                .thenComparingDouble(v -> v.getRegion().start())
                .thenComparingDouble(v -> v.getRegion().end())
                .thenComparingInt(v -> v.getValue().callIndex()));
        DefaultValuedRegionListBuilder<ClassificationResult> seqvarList = new DefaultValuedRegionListBuilder<>(organism, seqvar.size());
        seqvarList.addAll(seqvar);

        // LinkedHashMap keeps SVs in input order; a repeated UUID overwrites the earlier result
        // but keeps its first position.
        Map<UUID, ClassificationResult> sv = new LinkedHashMap<>();
        if (svEvents != null) {
            for (SvDtEvent ev : svEvents) {
                // SVs pass their type and every affected region; call value and callIndex are both
                // 0.
                ClassificationResult r = run(rule, new DtEvent(ctx, "sv", 0, ev.getRegions(), ev.getSvType()), 0);
                if (r != null) {
                    sv.put(ev.getUid(), r);
                }
            }
        }
        @SuppressWarnings("unchecked")
        ValuedRegionList<ClassificationResult> seqvarResult = seqvarList.extract();
        // The SV map is wrapped as a Scala map view by JavaConverters rather than copied.
        return new DtClassifications(cn, snp, seqvarResult, JavaConverters.mapAsScalaMapConverter(sv).asScala());
    }

    @SuppressWarnings("unchecked")
    private ValuedRegionList<ClassificationResult> classifyCalls(Function1<DtEvent, Object> rule, DtEvent.Context ctx,
                                                                 String eventType, ValuedRegionList<Integer> calls) {
        DefaultValuedRegionListBuilder<ClassificationResult> result = new DefaultValuedRegionListBuilder<>(organism);
        if (calls != null) {
            int index = 0;
            for (ValuedRegion<Integer> call : calls) {
                List<ChromosomeRegion> regions = Collections.singletonList(call.getRegion());
                ClassificationResult r = run(rule, new DtEvent(ctx, eventType, call.getValue(), regions, null), index++);
                if (r != null) {
                    result.add(ValuedRegions.create(call.getRegion(), r));
                }
            }
        }
        return result.extract();
    }

    private ClassificationResult run(Function1<DtEvent, Object> rule, DtEvent event, int callIndex) {
        // Checked before each event, so a cancelled run stops between events rather than inside a
        // script.
        if (Thread.currentThread().isInterrupted()) {
            throw new CompletionException("Decision tree " + ruleName + " was cancelled.");
        }
        try {
            // The script works only by side effect on the event through classify; its return value
            // is ignored.
            rule.apply(event);
        } catch (CompletionException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CompletionException(e, "Decision tree " + ruleName + " failed on the " + event.eventType()
                    + " event at " + event.chromosome() + ":" + (long) event.start() + ": " + e.getMessage());
        }
        // Null when the script never called classify; the callers then skip the event.
        return event.result(callIndex);
    }

    /**
     * The script as a function of the event, its members imported, compiled with the Scala
     * compiler's tool box (scala-compiler and scala-reflect of the library's Scala version must be
     * on the class path). The tool box is reached by reflection, as in Scala:
     * {@code runtimeMirror(loader).mkToolBox().eval(toolBox.parse(source))}.
     */
    @SuppressWarnings("unchecked")
    private Function1<DtEvent, Object> compile() {
        // The import puts the event's members in scope so scripts call isLoss or classify
        // directly; the trailing () makes the body end in Unit whatever the script's last
        // expression is.
        String source = "(event: " + DtEvent.class.getName() + ") => {\n  import event._\n" + scriptSource + "\n  ()\n}";
        Object toolBox;
        try {
            Object universe = invoke(module("scala.reflect.runtime.package$"), "universe");
            // Uses this class's loader so the compiled lambda sees the same DtEvent class that
            // execute passes in.
            Object mirror = invoke(universe, "runtimeMirror", getClass().getClassLoader());
            Object factory = invoke(module("scala.tools.reflect.package$"), "ToolBox", mirror);
            // mkToolBox has two defaulted parameters; Java cannot omit them, so their defaults are
            // read from the mkToolBox$default$1 and $2 methods and passed explicitly.
            toolBox = invoke(factory, "mkToolBox", invoke(factory, "mkToolBox$default$1"), invoke(factory, "mkToolBox$default$2"));
        } catch (ReflectiveOperationException e) {
            // A missing compiler jar shows up here, for example as ClassNotFoundException from
            // module.
            throw new CompletionException(e, "Decision trees need the Scala compiler (scala-compiler and scala-reflect) on the class path.");
        }
        try {
            return (Function1<DtEvent, Object>) invoke(toolBox, "eval", invoke(toolBox, "parse", source));
        } catch (InvocationTargetException e) {
            // Parse and compile errors come wrapped by Method.invoke; unwrapping gives the
            // compiler's own message.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new CompletionException(cause, "Decision tree " + ruleName + " does not compile: " + cause.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new CompletionException(e, "Decision tree " + ruleName + " could not be compiled: " + e.getMessage());
        }
    }

    private static Object module(String className) throws ReflectiveOperationException {
        // A Scala object compiles to a class whose name ends in $ and keeps its single instance in
        // the static MODULE$ field.
        return Class.forName(className).getField("MODULE$").get(null);
    }

    /**
     * Calls the public method of that name and argument count.
     */
    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Matches by name and argument count only, without checking parameter types; getMethods
        // also lists inherited public methods.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        // Thrown as a ReflectiveOperationException so compile's catch clauses cover a missing
        // method too.
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
