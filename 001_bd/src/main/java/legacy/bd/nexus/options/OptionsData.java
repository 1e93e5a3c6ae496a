package legacy.bd.nexus.options;

/** The options of the older drill-down views: results view tracks and database querying. */
public class OptionsData {

    /**
     * One shared instance, created when the class loads. Its option objects are created once with
     * it.
     */
    private static final OptionsData INSTANCE = new OptionsData();

    private final ResultsViewOptionData resultsViewOptions = new ResultsViewOptionData();
    private final DatabaseOptions databaseOptions = new DatabaseOptions();

    public static OptionsData getInstance() {
        return INSTANCE;
    }

    public ResultsViewOptionData getResultsViewOptions() {
        return resultsViewOptions;
    }

    public DatabaseOptions getDatabaseOptions() {
        return databaseOptions;
    }

    /** How a click in a plot queries the database. */
    public static class DatabaseOptions {

        /**
         * False by default, so a click queries the call region under it.
         */
        private boolean pointBasedQuerying;

        /** True: query the clicked position; false: query the call region under it. */
        public boolean usePointBasedQuerying() {
            return pointBasedQuerying;
        }

        public void setPointBasedQuerying(boolean pointBased) {
            this.pointBasedQuerying = pointBased;
        }
    }
}
