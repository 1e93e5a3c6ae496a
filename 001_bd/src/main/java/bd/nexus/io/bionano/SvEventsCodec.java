/*
 * Turns a JSON array of OGM SV events into SvEvent objects. The whole array is parsed into memory
 * first, then each element goes through readEvent, which builds each fusion from two readBreakEnd
 * calls and the vendor fields from the "bionano" object. Only failures while parsing the document
 * itself become IOExceptions. A missing required key, a wrong value type or an unknown enum name
 * inside an event propagates as an unchecked exception. Keys listed as optional may be absent or
 * JSON null; isPresent treats both the same way.
 */
package bd.nexus.io.bionano;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvGenotypeInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import htsjdk.variant.variantcontext.GenotypeType;
import htsjdk.variant.variantcontext.StructuralVariantType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the SV events of an OGM (Bionano) sample as stored with the sample's SV data: a JSON array
 * of events,
 * <pre>
 * {"uid": "...", "svType": "DEL", "svLen": -5000, "quality": 20.5, "vaf": 0.5, "filters": "PASS",
 *  "genotypeType": "HET", "genotype": {"ref": 1, "alt": 1, "missing": 0},
 *  "fusions": [{"breakEnd1": {"chr": "chr1", "pos": 1000, "ciLow": -50, "ciHigh": 50, "direction": "LEFT"},
 *               "breakEnd2": {...}}],
 *  "bionano": {"smapId": "17", "type": "DELETION", "molCount": 12, "pcntBng": 0.0}}
 * </pre>
 * quality, genotype, direction, molCount and pcntBng are optional.
 */
public final class SvEventsCodec {
    private SvEventsCodec() {
    }

    public static Iterable<SvEvent> readOgm(InputStream in) throws IOException {
        // The reader is not closed here, so the caller keeps ownership of the stream.
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        JsonArray array;
        try {
            array = JsonParser.parseReader(reader).getAsJsonArray();
        } catch (RuntimeException e) {
            // This also covers a top-level value that is not an array, which getAsJsonArray
            // rejects.
            throw new IOException("Invalid SV events data: " + e.getMessage(), e);
        }
        List<SvEvent> events = new ArrayList<>(array.size());
        for (JsonElement el : array) {
            events.add(readEvent(el.getAsJsonObject()));
        }
        return events;
    }

    private static SvEvent readEvent(JsonObject o) {
        List<SvFusion> fusions = new ArrayList<>();
        for (JsonElement f : o.getAsJsonArray("fusions")) {
            JsonObject fo = f.getAsJsonObject();
            fusions.add(new SvFusion(readBreakEnd(fo, "breakEnd1"), readBreakEnd(fo, "breakEnd2")));
        }
        SvGenotypeInfo genotype = null;
        if (isPresent(o, "genotype")) {
            JsonObject g = o.getAsJsonObject("genotype");
            genotype = new SvGenotypeInfo(g.get("ref").getAsInt(), g.get("alt").getAsInt(), g.get("missing").getAsInt());
        }
        // Required: the BnSvInfo is built unconditionally from it.
        JsonObject bn = o.getAsJsonObject("bionano");
        BnSvInfo bnInfo = new BnSvInfo(
                bn.get("smapId").getAsString(),
                BngType.valueOf(bn.get("type").getAsString()),
                isPresent(bn, "molCount") ? bn.get("molCount").getAsInt() : null,
                isPresent(bn, "pcntBng") ? bn.get("pcntBng").getAsDouble() : null);
        return new SvEvent(
                UUID.fromString(o.get("uid").getAsString()),
                StructuralVariantType.valueOf(o.get("svType").getAsString()),
                o.get("svLen").getAsInt(),
                isPresent(o, "quality") ? o.get("quality").getAsDouble() : null,
                o.get("vaf").getAsDouble(),
                isPresent(o, "filters") ? o.get("filters").getAsString() : "",
                isPresent(o, "genotypeType") ? GenotypeType.valueOf(o.get("genotypeType").getAsString()) : GenotypeType.UNAVAILABLE,
                genotype,
                fusions,
                bnInfo);
    }

    private static SvBreakEnd readBreakEnd(JsonObject fusion, String key) {
        // A missing or null break end leaves that side of the fusion null.
        if (!isPresent(fusion, key)) {
            return null;
        }
        JsonObject b = fusion.getAsJsonObject(key);
        return new SvBreakEnd(
                b.get("chr").getAsString(),
                b.get("pos").getAsInt(),
                isPresent(b, "ciLow") ? b.get("ciLow").getAsInt() : 0,
                isPresent(b, "ciHigh") ? b.get("ciHigh").getAsInt() : 0,
                isPresent(b, "direction") ? SvBreakEnd.Direction.valueOf(b.get("direction").getAsString()) : null);
    }

    private static boolean isPresent(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }
}
