/*
 * Models one node of a lazily loaded tree-table of region lists. A node either holds a RegionList
 * and is a fixed leaf, or is a folder whose children are loaded on first expand. To load, the
 * node's path elements go to a BdProgresslessWorker that lists the subfolders and region lists and
 * reads each list's attributes; createChildren then appends them and notifies the
 * TreeModelSupport. The region source and the add, delete and edit permissions are answered by
 * asking up the parent chain. Children made by createNewChild reuse the parent's modelSupport.
 */
package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.ThreadCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.tree.TreeModelSupport;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Класс описывает элемент дерева в виде папка/список единиц разметки.
 */
public class RegionsTreeNode implements TreeTableNode {
    protected RegionsTreeNode parent; // Класс имеем вложенное дерево, родительская папка внутри дерева
    RegionList regionList; // Список единиц разметки (является фиксированным листом дерева) - если не задано, строится поддерево
    protected String name;
    private String description;
    /**
     * Set as soon as loading starts, not when it finishes, so repeated isLeaf calls start at most
     * one worker until reexpand clears it.
     */
    boolean expanded;
    private boolean hasValidationProbes;
    private String source;
    private String version;
    /**
     * Created empty for folders in setRegionList and left null for region-list nodes;
     * createChildren fills it with folders first, then region lists.
     */
    protected Vector<RegionsTreeNode> children;
    private Object userObject;
    protected TreeModelSupport modelSupport;

    public RegionsTreeNode(RegionsTreeNode parent, String name, RegionList regionList, Map<String, String> attributes, TreeModelSupport modelSupport) {
        this.parent = parent;
        this.name = name;
        this.modelSupport = modelSupport;
        setRegionList(regionList, attributes);
    }

    /**
     * A null regionList makes a folder: it gets an empty child list and uses only the attributes
     * passed in. A region list with no attributes given falls back to its cached attributes. A
     * missing description becomes "", while version and source stay null if absent;
     * hasValidationProbes is true only for the exact value "T".
     */
    protected void setRegionList(RegionList regionList, Map<String, String> attributes) {
        this.regionList = regionList;
        if (regionList == null) {
            children = new Vector<>();
        } else if (attributes == null) {
            attributes = regionList.getCachedAttributes();
        }

        if (attributes != null) {
            description = attributes.get(RegionList.DESCRIPTION());
            version = attributes.get(RegionList.VERSION());
            hasValidationProbes = "T".equals(attributes.get(RegionList.VALIDATION_LIST()));
            source = attributes.get(RegionList.SOURCE());
        }

        if (description == null) {
            description = "";
        }
    }

    /**
     * Loads at most once per node until reexpand, and only when ThreadCheck.isEDT() is true. Calls
     * made off that thread do nothing and leave expanded false, so a later call can still load.
     */
    protected void expand() {
        if (!expanded && ThreadCheck.isEDT()) {
            expanded = true;
            if (regionList != null) {
                return; // Предмет страница, дочерних элементов не будет
            }
            // Captured into a final local so the anonymous worker can read it.
            final String[] pathElements = getPathElements();

            (new BdProgresslessWorker<Map<String, String>[]>() {
                String[] folders;
                RegionList[] regions;

                @Override
                protected void use(Map<String, String>[] attributes) {
                    createChildren(folders, regions, attributes);
                }

                @Override
                protected Map<String, String>[] build() {
                    // folders and regions are kept in worker fields so that use can pair them with
                    // the array that build returns; attributes[i] belongs to regions[i].
                    folders = RegionList.subFolders(getRegionSource(), pathElements);
                    regions = RegionList.localRegionLists(getRegionSource(), pathElements);
                    // для каждого файла разметок прочитаем описание версию
                    Map<String, String>[] attributes = new Map[regions.length];
                    for (int i = 0; i < attributes.length; i++) {
                        attributes[i] = regions[i].retrieveAttributes();
                    }
                    return attributes;
                }
            }).start();
        }
    }

    /**
     * The worker reads the new list's attributes with retrieveAttributes, then addRegionList
     * appends the list as the last child.
     */
    protected void addRegion(RegionList regionList) {
        final RegionsTreeNode self = this;

        (new BdProgresslessWorker<Map<String, String>>() {
            @Override
            protected void use(Map<String, String> value) {
                addRegionList(regionList, value);
            }

            @Override
            protected Map<String, String> build() {
                return regionList.retrieveAttributes();
            }
        }).start();
    }

    /**
     * Appends after all existing children and reports index size-1, so listeners see the row where
     * the node was placed.
     */
    protected void addRegionList(RegionList regionList, Map<String, String> attributes) {
        RegionsTreeNode newNode = createNewChild(regionList.name(), regionList, attributes);
        children.add(newNode);
        modelSupport.fireChildAdded(new TreePath(getPathToRoot()), children.size() - 1, newNode);
    }

    /**
     * Inserts after the leading run of folders so folders stay ahead of region lists. With
     * children [f1, f2, r1] the loop stops at i=2, and the new folder goes between f2 and r1. It
     * is not sorted among the existing folders.
     */
    protected void addFolder(String name) {
        int i = 0;
        while (i < children.size() && children.get(i).isFolder())
            i++;
        RegionsTreeNode newNode = createNewChild(name, null, null);
        children.add(i, newNode);
        modelSupport.fireChildAdded(new TreePath(getPathToRoot()), i, newNode);
    }

