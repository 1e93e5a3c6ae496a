package bd.domainentities.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import legacy.bd.util.CompletionException;
import scala.Option;
import scala.Tuple2;
import scala.Tuple3;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * A project: the samples kept in one store (under "samples:&lt;name&gt;"), with an owner on whose
 * behalf its samples are processed. The server has one, the system project. Sample-list queries
 * scan the project's samples; staging, transactions and the sign-off lock act through the
 * samples' own edit state.
 */
public class Project {
    public static final String SYSTEM_PROJECT = "system";
    public static final String SYSTEM_OWNER = "admin";

    private static final Path SAMPLES = Path.toPath("samples");

    private final DataStore data;
    private final String name;
    private final String owner;

    public Project(DataStore data, String name, String owner) {
        this.data = data;
        this.name = name;
        this.owner = owner;
    }

    /** The project holding all samples of the server, in the store ds (the "proj" store when ds is the system store). */
    public static Project systemProject(DataStore ds) {
        // A store in the "sys" namespace is switched to "proj". Any other store is used as it is,
        // as with the "proj" store NexusUser passes in.
        return new Project("sys".equals(ds.namespace()) ? ds.inNamespace("proj") : ds, SYSTEM_PROJECT, SYSTEM_OWNER);
    }

    public DataStore data() {
        return data;
    }

    public String name() {
        return name;
    }

    /** The user processing requests of this project are made for. */
    public Option<String> owner() {
        // A null owner gives an empty Option.
        return Option.apply(owner);
    }

    // ------------------------------------------------------------------ samples

    /** The sample of that name, whether it exists yet or not. */
    public Sample sample(String sampleName) {
        // Does not check existence. Use existingSample or Sample.exists() to find out.
        return Sample.loadSample(data, sampleName);
    }

    public Option<Sample> existingSample(String sampleName) {
        Sample s = sample(sampleName);
        return s.exists() ? Option.apply(s) : Option.empty();
    }

    /** Names of all samples in the project, sorted. */
    public List<String> sampleNames() {
        return data.list(SAMPLES);
    }

    /**
     * Every query below goes through this method: it loads each listed sample and skips names with
     * no existing sample. The cost grows with the project's size.
     */
    private List<Sample> allSamples() {
        List<Sample> out = new ArrayList<>();
        for (String n : sampleNames()) {
            Sample s = sample(n);
            if (s.exists()) {
                out.add(s);
            }
        }
        return out;
    }

    private static Seq<String> toSeq(List<String> names) {
        return JavaConversions.asScalaBuffer(names).toList();
    }

    /** Samples whose DNA data has been processed. */
    public List<Sample> dnaProcessedSamples() {
        List<Sample> out = new ArrayList<>();
        for (Sample s : allSamples()) {
            if (s.dnaData().isProcessed()) {
                out.add(s);
            }
        }
        return out;
    }

    /** Names of the samples of the sample type. */
    public Seq<String> samplesWithSampleType(String sampleType) {
        List<String> out = new ArrayList<>();
        for (Sample s : allSamples()) {
            // A sample with no sample type never matches. A null sampleType argument throws.
            if (sampleType.equals(s.sampleType())) {
                out.add(s.name());
            }
        }
        return toSeq(out);
    }

    /** Names of the samples of any of the sample types. */
    public Seq<String> samplesWithSampleType(Seq<String> sampleTypes) {
        List<String> types = JavaConversions.seqAsJavaList(sampleTypes);
        List<String> out = new ArrayList<>();
        for (Sample s : allSamples()) {
            if (types.contains(s.sampleType())) {
                out.add(s.name());
            }
        }
        return toSeq(out);
    }

    /** Names of the samples with HRD results. */
    public Seq<String> samplesWithHrd() {
        List<String> out = new ArrayList<>();
        for (Sample s : allSamples()) {
            HRDData h = s.dnaData().hrdData();
            // NaN means there is no result. Either a genomic LOH percentage or an LOH score is
            // enough to count.
            if (!Double.isNaN(h.percentGLOH()) || !Double.isNaN(h.lohData().score())) {
                out.add(s.name());
            }
        }
        return toSeq(out);
    }

