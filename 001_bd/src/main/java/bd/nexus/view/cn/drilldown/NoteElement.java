/*
 * Holds one immutable note entry: the author's user id, a timestamp in milliseconds, the text, and
 * a format version. The factory methods fill in the current user's name and the current time and
 * pick the format. Ordering puts newest first, and equality ignores the format version.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Note;

public class NoteElement implements Comparable<NoteElement>{
	public final String userId;
	public final long timestamp;
	public final String note;
	public final int version;
	
	public NoteElement(String userId, long timestamp, String note, int version) {
		this.note = note;
		this.userId = userId;
		this.timestamp = timestamp;
		this.version = version;
	}
	
	public NoteElement(NoteElement src) {
		this.note = src.note;
		this.timestamp = src.timestamp;
		this.userId = src.userId;
		this.version = src.version;
	}
	
	/**
	 * Plain notes and audit entries both use the plaintext version; only variant interpretations
	 * use the HTML version.
	 */
	public static NoteElement createNoteElement(String value){
		return new NoteElement(NexusUser.user().name(), System.currentTimeMillis(), value, Note.PLAINTEXT_VERSION());
	}
	
	public static NoteElement createVariantInterpretationElement(String value) {
		return new NoteElement(NexusUser.user().name(), System.currentTimeMillis(), value, Note.SUPPORTED_HTML_VERSION());
	}
	
	public static NoteElement createAuditElement(String value) {
		return new NoteElement(NexusUser.user().name(), System.currentTimeMillis(), value, Note.PLAINTEXT_VERSION());
	}
	
	public boolean authorIsCurrentUser() {
		return userId.equals(NexusUser.user().name());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NoteElement) {
			NoteElement x = (NoteElement) obj;
			// The version is not compared, so the same text, time and author in two formats count
			// as equal.
			return (x.note.equals(note) && (x.timestamp == timestamp) && (x.userId.equals(userId)));
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(NoteElement other) {
		// Sorts newest first: a timestamp of 200 comes before 100. Equal timestamps fall back to
		// ascending user id, so in a sorted set two entries with the same time and author count as
		// duplicates even if their text differs.
		if (timestamp < other.timestamp) return +1;
		if (timestamp > other.timestamp) return -1;
		else {
			return userId.compareTo(other.userId);
		}
	}
}
