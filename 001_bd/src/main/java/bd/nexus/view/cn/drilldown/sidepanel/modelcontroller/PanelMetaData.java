package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

/**
 * Immutable class consisting of high-level information about a {@link SinglePanelModel}, to be useable when the underlying gene panel is not needed.
 */
public class PanelMetaData {
	/**
	 * mapKey identifies the compiled panel in the panels map; baseName is compared against save
	 * keys.
	 */
	private String mapKey;
	private String baseName;
	private String displayString;
	
	/**
	 * The typeName argument is stored as the base name.
	 */
	public PanelMetaData(String mapKey, String typeName, String displayString) {
		this.mapKey = mapKey;
		this.baseName = typeName;
		this.displayString = displayString;
	}
	
	public String getMapKey() {
		return mapKey;
	}
	
	public String getBaseName() {
		return baseName;
	}
	
	public String getDisplayString() {
		return displayString;
	}
}
