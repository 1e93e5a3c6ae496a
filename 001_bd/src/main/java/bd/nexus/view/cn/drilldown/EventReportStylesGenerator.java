/*
 * Builds the CSS style element for the event report HTML. buildStyles writes fixed page rules
 * first, then an anchor rule for each copy-number and sequence-variant event type, then a span
 * rule for "None" and each classification, and last the row and event-delimiter rules. Every event
 * or classification name passes through HtmlUtil.convertToCssClassName, so the HTML that uses
 * these styles must convert its names the same way.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.domainentities.core.CNEventClassificationModel;
import bd.uiutil.ColorUtil;

import java.awt.Color;

import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.util.HtmlUtil;

import scala.collection.JavaConversions;

public class EventReportStylesGenerator {
	/**
	 * Selected and unselected delimiter classes share a zero border and 1px height, so only the
	 * background changes when highlighting switches between them.
	 */
	public final static String SEL_EVT = "sel-evt";
	public final static String UNSEL_EVT = "unsel-evt";

	public StringBuilder buildStyles(CNEventClassificationModel[] classifications) {
		final StringBuilder buf = new StringBuilder();
		buf.append("<style>\n");
		buf.append(
				"body {margin-left:25px;margin-right:25px;margin-top:10px;margin-bottom:10px; font-size:10px; font-family:Arial}\n");
		buf.append("h3 {font-size:14px; font-weight:bold; text-align:center; margin-top:10px; margin-bottom:10px}\n");
		buf.append("div.iscn {padding: 5px}\n");
		buf.append(
				"p.even {background-color:#ffffe0; padding-left:35px; padding-right:35px; padding-top:8px; padding-bottom:7px}\n");
		buf.append(
				"p.odd {background-color:white; padding-left:35px; padding-right:35px; padding-top:8px; padding-bottom:7px}\n");
		buf.append("a {text-decoration:underline}");
		buf.append("td {padding: 1px 5px;}");

		// Copy-number events pass an explicit foreground, with white on the gain colors and black
		// on the loss and AOH colors.
		appendEventStyle(buf, "Amplification", Color.WHITE, ColorViewSettings.getInstance().highUp);
		appendEventStyle(buf, "Gain", Color.WHITE, ColorViewSettings.getInstance().up);
		appendEventStyle(buf, "Loss", Color.BLACK, ColorViewSettings.getInstance().down);
		appendEventStyle(buf, "Homozygous Loss", Color.BLACK, ColorViewSettings.getInstance().down);
		appendEventStyle(buf, "Allelic Imbalance", Color.WHITE, UIConstants.ALLELE_IMBALANCE_COLOR);
		appendEventStyle(buf, "AOH", Color.BLACK, UIConstants.HOMOZYGOUS_COLOR);
		// Sequence-variant event colors come as hex strings, so these go through the String
		// overload, which picks the text color itself.
		for (SeqVarEvent seqVarEvent : JavaConversions
				.asJavaList(SeqVarConstants.getSeqVarEvents())) {
			appendEventStyle(buf, seqVarEvent.name(), seqVarEvent.color());
		}

		// "None" is written before the model's classifications, so it always has a light gray
		// rule.
		appendClassificationStyle(buf, "None", Color.LIGHT_GRAY);
		for (CNEventClassificationModel ent : classifications) {
			appendClassificationStyle(buf, ent.name(), ent.color());
		}
		// row and selected/unselected event styles
		buf.append(".even-row {background-color: rgb(230, 230, 255)}\n");
		buf.append(".odd-row {background-color: rgb(255, 230, 230)}\n");
		buf.append("." + UNSEL_EVT + " {background-color: rgb(245, 245, 245); border: 0px; height: 1px}\n");
		buf.append("." + SEL_EVT + " {background-color: rgb(245, 245, 20); border: 0px; height: 1px}\n");
		return buf.append("</style>\n");
	}

	/**
	 * A null background falls back to near-black with white text. Otherwise Color.decode parses
	 * the string, for example "#FF0000", and ColorUtil picks a readable foreground; a malformed
	 * string throws NumberFormatException.
	 */
	private void appendEventStyle(StringBuilder buf, String key, String bgHexColor) {
		final String fgHexColor;
		if (bgHexColor != null) {
			fgHexColor = ColorUtil.foregroundHexColor(Color.decode(bgHexColor));
		}
		else {
			bgHexColor = "#111111";
			fgHexColor = "#ffffff";
		}
		buf.append("a.");
		buf.append(HtmlUtil.convertToCssClassName(key));
		buf.append(" {color:");
		buf.append(fgHexColor);
		buf.append("; background-color:");
		buf.append(bgHexColor);
		buf.append("; text-decoration:none}\n");
	}

	private void appendEventStyle(StringBuilder buf, String key, Color fgColor, Color bgColor) {
		buf.append("a.");
		buf.append(HtmlUtil.convertToCssClassName(key));
		buf.append(" {color:");
		buf.append(encodeHexColor(fgColor));
		buf.append("; background-color:");
		buf.append(encodeHexColor(bgColor));
		buf.append("; text-decoration:none}\n");
	}

	/**
	 * Classifications style span elements rather than anchors, and their foreground is derived
	 * from the background.
	 */
	private void appendClassificationStyle(StringBuilder buf, String key, Color bgColor) {
		final Color fgColor = ColorUtil.foregroundColor(bgColor);
		buf.append("span.");
		buf.append(HtmlUtil.convertToCssClassName(key));
		buf.append(" {color:");
		buf.append(encodeHexColor(fgColor));
		buf.append("; background-color:");
		buf.append(encodeHexColor(bgColor));
		buf.append("}\n");
	}

	/**
	 * Drops alpha and prints two uppercase hex digits per channel, so Color(255, 230, 10) gives
	 * "#FFE60A".
	 */
	private static String encodeHexColor(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}
}
