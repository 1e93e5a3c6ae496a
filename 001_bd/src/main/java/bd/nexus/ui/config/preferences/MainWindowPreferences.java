/*
 * Holds the main window's saved position and size as four ints, with Lombok generating accessors,
 * equals and hashCode; the Point and Dimension methods convert to and from AWT types.
 */
package bd.nexus.ui.config.preferences;

import java.awt.Dimension;
import java.awt.Point;

import lombok.Data;

/**
 * Class to represent the preferences associated to the Main Window configuration. 
 *
 */
@Data
public class MainWindowPreferences {
    
	// Default constants
	private static final int DEFAULT_LOC_X = Integer.MIN_VALUE;
	private static final int DEFAULT_LOC_Y = Integer.MIN_VALUE;
	private static final int DEFAULT_WIDTH = Integer.MAX_VALUE;
	private static final int DEFAULT_HEIGHT = Integer.MAX_VALUE;	

	// Location
	private int locationX;
	private int locationY;
	// Dimension
	private int width; 
	private int height;
	
    /**
     * Starts from sentinel values, MIN_VALUE for the position and MAX_VALUE for the size, which
     * isDefault reads as no stored window state.
     */
    public MainWindowPreferences() {   

		this.locationX = DEFAULT_LOC_X;
		this.locationY = DEFAULT_LOC_Y;
		this.width = DEFAULT_WIDTH;
		this.height = DEFAULT_HEIGHT;
    }
    
    public Point getLocation() {
		return new Point(locationX, locationY);
	}
    
    public Dimension getDimension() {
		return new Dimension(width, height);
	}

	public void setLocation(Point loc) {
		this.locationX = loc.x;
		this.locationY = loc.y;
	}
	
	public void setDimension(Dimension dim) {
		this.width = dim.width;
		this.height = dim.height;			
	}
	
	/**
	 * True only when all four fields still hold their sentinels; changing any single field makes
	 * the preferences non-default.
	 */
	public boolean isDefault() {
		return 	(this.locationX == DEFAULT_LOC_X) && 
				(this.locationY == DEFAULT_LOC_Y) && 
				(this.width == DEFAULT_WIDTH) && 
				(this.height == DEFAULT_HEIGHT);
	}
}
