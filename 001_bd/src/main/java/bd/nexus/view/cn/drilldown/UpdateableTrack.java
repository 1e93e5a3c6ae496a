/*
 * Declares two no-argument callbacks, refresh and structureChanged, that implementing tracks must
 * provide.
 */
package bd.nexus.view.cn.drilldown;

public interface UpdateableTrack {

	void refresh();

	void structureChanged();

}
