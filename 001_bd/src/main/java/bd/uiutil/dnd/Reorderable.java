/*
 * Contract for models that can move an item from one index to another.
 */
package bd.uiutil.dnd;

public interface Reorderable {

    void reorder(int fromIndex, int toIndex);

}
