/*
 * Groups the four preference sections under the JSON keys given by SerializedName, for Gson to
 * read and write; Lombok generates the accessors.
 */
package bd.nexus.ui.config.preferences;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Class to represent the Nexus Preferences. It contains a list of Preferences <br>
 * roots populated by specific preferences.  
 *
 */
@Data
public class NexusPreferences {
    @SerializedName("serverConnectivity")
    private ServerConnectivityPreferences serverConnectivityPreferences;
	
    @SerializedName("accessConnectivity")
    private AccessConnectivityPreferences accessConnectivityPreferences;
    
    @SerializedName("mainWindow")
    private MainWindowPreferences mainWindowPreferences;
    
    @SerializedName("automaticLogon")
    private AutomaticLogonPreferences automaticLogonPreferences;
    
    /**
     * Fills every section with a fresh default object, so a new instance has no null section; Gson
     * uses this constructor, so sections missing from the JSON keep these defaults.
     */
    public NexusPreferences() {
    	
    	serverConnectivityPreferences = new ServerConnectivityPreferences();
    	accessConnectivityPreferences = new AccessConnectivityPreferences();
    	mainWindowPreferences = new MainWindowPreferences();
    	automaticLogonPreferences = new AutomaticLogonPreferences();
    }
}
