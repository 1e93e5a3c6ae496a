/*
 * Serves the application's SVG icons, hand-built vector shapes and JavaFX path groups from static
 * maps keyed by string. All three maps are filled together on the first call to getIcon(String),
 * getShape or getFxGroup, which load SVG resources through UIResources; later calls only look keys
 * up, and unknown keys give null. Disabled icons are built on demand into a separate cache, each
 * in its own SVGUniverse so that dimming leaves the shared cached document alone. Swing icons can
 * be wrapped for JavaFX scenes through a SwingNode.
 */
package bd.uiutil;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.embed.swing.SwingNode;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.SVGPath;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import legacy.bd.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UIShapes {

	/**
	 * getShape(String) hands out these stored instances directly, while the overloads that take a
	 * transform or scale return new transformed shapes and leave these untouched.
	 */
	private static Map<String, Shape> loadedShapes = null;

	private static Map<String, Icon> loadedIcons = null;

	/**
	 * Each call returns the same Group instance, and a JavaFX node can belong to only one parent
	 * at a time.
	 */
	private static Map<String, Group> loadedFxGroups = null;

	/**
	 * Keyed by SVG file name rather than icon key, and filled lazily by getDisabledIcon without
	 * going through createSingletonIfNecessary.
	 */
	private static final Map<String, SVGIcon> loadedDisabledIcons = new HashMap<String, SVGIcon>();

	/**
	 * A null loadedIcons is the only sign that nothing is loaded, and all three maps are filled in
	 * one pass, so the first call to any getter pays for loading every icon, shape and group.
	 */
	private static void createSingletonIfNecessary() {

		if (loadedIcons == null) {
			// Anonymous HashMap subclasses whose instance initializers build every entry eagerly.
			// Entries with a scale use buildIconFromSVGFile(String, float), so
			// "aggregate_profile_small" and "aggregate_profile_large" share one SVG file at 0.6
			// and 1 times its preferred size.
			loadedIcons = new HashMap<String, Icon>() {
				{
					put("circle_plus", buildIconFromSVGFile("circle_plus"));
					put("circle_minus", buildIconFromSVGFile("circle_minus"));
					put("sample_notes", buildIconFromSVGFile("sample_notes"));
					put("expand", buildIconFromSVGFile("expand"));
					put("unexpand", buildIconFromSVGFile("unexpand"));
					put("unlock", buildIconFromSVGFile("unlock"));
					put("lock", buildIconFromSVGFile("lock"));
					put("copy", buildIconFromSVGFile("copy"));
					put("pdf", buildIconFromSVGFile("pdf"));
					put("template_report", buildIconFromSVGFile("template_report"));
					put("query", buildIconFromSVGFile("query"));
					put("drill_down", buildIconFromSVGFile("drill_down"));
					put("start_edit", buildIconFromSVGFile("start_edit"));
					put("end_edit", buildIconFromSVGFile("end_edit"));
					put("filter", buildIconFromSVGFile("filter"));
					put("info", buildIconFromSVGFile("info"));
					put("refresh", buildIconFromSVGFile("refresh"));
					put("forward", buildIconFromSVGFile("forward"));
					put("back", buildIconFromSVGFile("back"));
					put("home", buildIconFromSVGFile("home"));
					put("up", buildIconFromSVGFile("up"));
					put("export", buildIconFromSVGFile("export"));
					put("exportSelect", buildIconFromSVGFile("exportSelect"));
					put("exportDeselect", buildIconFromSVGFile("exportDeselect"));
					put("exportPartial", buildIconFromSVGFile("exportPartial"));
					put("gear", buildIconFromSVGFile("gear"));
					put("view_settings", buildIconFromSVGFile("view_settings"));
					put("view_settings_plus", buildIconFromSVGFile("view_settings_plus"));
					put("view_settings_minus", buildIconFromSVGFile("view_settings_minus"));
					put("add_to_kb", buildIconFromSVGFile("add_to_kb"));
					put("aggregate_profile_small", buildIconFromSVGFile("aggregate_profile", 0.6f));
					put("aggregate_profile_mono", buildIconFromSVGFile("aggregate_profile_mono", 1f));
					put("aggregate_profile_large", buildIconFromSVGFile("aggregate_profile", 1f));
					put("import", buildIconFromSVGFile("import"));
					put("global_similarity", buildIconFromSVGFile("global_similarity"));
					put("upd", buildIconFromSVGFile("upd"));
					put("launch-access", buildIconFromSVGFile("launch-access", 0.025f));
				}
			};
			// Shape keys are separate from icon keys: "gear" exists in both maps with unrelated
			// content.
			loadedShapes = new HashMap<String, Shape>() {
				{
					put("gear", buildGearShape());
					put("arrow_brackets", buildArrowBracketShape());
					put("forwards_info", buildDownLeftArrow());
					put("accepts_info", buildUpRightArrow());
				}
			};
			loadedFxGroups = new HashMap<String, Group>() {
				{
					// The scale is applied to each SVGPath node, not to the Group itself.
					put("mastermind", loadSvgAsFxGroup("mastermind", 0.23f));
					put("expand", loadSvgAsFxGroup("expand", 1.0f));
				}
			};
		}
	}

	/**
	 * Enabled variant, loaded through the shared SVGCache universe.
	 */
	public static SVGIcon buildIconFromSVGFile(final String fileName) {
		return buildIconFromSVGFile(fileName, false);
	}

	/**
	 * Loads fileName + ".svg" via UIResources. When disabled, a fresh SVGUniverse is used so that
	 * changing opacity on its element cannot affect icons drawn from the shared SVGCache universe,
	 * which may already hold this document.
	 */
	public static SVGIcon buildIconFromSVGFile(final String fileName, final boolean isDisabled) {
		URL iconUrl = UIResources.getResourceUrl(fileName + ".svg");
		SVGUniverse svgUniverse = isDisabled ? new SVGUniverse() : SVGCache.getSVGUniverse();
		URI uri = svgUniverse.loadSVG(iconUrl);

		SVGIcon icon = new SVGIcon();
		icon.setSvgURI(uri);
		icon.setAntiAlias(true);
		if (isDisabled) {
			// The icon must be pointed at the private universe, or it would render from its
			// default universe instead of the one holding the dimmed element.
			icon.setSvgUniverse(svgUniverse);

			SVGElement iconElement = icon.getSvgUniverse().getElement(iconUrl);
			// Setting both fill and stroke opacity to 0.40 dims the whole element.
			changeIconElementOpacity(iconElement, "0.40");
		}
		return icon;
	}

	public static SVGIcon buildIconFromSVGFile(final String fileName, final float scale) {
		return buildIconFromSVGFile(fileName, scale, false);
	}

	/**
	 * Scales the preferred size, then enables scale-to-fit so the SVG is drawn at that size.
	 * Dimension.setSize(double, double) rounds up, so a 32x32 icon at 0.6 gives 19.2 and then
	 * 20x20.
	 */
	public static SVGIcon buildIconFromSVGFile(final String fileName, final float scale, final boolean isDisabled) {
		SVGIcon icon = buildIconFromSVGFile(fileName, isDisabled);
		Dimension dim = icon.getPreferredSize();
		dim.setSize(dim.getWidth() * scale, dim.getHeight() * scale);
		icon.setPreferredSize(dim);
		icon.setScaleToFit(true);

		return icon;
	}

	/**
	 * Returns null for any key not registered in createSingletonIfNecessary.
	 */
	public static Icon getIcon(final String key) {
		createSingletonIfNecessary();
		return loadedIcons.get(key);
	}
	
	/**
	 * Writes fill-opacity and stroke-opacity on a single element, with attribute type 1 passed
	 * through to the library. hasAttribute picks setAttribute for an attribute that exists and
	 * addAttribute for a new one. Library exceptions are rethrown unchecked.
	 */
	private static void changeIconElementOpacity(SVGElement iconElement, String opacity) {
		try {
			if (iconElement.hasAttribute("fill-opacity", 1))
				iconElement.setAttribute("fill-opacity", 1, opacity);
			else
				iconElement.addAttribute("fill-opacity", 1, opacity);
			if (iconElement.hasAttribute("stroke-opacity", 1))
				iconElement.setAttribute("stroke-opacity", 1, opacity);
			else
				iconElement.addAttribute("stroke-opacity", 1, opacity);
		} catch (SVGElementException svgex) {
			throw new RuntimeException(svgex);
		}
	}
	
	/**
	 * The first request for a file parses it into its own SVGUniverse and caches the result; later
	 * requests reuse that icon. The argument is used directly as a file name and no scale is
	 * applied, so getIcon("launch-access", false) is not shrunk the way the enabled icon is.
	 */
	private static Icon getDisabledIcon(String fileName) {
		SVGIcon disabledIcon = loadedDisabledIcons.get(fileName);
		if (disabledIcon == null) {
			URL iconUrl = UIResources.getResourceUrl(fileName + ".svg");	
			
			SVGUniverse svgUniverse = new SVGUniverse();
			URI uri = svgUniverse.loadSVG(iconUrl);

			disabledIcon = new SVGIcon();
			disabledIcon.setSvgURI(uri);
			disabledIcon.setAntiAlias(true);
			disabledIcon.setSvgUniverse(svgUniverse);
			
			SVGElement iconElement = disabledIcon.getSvgUniverse().getElement(iconUrl);
			changeIconElementOpacity(iconElement, "0.4");		
			loadedDisabledIcons.put(fileName, disabledIcon);
		}
		return disabledIcon;
	}

	/**
	 * The enabled and disabled caches are keyed differently; see getDisabledIcon.
	 */
	public static Icon getIcon(final String fileName, final boolean enabled) {
		return enabled ? getIcon(fileName) :  getDisabledIcon(fileName);
	}
	
	public static Shape getShape(final String key) {
		createSingletonIfNecessary();
		return loadedShapes.get(key);
	}
	
	/**
	 * Returns null for an unknown key before the transform is used.
	 */
	public static Shape getShape(final String key, final AffineTransform transform) {
		Shape result = getShape(key);
		if(result == null)
			return null;
		return transform.createTransformedShape(result);
	}
	
	/**
	 * Example: getShape("gear", 2f) scales the 0..16 gear up to 0..32.
	 */
	public static Shape getShape(final String key, final float scalex, final float scaley) {
		AffineTransform transform = AffineTransform.getScaleInstance(scalex, scaley);
		return getShape(key, transform);
	}
	
	public static Shape getShape(final String key, final float scale) {
		return getShape(key, scale, scale);
	}
	
	
	/**
	 * Wraps the icon in a fixed-size Swing component inside a SwingNode. The content is set later
	 * on the Swing event thread through invokeLater, so the returned node starts out empty. Mouse
	 * transparency lets clicks reach the nodes behind it.
	 */
	public static Node iconToFxNode(Icon icon){
	    final SwingNode node = new SwingNode();
	    node.setMouseTransparent(true);
	    SwingUtilities.invokeLater(() -> node.setContent(new IconAdapter(icon)));
	    return node;
	}
	
	public static Group getFxGroup(final String key) {
		createSingletonIfNecessary();
		return loadedFxGroups.get(key);
	}
	
	/**
	 * Reads the d attribute of every path element in document order, so each path element must
	 * carry one, and pairs it with the nearest fill on the element or its ancestors. Only path
	 * data and fill are carried over; other elements and attributes are not.
	 */
	private static List<SVGPath> loadSvgAsFxPaths(final String filename){
        final XmlParser parser = new XmlParser(true);
		final Document doc = parser.parseDom(UIResources.getResourceStream(filename + ".svg"), null);
		final NodeList pathNodeList = doc.getElementsByTagName("path");
		final List<SVGPath> fxPaths = new ArrayList<SVGPath>(pathNodeList.getLength());
		for (int i = 0; i < pathNodeList.getLength(); i++) {
			final org.w3c.dom.Node pathNode = pathNodeList.item(i);
			final String pathStr = pathNode.getAttributes().getNamedItem("d").getNodeValue();
			fxPaths.add(makeSvgPath(pathStr, getSvgInheritedFill(pathNode)));
		}
		return fxPaths;
	}
	
	private static Group loadSvgAsFxGroup(final String filename, final double scale) {
		final List<SVGPath> paths = loadSvgAsFxPaths(filename); 
		paths.forEach(p -> {p.setScaleX(scale); p.setScaleY(scale);});
		// The identity map lets the stream be typed as Node, so the collected list matches Group's
		// Collection<Node> constructor, which a List<SVGPath> would not.
		return new Group(paths.stream().map(path -> path).collect(Collectors.toList()));
	}
	
	/**
	 * Walks up one parent at a time until an element has a fill attribute. The document node has
	 * no attributes and no parent, so a path with no fill anywhere above it yields the empty
	 * string. Example: a path inside <g fill="red"> yields red.
	 */
	private static String getSvgInheritedFill(final org.w3c.dom.Node pathNode) {
		if (pathNode == null)
			return "";
		if (pathNode.hasAttributes()) {
			final org.w3c.dom.Node fillNode = pathNode.getAttributes().getNamedItem("fill");
			if (fillNode != null)
				return fillNode.getNodeValue();
		}
		return getSvgInheritedFill(pathNode.getParentNode());
	}
	
	/**
	 * The "svg" style class lets stylesheets target these paths. The inline -fx-fill is set only
	 * when a fill was found, and where it is set it overrides stylesheet rules.
	 */
	private static SVGPath makeSvgPath(final String pathData, final String fill){
		final SVGPath result = new SVGPath();
		result.getStyleClass().add("svg");
		result.setContent(pathData);
		if (!fill.isEmpty())
			result.setStyle("-fx-fill:" + fill);
		return result;
	}
	
	/**
	 * Minimal Swing component that paints an Icon. Minimum, preferred and maximum sizes are all
	 * pinned to the icon size so the SwingNode layout neither stretches nor squashes it.
	 */
	private static class IconAdapter extends JComponent {
		private final Icon icon;
	
		private IconAdapter(final Icon icon) {
			this.icon = icon;
			final Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			setMinimumSize(size);
			setPreferredSize(size);
			setMaximumSize(size);
		}
	
		@Override
		public void paintComponent(final Graphics g) {
			// Paints at the component origin with no background fill.
			icon.paintIcon(this, g, 0, 0);
		}
	}
	
	
	  
	/**
	 * Both subpaths use coordinates in 0..512, and the 0.03125 (1/32) scale brings the gear down
	 * to 0..16.
	 */
	private static Shape buildGearShape() {
		GeneralPath shape = new GeneralPath();
		paintGearPinion(shape);
		paintGearCenter(shape);
		return AffineTransform.getScaleInstance(0.03125, 0.03125).createTransformedShape(shape);
	}
	  
	/**
	 * One closed subpath for the outer outline, running from the right edge through the top, left
	 * and bottom and back to the start.
	 */
	private static void paintGearPinion(final GeneralPath shape) {
		shape.moveTo(507.592, 232.111);
		shape.curveTo(507.592, 232.111, 498.29602, 228.61499, 471.402, 226.13399);
		shape.curveTo(438.518, 223.094, 428.59802, 210.76898, 417.66, 195.42499);
		shape.lineTo(417.44, 195.42499);
		shape.curveTo(416.078, 191.77798, 414.619, 188.17699, 413.013, 184.64899);
		shape.lineTo(413.14, 184.52199);
		shape.curveTo(410.018, 165.94199, 408.328, 150.206, 429.432, 124.802986);
		shape.curveTo(446.682, 104.03699, 450.797, 94.984985, 450.797, 94.984985);
		shape.curveTo(446.749, 84.71198, 437.016, 74.98099, 437.016, 74.98099);
		shape.curveTo(437.016, 74.98099, 427.28, 65.24699, 417.012, 61.204987);
		shape.curveTo(417.012, 61.204987, 407.96, 65.30899, 387.194, 82.56599);
		shape.curveTo(361.79102, 103.667984, 346.05402, 101.972984, 327.475, 98.85799);
		shape.lineTo(327.34702, 98.983986);
		shape.curveTo(323.82303, 97.37898, 320.22702, 95.92599, 316.57202, 94.556984);
		shape.lineTo(316.57202, 94.34299);
		shape.curveTo(301.22702, 83.40899, 288.903, 73.47799, 285.86203, 40.593987);
		shape.curveTo(283.37704, 13.712986, 279.88602, 4.4049873, 279.88602, 4.4049873);
		shape.curveTo(269.757, 0.0, 255.997, 0.0, 255.997, 0.0);
		shape.curveTo(255.997, 0.0, 242.23099, 0.0, 232.11, 4.405);
		shape.curveTo(232.11, 4.405, 228.612, 13.714001, 226.131, 40.593998);
		shape.curveTo(223.09, 73.478, 210.759, 83.409, 195.422, 94.343);
		shape.lineTo(195.422, 94.557);
		shape.curveTo(191.775, 95.926, 188.172, 97.378, 184.646, 98.978);
		shape.lineTo(184.524, 98.857994);
		shape.curveTo(165.945, 101.98499, 150.20801, 103.673, 124.805, 82.573);
		shape.curveTo(104.041, 65.322, 94.977, 61.21, 94.977, 61.21);
		shape.curveTo(84.703995, 65.263, 74.985, 74.981, 74.985, 74.981);
		shape.curveTo(74.985, 74.981, 65.25, 84.724, 61.208, 94.99);
		shape.curveTo(61.208, 94.99, 65.307, 104.043, 82.57, 124.80299);
		shape.curveTo(103.67, 150.20499, 101.959, 165.94199, 98.854004, 184.522);
		shape.lineTo(98.982, 184.649);
		shape.curveTo(97.375, 188.177, 95.923004, 191.778, 94.553, 195.425);
		shape.lineTo(94.34, 195.425);
		shape.curveTo(83.412994, 210.77501, 73.480995, 223.09401, 40.598995, 226.134);
		shape.curveTo(13.715996, 228.62, 4.3969955, 232.123, 4.3969955, 232.123);
		shape.curveTo(0.003, 242.254, 0.003, 256.0, 0.003, 256.0);
		shape.curveTo(0.003, 256.0, 0.003, 269.771, 4.408, 279.887);
		shape.curveTo(4.408, 279.887, 13.705, 283.38998, 40.593002, 285.865);
		shape.curveTo(73.476, 288.90598, 83.396, 301.245, 94.340004, 316.57498);
		shape.lineTo(94.554, 316.57498);
		shape.curveTo(95.924, 320.22998, 97.375, 323.826, 98.983, 327.35098);
		shape.lineTo(98.855, 327.478);
		shape.curveTo(101.983, 346.06, 103.670006, 361.794, 82.571, 387.197);
		shape.curveTo(65.319, 407.96198, 61.203, 417.026, 61.203, 417.026);
		shape.curveTo(65.262, 427.294, 74.978, 437.019, 74.978, 437.019);
		shape.curveTo(74.978, 437.019, 84.71999, 446.755, 94.988, 450.79);
		shape.curveTo(94.988, 450.79, 104.034996, 446.696, 124.800995, 429.433);
		shape.curveTo(150.203, 408.333, 165.946, 410.044, 184.519, 413.14502);
		shape.lineTo(184.647, 413.01703);
		shape.curveTo(188.173, 414.62204, 191.776, 416.06903, 195.423, 417.44403);
		shape.lineTo(195.423, 417.66403);
		shape.curveTo(210.772, 428.59204, 223.091, 438.52304, 226.132, 471.40704);
		shape.curveTo(228.617, 498.28806, 232.115, 507.60706, 232.115, 507.60706);
		shape.curveTo(242.25, 512.0, 255.997, 512.0, 255.997, 512.0);
		shape.curveTo(255.997, 512.0, 269.768, 512.0, 279.886, 507.595);
		shape.curveTo(279.886, 507.595, 283.38998, 498.297, 285.862, 471.406);
		shape.curveTo(288.90298, 438.522, 301.241, 428.601, 316.572, 417.663);
		shape.lineTo(316.572, 417.443);
		shape.curveTo(320.227, 416.068, 323.823, 414.62198, 327.347, 413.016);
		shape.lineTo(327.47498, 413.14398);
		shape.curveTo(346.054, 410.02197, 361.78998, 408.33197, 387.19397, 429.43198);
		shape.curveTo(407.96097, 446.68497, 417.02597, 450.80096, 417.02597, 450.80096);
		shape.curveTo(427.29297, 446.74097, 437.01596, 437.01895, 437.01596, 437.01895);
		shape.curveTo(437.01596, 437.01895, 446.74896, 427.28296, 450.79697, 417.01495);
		shape.curveTo(450.79697, 417.01495, 446.69296, 407.96097, 429.43198, 387.19696);
		shape.curveTo(408.32797, 361.79495, 410.029, 346.05997, 413.13998, 327.47797);
		shape.lineTo(413.01297, 327.35095);
		shape.curveTo(414.61798, 323.82596, 416.07697, 320.22995, 417.43997, 316.57495);
		shape.lineTo(417.65997, 316.57495);
		shape.curveTo(428.58798, 301.23395, 438.51797, 288.90594, 471.40198, 285.86496);
		shape.curveTo(498.283, 283.37997, 507.60297, 279.88696, 507.60297, 279.88696);
		shape.curveTo(511.99796, 269.75995, 511.99796, 255.99997, 511.99796, 255.99997);
		shape.curveTo(511.99796, 255.99997, 511.997, 242.229, 507.592, 232.111);
		shape.closePath();
	}
	
	/**
	 * A circle of radius about 120 around (256, 256), traced in the opposite direction to the
	 * outline, so under GeneralPath's default non-zero winding rule it becomes a hole when filled.
	 */
	private static void paintGearCenter(final GeneralPath shape) {
		shape.moveTo(255.997, 375.727);
		shape.curveTo(189.872, 375.727, 136.269, 322.125, 136.269, 256.0);
		shape.curveTo(136.269, 189.875, 189.872, 136.27301, 255.997, 136.27301);
		shape.curveTo(322.121, 136.27301, 375.724, 189.87502, 375.724, 256.0);
		shape.curveTo(375.724, 322.125, 322.121, 375.727, 255.997, 375.727);
		shape.closePath();	
	}
	
	/**
	 * Two triangles point outward on either side of a 0..512 span, with apexes at x -120 and 632.
	 * After the 0.03125 scale the shape covers x -3.75..19.75 and y 4.875..11.125, so it reaches
	 * outside a 16-unit box.
	 */
	private static Shape buildArrowBracketShape() {
		GeneralPath shape = new GeneralPath();
		
		shape.moveTo(-120.0f, 256.0f);
		shape.lineTo(-10.0f, 156.0f);
		shape.lineTo(-10.0f, 356.0f);
		shape.lineTo(-120.0f, 256.0f);
		shape.closePath();
		shape.moveTo(632.0f, 256.0f);
		shape.lineTo(522.0f, 156.0f);
		shape.lineTo(522.0f, 356.0f);
		shape.lineTo(632.0f, 256.0f);
		shape.closePath();

		return AffineTransform.getScaleInstance(0.03125, 0.03125).createTransformedShape(shape);
	}	
	
	/**
	 * Open lines with no closePath: a diagonal from (662, 0) to (150, 512), plus two 140-long arms
	 * at that lower-left end going right and up. The 0.02734375 scale maps 512 to 14, so the
	 * diagonal runs from x 18.1 to 4.1.
	 */
	private static Shape buildDownLeftArrow() {
		GeneralPath shape = new GeneralPath();
		
		final int totalSize = 512;
		final int arrowSize = 140;
		final int separation = 150;
		
		shape.moveTo(totalSize + separation, 0.0f);
		shape.lineTo(separation, totalSize);
		shape.lineTo(arrowSize + separation, totalSize);
		shape.moveTo(separation, totalSize);
		shape.lineTo(separation, totalSize - arrowSize);

		return AffineTransform.getScaleInstance(0.02734375, 0.02734375).createTransformedShape(shape);
	}
	
	/**
	 * Mirror image of the down-left arrow: a diagonal from (-150, 512) to (362, 0), with arms at
	 * the upper-right end going left to 222 and down to 140. Once scaled, x runs from about -4.1
	 * to 9.9, so part of the arrow lies left of the origin.
	 */
	private static Shape buildUpRightArrow() {
		GeneralPath shape = new GeneralPath();
		
		final int totalSize = 512;
		final int arrowSize = 140;
		final int separation = 150;
		
		shape.moveTo(0 - separation, totalSize);
		shape.lineTo(totalSize - separation, 0.0f);
		shape.lineTo(totalSize - arrowSize - separation, 0.0f);
		shape.moveTo(totalSize - separation, 0.0f);
		shape.lineTo(totalSize - separation, arrowSize);

		return AffineTransform.getScaleInstance(0.02734375, 0.02734375).createTransformedShape(shape);
	}
}
