package bd.nexus.methcn;

import java.util.List;

/**
 * Metadata at the head of a methylation CN reference file: the tool version that built it, the
 * genome it is for and statistics over the samples it was built from.
 */
public class RefHeader {
    public static class Config {
        private String genomeSpecies;
        private String genomeBuild;

        public String getGenomeSpecies() {
            return genomeSpecies;
        }

        public String getGenomeBuild() {
            return genomeBuild;
        }
    }

    public static class Stats {
        /**
         * Boxed, so a value never assigned reads as null rather than 0 or 0.0.
         */
        private Integer probeLocusCount;
        private Double avgStdDev;
        private List<RefSampleStats> samples;

        public Integer getProbeLocusCount() {
            return probeLocusCount;
        }

        public Double getAvgStdDev() {
            return avgStdDev;
        }

        /**
         * The list as held; null when never assigned.
         */
        public List<RefSampleStats> getSamples() {
            return samples;
        }
    }

    private String productVersion;
    /**
     * Primitive, so unlike the statistics it reads as 0 when never assigned.
     */
    private int buildNumber;
    private Config config;
    private Stats stats;

    public String getProductVersion() {
        return productVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public Config getConfig() {
        return config;
    }

    public Stats getStats() {
        return stats;
    }
}