    /**
     * Uses natural String order, so "B" sorts before "a".
     */
    List<String> orderedFolders(String[] rawFolders) {
        return Arrays.stream(rawFolders).sorted().collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Does nothing when both arrays are empty, so an empty folder keeps its empty list and no
     * event fires. Sorted folders go in before region lists, and the event lists indices 0 to
     * size-1, covering the whole child vector.
     */
    private void createChildren(String[] folders, RegionList[] regions, Map<String, String>[] attributes) {
        if (folders.length > 0 || regions.length > 0) {
            if (children == null) {
                children = new Vector<>();
            }
            for (String label : orderedFolders(folders)) {
                children.add(createNewChild(label, null, null));
            }

            int j = 0;
            for (RegionList reg : regions) {
                children.add(createNewChild(reg.name(), reg, attributes[j++]));
            }

            Object[] childArray = new Object[children.size()];
            int[] indices = new int[childArray.length];
            for (int i = 0; i < childArray.length; i++) {
                indices[i] = i;
                childArray[i] = children.get(i);
            }
            modelSupport.fireChildrenAdded(new TreePath(getPathToRoot()), indices, childArray);
        }
    }

    public RegionList getRegionList() {
        return regionList;
    }

    public String getSource() {
        return source;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Label, то есть имя в контексте родительского узла
     */
    public String getLabel() {
        return name;
    }

    /**
     * Only "" or "/" resolves, and it resolves to this node; any other path gives null.
     */
    public RegionsTreeNode resolve(String path) {
        if (!(path.equals("/") || path.equals("")))
            return null;
        else
            return this;
    }

    /**
     * The root's label is left out: for root -> a -> b, node b yields "/a/b/".
     */
    public String getFullName() {
        if (parent == null)
            return "/";
        else
            return parent.getFullName() + getLabel() + "/";
    }

    /**
     * A false return stops getPathElements at this node, after its label has been added.
     */
    boolean accumulatePath(LinkedList<String> pathList) {
        pathList.addFirst(getLabel());
        return true;
    }

    /**
     * Walks up to the root, adding each label at the front, so the root's own label is included.
     * For root "r" -> "a" -> "b" the result is [r, a, b].
     */
    public String[] getPathElements() {
        LinkedList<String> r = new LinkedList<>();
        for (RegionsTreeNode p = this; p != null; p = p.accumulatePath(r) ? p.parent : null)
            ;
        return r.toArray(new String[0]);
    }

    /**
     * Counts the ancestors, so the root has depth 0.
     */
    public int getDepth() {
        int count = 0;
        RegionsTreeNode p = parent;
        while (p != null) {
            count++;
            p = p.parent;
        }
        return count;
    }

    /**
     * Fills the array from the end, so index 0 is the root and the last index is this node, the
     * order TreePath expects.
     */
    protected RegionsTreeNode[] getPathToRoot() {
        int count = getDepth() + 1;
        RegionsTreeNode[] r = new RegionsTreeNode[count];
        RegionsTreeNode p = this;
        for (int j = r.length - 1; j >= 0; j--) {
            r[j] = p;
            p = p.parent;
        }
        return r;
    }

    // TreeTableNode
    public TreeTableNode getParent() {
        return parent;
    }

    public TreeTableNode getChildAt(int i) {
        return children.get(i);
    }

    public int getChildCount() {
        return children.size();
    }

    public int getIndex(TreeNode treeNode) {
        return children.indexOf(treeNode);
    }

    public boolean getAllowsChildren() {
        return regionList == null;
    }

    /**
     * Calling expand here starts loading as soon as the tree asks about the node. A folder whose
     * child list is still empty is reported as a leaf, including before its worker has filled the
     * list.
     */
    public boolean isLeaf() {
        expand();
        return this.regionList != null || (this.children != null && this.children.size() == 0);
    }

    public Enumeration children() {
        return children.elements();
    }

    public Object getUserObject() {
        return userObject;
    }

    /**
     * The three columns are label, description and version, matching getValueAt cases 0 to 2; any
     * other index yields "".
     */
    public int getColumnCount() {
        return 3;
    }

    public boolean isEditable(int i) {
        return false;
    }

    /**
     * These permission calls and getRegionSource are answered up the parent chain. A node with a
     * null parent throws NullPointerException here, so the chain needs an ancestor that answers
     * without delegating.
     */
    public boolean allowAdd() {
        return parent.areChildrenAllowedToAdd();
    }

    public boolean allowDelete() {
        return parent.areChildrenAllowedToDelete();
    }

    public boolean allowEdit() {
        return parent.areChildrenAllowedToEdit();
    }

    public boolean areChildrenAllowedToAdd() {
        return parent.areChildrenAllowedToAdd();
    }

    public boolean areChildrenAllowedToDelete() {
        return parent.areChildrenAllowedToDelete();
    }

    public boolean areChildrenAllowedToEdit() {
        return parent.areChildrenAllowedToEdit();
    }

    public String getRegionSource() {
        return parent.getRegionSource();

    }

    public void setUserObject(Object o) {
        this.userObject = o;
    }

    public Object getValueAt(int col) {
        switch (col) {
            case 0:
                return getLabel();
            case 1:
                return description;
            case 2:
                return version;
            default:
                return "";
        }
    }

    public void setValueAt(Object o, int i) {
    }

    /**
     * Clears the flag so expand runs again; new children are appended after the existing ones.
     */
    public void reexpand() {
        expanded = false;
        expand();
    }

    public boolean isFolder() {
        return regionList == null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Each child made here shares this node's modelSupport, so events from any depth reach the
     * same listeners.
     */
    protected RegionsTreeNode createNewChild(String name, RegionList regionList, Map<String, String> attributes) {
        return new RegionsTreeNode(this, name, regionList, attributes, modelSupport);
    }

}
