/*
 * Lists the KB dialog kinds: submit, view, edit, review, delete, or none.
 */
package bd.nexus.view.cn.drilldown;

public enum KbDialogType {
    NONE,
    SUBMIT,
    VIEW,
    EDIT,
    REVIEW,
    DELETE
}
