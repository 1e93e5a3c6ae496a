/*
 * Loads a sample's structural-variant events by opening the sample's SV events stream, decoding it
 * with SvEventsCodec.readOgm and collecting the decoded iterable into a list. It logs the count
 * before returning the list. isDataMissing reports whether there is anything to load, and call
 * dereferences dnaData without its own null test.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.domainentities.core.DNASampleData;
import bd.nexus.io.bionano.SvEventsCodec;
import bd.nexus.io.sv.SvEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

public class LoadSampleSvEventsCallable
        extends AbstractLoadSampleEventsCallable<List<SvEvent>>
{
    public LoadSampleSvEventsCallable(final String sampleName,
                                      final DNASampleData dnaData,
                                      final OrganismInfo organism)
    {
        super(sampleName, "Sv events", dnaData, organism);
    }

    @Override
    public boolean isDataMissing()
    {
        // The null test runs first, so the second clause is only reached with non-null DNA data;
        // unprocessed SV data also counts as missing.
        return dnaData == null || !dnaData.svData().isSvProcessed();
    }

    @Override
    public List<SvEvent> call()
    {
        // try-with-resources closes the events stream after decoding, also when decoding throws.
        try(final InputStream eventJsonStream = dnaData.svData().eventsStream())
        {
            // A sequential (non-parallel) stream over the iterable keeps the events in the order
            // the codec yields them.
            final List<SvEvent> events = StreamSupport
                    .stream(SvEventsCodec.readOgm(eventJsonStream).spliterator(), false)
                    .collect(Collectors.toList());
            logLoad(events.size());
            return events;
        }
        catch(IOException exception)
        {
            // This override of call declares no checked exceptions, so the IOException is wrapped
            // in the unchecked CompletionException.
            throw new CompletionException(exception, "Could not load sv event data.");
        }
    }
}
