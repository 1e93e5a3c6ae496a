package bd.dbentities.core;

/**
 * The system part of the server's data: the shared configuration store.
 */
public class SystemStore {
    /**
     * Only holds the store; it opens or changes nothing itself.
     */
    private final DataStore systemData;

    public SystemStore(DataStore systemData) {
        this.systemData = systemData;
    }

    /**
     * Returns the same store given to the constructor.
     */
    public DataStore systemData() {
        return systemData;
    }
}
