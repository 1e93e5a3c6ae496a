/*
 * Builds DNA attribute query terms: each entry of a Scala map becomes one string, made of the DNA
 * attribute prefix from QueryClient$, the key and the quoted value. The terms come back as an
 * immutable Scala list, in the map's iteration order.
 */
package bd.domainentities.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bd.dbentities.query.QueryClient$;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Companion of {@link DomainQueryClient}: building query terms.
 */
public final class DomainQueryClient$ {
    public static final DomainQueryClient$ MODULE$ = new DomainQueryClient$();

    private DomainQueryClient$() {
    }

    /** One term {@code dna:<key>="<value>"} per entry. */
    public Seq<String> dnaAttributeQuerySeq(scala.collection.Map<?, ?> dnaAttributes) {
        List<String> terms = new ArrayList<>();
        for (Map.Entry<?, ?> e : JavaConversions.mapAsJavaMap(dnaAttributes).entrySet()) {
            // Key and value are joined with string concatenation, so a null key or value appears
            // as the text null.
            terms.add(QueryClient$.MODULE$.DNA_ATTRIBUTE() + e.getKey() + "=\"" + e.getValue() + "\"");
        }
        return JavaConversions.asScalaBuffer(terms).toList();
    }
}
