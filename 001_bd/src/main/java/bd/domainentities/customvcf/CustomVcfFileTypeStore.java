package bd.domainentities.customvcf;

import bd.dbentities.core.DataStore;
import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The custom VCF data types kept in a (system) store.
 */
public class CustomVcfFileTypeStore {
    private final DataStore ds;

    public CustomVcfFileTypeStore(DataStore ds) {
        this.ds = ds;
    }

    /** All stored custom VCF data types. */
    public Seq<CustomVcfFileType> loadAll() {
        List<CustomVcfFileType> all = new ArrayList<>();
        // A name that is listed but has no document is skipped rather than failing the whole load.
        for (String name : ds.list(CustomVcfFileType.CUSTOM_VCF)) {
            Option<String> json = ds.getDocument(CustomVcfFileType.CUSTOM_VCF.child(name));
            if (json.isDefined()) {
                all.add(CustomVcfFileType.fromJson(ds, name, json.get()));
            }
        }
        return JavaConversions.asScalaBuffer(all).toList();
    }

    /** Stores exactly these types: the given ones are written, others removed. */
    public void saveAll(Seq<CustomVcfFileType> types) {
        // All given types are written before any are deleted. An empty sequence therefore removes
        // every stored type, and a stored name is kept whenever any given type carries it.
        Set<String> names = new HashSet<>();
        for (CustomVcfFileType t : JavaConversions.seqAsJavaList(types)) {
            t.persist();
            names.add(t.name());
        }
        for (String stored : ds.list(CustomVcfFileType.CUSTOM_VCF)) {
            if (!names.contains(stored)) {
                ds.delete(CustomVcfFileType.CUSTOM_VCF.child(stored));
            }
        }
    }

    /** The custom VCF data type of that name, if the name is given and such a type is stored. */
    public static Option<CustomVcfFileType> getByName(Option<String> name, DataStore ds) {
        // An empty option, a null name and an empty name all give none without reading the store.
        if (name.isEmpty() || name.get() == null || name.get().isEmpty()) {
            return Option.empty();
        }
        Option<String> json = ds.getDocument(CustomVcfFileType.CUSTOM_VCF.child(name.get()));
        return json.isDefined() ? Option.apply(CustomVcfFileType.fromJson(ds, name.get(), json.get())) : Option.empty();
    }
}
