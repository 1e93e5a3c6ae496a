package bd.nexus.eventautomaticclassification.api;

import java.util.Map;

/**
 * The sample attributes (factor name to value) decision tree scripts may test.
 */
@FunctionalInterface
public interface SampleFactorMapProducer {
    /**
     * Keys are factor names and values their text as scripts compare it.
     */
    Map<String, String> getFactorMap();
}
