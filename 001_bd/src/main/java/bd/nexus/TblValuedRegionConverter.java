/*
 * Supplies three shared row converters that turn valued regions into start/end/value table rows,
 * each paired with the header its table uses. Integer and text regions go through
 * SimpleValuedRegionTuple, which rounds positions and replaces a null value with "". Note regions
 * are first formatted into their stored text. The converters keep no state, so each getter returns
 * the same instance every time.
 */
package bd.nexus;

import bd.collections.primitive.IntFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;

import legacy.bd.cgh.ValuedRegion;

/**
 * The row converters of a sample's event tables: integer values (calls), text values
 * (classifications) and notes (kept as their stored text field).
 */
public final class TblValuedRegionConverter {
    /**
     * Three integer columns, used only by the integer converter. Text and note rows share the
     * sample data's string header instead.
     */
    private static final Header INT_HEADER = new Header(new String[]{"start", "end", "value"},
            new TypeFormat[]{new IntFormat(), new IntFormat(), new IntFormat()});

    private static final RowConverter<Integer> INT_CONVERTER = new RowConverter<Integer>() {
        @Override
        public Header header() {
            return INT_HEADER;
        }

        @Override
        public Tuple convert(ValuedRegion<Integer> region) {
            return SimpleValuedRegionTuple.create(region);
        }
    };

    private static final RowConverter<String> STRING_CONVERTER = new RowConverter<String>() {
        @Override
        public Header header() {
            return DNASampleData.stringHeader();
        }

        @Override
        public Tuple convert(ValuedRegion<String> region) {
            return SimpleValuedRegionTuple.create(region);
        }
    };

    private static final RowConverter<Note[]> NOTE_CONVERTER = new RowConverter<Note[]>() {
        @Override
        public Header header() {
            return DNASampleData.stringHeader();
        }

        @Override
        public Tuple convert(ValuedRegion<Note[]> region) {
            // A null value is formatted as an empty note array rather than passed on, so a region
            // without notes still yields a text cell. Positions round half up, e.g. 10.5 becomes
            // 11.
            Note[] notes = region.getValue();
            return new ArrayTuple((int) Math.round(region.start()), (int) Math.round(region.end()),
                    Note.formatNotes(notes == null ? new Note[0] : notes));
        }
    };

    private TblValuedRegionConverter() {
    }

    public static RowConverter<Integer> getIntConverter() {
        return INT_CONVERTER;
    }

    public static RowConverter<String> getStringConverter() {
        return STRING_CONVERTER;
    }

    public static RowConverter<Note[]> getNoteConverter() {
        return NOTE_CONVERTER;
    }
}
