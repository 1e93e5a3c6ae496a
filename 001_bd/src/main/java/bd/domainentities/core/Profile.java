package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.dbentities.io.ivg.IvgDataStream$;
import scala.Enumeration;
import scala.Option;

import java.io.File;

/**
 * The genomes of a knowledge-base oncology profile: for each modality ({@link Modality}) and call
 * level ({@link CallType}) the regions, as an ivg file whose stream is named after the call level.
 * Stored in the system store at {@code profiles:<build>:<kb id>}, each genome at
 * "...:<modality>:<call type>".
 */
public class Profile extends BdJsonEntity {

    public Profile(DataStore ds, String build, String kbId) {
        // Stored at profiles:<build>:<kbId>. The kb id is also passed on as the entity's id.
        super(ds, Path.of("profiles", build, kbId), kbId);
    }

    private Path genomePath(Enumeration.Value modality, Enumeration.Value callType) {
        return path().child(modality.toString()).child(callType.toString());
    }

    /** Stores the (empty) profile, to which genomes are then added. */
    public void create() {
        // The creation time is taken from the server, not the client clock.
        doc().addProperty("created", dataStore().serverTime());
        save();
    }

    /** Stores the genome of modality and call level (an ivg file with a stream named after the call level). */
    public void store(Enumeration.Value modality, Enumeration.Value callType, File ivg) {
        dataStore().putFile(genomePath(modality, callType), ivg);
    }

    /** The genome of modality and call level, if stored. */
    public Option<IvgDataStream> streamAll(Enumeration.Value modality, Enumeration.Value callType) {
        Path p = genomePath(modality, callType);
        // The genome is checked for existence first, so a missing one gives an empty Option
        // instead of a read on an absent path. The same applies in stream.
        return dataStore().stat(p).isDefined()
                ? Option.apply(IvgDataStream$.MODULE$.readAll(dataStore(), p, callType.toString()))
                : Option.empty();
    }

    /** The genome of modality and call level from the chromosome and position on, if stored. */
    public Option<IvgDataStream> stream(Enumeration.Value modality, Enumeration.Value callType, int chromosome, int position) {
        Path p = genomePath(modality, callType);
        return dataStore().stat(p).isDefined()
                ? Option.apply(IvgDataStream$.MODULE$.readFrom(dataStore(), p, callType.toString(), chromosome, position))
                : Option.empty();
    }

    /** Replaces this profile's genomes with those of other (a revision starts from the original). */
    public void copyStoredDataFrom(Profile other) {
        dataStore().copy(other.path(), path());
        // Reloaded so this object's document matches what was copied from other.
        reload();
    }
}
