package bd.nexus.view.cn.drilldown.variantdetails;

/**
 * Listens for edits to variant data that occur in variant details panel.
 * 
 */
interface VariantDetailsEditListener {

	/**
	 * Called after variant data is edited in the details panel.
	 */
	void variantDataEdited();

}
