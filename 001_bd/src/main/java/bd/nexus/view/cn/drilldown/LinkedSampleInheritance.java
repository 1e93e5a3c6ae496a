/*
 * Named inheritance categories for linked samples, with no data or behavior attached.
 */
package bd.nexus.view.cn.drilldown;

public enum LinkedSampleInheritance {

	UNSPECIFIED, DE_NOVO, MOTHER_ONLY, FATHER_ONLY, EITHER_PARENT, HOMOZYGOUS_UNAFFECTED
}