    /**
     * Names of the samples using the reference named ref of the reference kind refEntityType (the
     * DNA data attribute naming a sample's reference of that kind).
     */
    public Seq<String> samplesWithRef(String ref, String refEntityType) {
        List<String> out = new ArrayList<>();
        for (Sample s : allSamples()) {
            // The "" default means a sample without that attribute never matches a non-empty ref.
            if (ref.equals(s.dnaData().getAttributeVal(refEntityType, ""))) {
                out.add(s.name());
            }
        }
        return toSeq(out);
    }

    /**
     * Names of the samples (of the sample type, if given) having all the factor values and DNA
     * data attribute values; the value "*" matches any value that is present.
     */
    public Seq<String> sampleNamesWithValues(scala.collection.Map<String, String> factors,
                                             scala.collection.Map<String, String> dnaAttributes,
                                             Option<String> sampleType) {
        Map<String, String> fs = JavaConversions.mapAsJavaMap(factors);
        Map<String, String> as = JavaConversions.mapAsJavaMap(dnaAttributes);
        List<String> out = new ArrayList<>();
        for (Sample s : allSamples()) {
            if (sampleType.isDefined() && !sampleType.get().equals(s.sampleType())) {
                continue;
            }
            // All conditions must hold. With both maps empty, every sample (of the type, if given)
            // matches.
            boolean match = true;
            for (Map.Entry<String, String> f : fs.entrySet()) {
                match &= matches(f.getValue(), s.factorValue(f.getKey()));
            }
            for (Map.Entry<String, String> a : as.entrySet()) {
                match &= matches(a.getValue(), s.dnaData().getAttributeVal(a.getKey(), null));
            }
            if (match) {
                out.add(s.name());
            }
        }
        return toSeq(out);
    }

    /**
     * A missing or empty actual value never matches, not even "*". wanted must not be null.
     */
    static boolean matches(String wanted, String actual) {
        if (actual == null || actual.isEmpty()) {
            return false;
        }
        return "*".equals(wanted) || wanted.equals(actual);
    }

    // ------------------------------------------------------------------ edit state

    public boolean isSampleLocked(Sample s) {
        s.loadAttributes();
        return s.isLocked();
    }

    /** Lifts the sign-off lock, as user (an administrator may act for the user who locked it). */
    public void unlockSample(Sample s, String user) {
        s.unlock(user);
    }

    /** Starts editing the sample as user at host; refused while somebody else edits it. */
    public void stageSample(Sample s, String user, String host) {
        s.stage(user, host);
    }

    /** Whether the sample is being edited, and by which user at which host. */
    public Tuple3<Boolean, String, String> isSampleStaged(Sample s) {
        Option<Tuple2<String, String>> by = s.isStagedBySomebody();
        return by.isDefined()
                ? new Tuple3<>(Boolean.TRUE, by.get()._1(), by.get()._2())
                : new Tuple3<>(Boolean.FALSE, "", "");
    }

    /** Ends editing the sample, keeping the edits (a new version of the sample). */
    public void unStageSample(Sample s) {
        s.unStage(false);
    }

    /**
     * Prepares s for ending the stage user left on it: reloads the sample so a following
     * {@code s.unStage(...)} acts on that stage. Does nothing if user is not the one editing it.
     */
    public void setStagedSampleIfExistsForSample(Sample s, String user) {
        Option<Tuple2<String, String>> by = s.isStagedBySomebody();
        // The sample is only reloaded when the stage belongs to the given user.
        if (by.isDefined() && by.get()._1().equals(user)) {
            s.refresh();
        }
    }

    /**
     * Runs body as a write transaction on the sample for user at host. A sample being edited or
     * written by somebody else, or changed meanwhile, gives a Failure holding a
     * CompletionException caused by the {@link WriteDeniedException} or
     * {@link StaleVersionException}; other errors give a Failure with the error itself.
     */
    public <T> Try<T> transactSample(Sample s, Supplier<T> body, String user, String host) {
        try {
            // body::get adapts the Supplier to the Callable that transact takes.
            return new Success<>(s.transact(body::get, user, host));
        } catch (WriteDeniedException | StaleVersionException refused) {
            return new Failure<>(new CompletionException(refused));
        } catch (RuntimeException exc) {
            return new Failure<>(exc);
        }
    }

    /** Runs body as a write transaction for the logged-in user; errors are thrown. */
    public <T> T transactSampleWithThrowRuntime(Sample s, Callable<T> body) {
        // Needs a logged-in session, since the user and host come from NexusUser.
        return s.transact(body, NexusUser.user().name(), NexusUser.hostName());
    }

    @Override
    public String toString() {
        return name;
    }
}
