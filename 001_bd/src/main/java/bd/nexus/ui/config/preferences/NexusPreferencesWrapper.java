package bd.nexus.ui.config.preferences;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper holding the Nexus Preferences under a single root element.  
 *
 */
public class NexusPreferencesWrapper {
    /**
     * Puts all preferences under one "NexusPreferences" key in the JSON.
     */
    @SerializedName("NexusPreferences")
    private NexusPreferences wrappedPref;
        
    public NexusPreferencesWrapper(NexusPreferences pref) {
    	this.wrappedPref = pref;
    }
    
    public NexusPreferences getWrappedPref() {
    	return this.wrappedPref;
    }
    
    /**
     * No-arg constructor for deserialization; wrappedPref stays null until it is filled.
     */
    public NexusPreferencesWrapper() {    	
    }
}
