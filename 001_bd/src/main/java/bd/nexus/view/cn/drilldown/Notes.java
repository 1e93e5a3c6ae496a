package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import legacy.bd.util.HtmlUtil;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 *
 * Transforms Note entity arrays stored in DB fields into a set of note elements.
 * This class is intended for accessing notes string.
 *
 */
/*
 * Implementation:
 * Class extends TreeSet<NoteElement>
 *  Notes elements are stored in order from latest to earliest
 *
 */
public class Notes extends TreeSet<NoteElement>{

	public static Notes transformFromEntityArrayAudit(Note [] noteEntities) {
		return createNotes(noteEntities, Note.PLAINTEXT_VERSION());
	}

	public static Notes transformFromEntityArrayNotes(Note [] noteEntities) {
		return createNotes(noteEntities, Note.PLAINTEXT_VERSION());
	}

	public static Notes transformFromEntityArrayVariantInterp(Note[] noteEntities) {
		return createNotes(noteEntities, Note.SUPPORTED_HTML_VERSION());
	}

	private static Notes createNotes(Note [] noteEntities, int targetVersion) {
		Notes notes = new Notes();
		String noteString;
		String userId;
		long timestamp;
		int version;
		String text;
		for(Note n : noteEntities) {
			userId = n.author();
			// Two entities with the same time and author collapse to one element, because the set
			// uses compareTo.
			timestamp = n.time().getTime();
			text = n.text();
			version = n.version();
			noteString = migratePrevVersion(text, version, targetVersion);
			// Every element gets the target version, since the text has just been migrated to it.
			NoteElement ne = new NoteElement(userId, timestamp, noteString, targetVersion);
			notes.add(ne);
		}
		return notes;
	}

	/*
	 * updates version of note text step by step up to the target version
	 */
	static String migratePrevVersion(String text, int version, int targetVersion) {
		if(text != null && !text.isEmpty()) {
			// Steps one version at a time; a version at or above the target leaves the text as it
			// is.
			for(int i = version; i < targetVersion; i++) {
				text = migrateNoteTextOneUp(text, i);
			}
		}
		return text;
	}

	private static String migrateNoteTextOneUp(String text, int version) {
		if(version == Note.UNSUPPORTED_HTML_VERSION()) {
			return convertHtmlToPlaintext(text);
		} else if (version == Note.PLAINTEXT_VERSION()) {
			return wrapPlaintextInHtml(text);
		}
		// Versions with no rule still advance the loop without changing the text.
		return text;
	}


	@Override
	public String toString() {
		// first() is the newest note, so this is the latest note text, or "" when there are none.
		return isEmpty() ? "" : first().note;
	}

	@Override
	public boolean add(NoteElement note) {
		return super.add(note);
	}

	private static String convertHtmlToPlaintext(String note) {

		List<String> htmlLines = getParagraphs(note);

		// Text with no complete paragraph is returned unchanged.
		if (htmlLines.isEmpty()) {
			return note;
		} else {
			return htmlLines.stream()
				.map(StringEscapeUtils::unescapeHtml4)
				.collect(Collectors.joining("\n"));
		}
	}

	private static String wrapPlaintextInHtml(String text) {
		return HtmlUtil.wrap(wrapNewLinesInHtml(text));
	}


	private static String wrapNewLinesInHtml(String text) {
		// Each line becomes one escaped paragraph; for example, "a\nb" becomes "<p>a</p><p>b</p>".
		// split drops trailing empty lines.
		return Arrays.stream(text.split("\n"))
			.map(line -> "<p>" + StringEscapeUtils.escapeHtml4(line) + "</p>")
			.collect(Collectors.joining());
	}

	/*
	 * no nested paragraphs; accepted some vulnerability - string values containing these texts outside the paragraph
	 */
	private static List<String> getParagraphs(String strVal){
		List<String> paragraphs = new ArrayList<>();
		// "<p" also matches tags that begin the same way, such as "<pre".
		int parStart = strVal.indexOf("<p"); //accepts some heterogeneousness in the paragraph tag starting
		int parEnd;
		while(parStart >= 0) {
			int pTagEnd = strVal.indexOf(">", parStart);
			if(pTagEnd < 0) {
				return paragraphs;
			}
			parEnd = strVal.indexOf("</p>", pTagEnd);
			if(parEnd < 0) {
				return paragraphs;
			}
			// The paragraph's inner text is trimmed but still escaped; the caller unescapes it.
			paragraphs.add(strVal.substring(pTagEnd+1, parEnd).trim());
			parStart = strVal.indexOf("<p", parEnd);
		}
		return paragraphs;
	}


}
