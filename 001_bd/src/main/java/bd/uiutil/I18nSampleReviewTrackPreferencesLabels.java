/*
 * Forwards each key to one static I18n instance created for its bundle name.
 */
package bd.uiutil;

public class I18nSampleReviewTrackPreferencesLabels {

	private static I18n i18n = new I18n("I18nSampleReviewTrackPreferencesBundle");

	public static String translate(String key){
		return i18n.translateKey(key);
	}
}
