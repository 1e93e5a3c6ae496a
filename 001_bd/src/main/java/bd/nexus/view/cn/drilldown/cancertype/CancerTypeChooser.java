/*
 * Builds a JavaFX pane for picking cancer types from a tumor type tree, with a search bar above a
 * tree table holding a name column and a select column. The constructor copies the previously
 * selected codes into a set, builds the pane (which creates the table) and only then adds the
 * columns. Edits in the select column, made with checkboxes or radio buttons, update that shared
 * code set and set a change flag that canBuild exposes; buildResult hands back the set. Searching
 * builds a filtered copy of the tree and leaves the original items untouched.
 */
package bd.nexus.view.cn.drilldown.cancertype;

import bd.nexus.canceront.AbstractTumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;
import bd.nexus.view.dialog.ResultBuilder;
import bd.uiutil.UIResources;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A table UI component to select cancer types.
 */
public class CancerTypeChooser <T extends AbstractTumorTypeCore<T>> implements ResultBuilder<Collection<String>> {
    /**
     * Shared by all instances; null when the image fails to load, in which case the search button
     * shows text instead.
     */
    private static Node searchIcon = getFXIcon("search16.png");

    private TumorTypeTree<T> internalTree;
    private Pane fxPane;
    private TreeItem<T> fxRoot;
    private TreeTableView<T> fxTableView;
    private TextField      searchField;
    private Button         searchButton;

    private Set<String> selectedCodes; // contains the codes that are selected.

    /**
     * Starts false and becomes true on the first selection edit; nothing resets it, so canBuild
     * stays true afterwards.
     */
    private SimpleBooleanProperty selectionChanged = new SimpleBooleanProperty(false);

    public CancerTypeChooser(TumorTypeTree<T> tree, Collection<String> prevSelected, boolean allowMultiSelection) {

        this.internalTree = tree;
        // Must be filled before makeFXPane, because wrapNode reads the set to decide which tree
        // items start expanded.
        this.selectedCodes = new HashSet<>(prevSelected);
        this.fxPane = makeFXPane();
        // Relies on fxTableView having been assigned inside makeFXPane.
        createDefaultColumns(fxTableView, allowMultiSelection);
    }

    private Pane makeFXPane() {

        Pane p = new VBox(3.0);
        p.setPrefWidth(550.0);
        p.setPrefHeight(500.0);

        // Build Searchbar UI.
        Pane hiControl = new HBox();
        searchField = new TextField();
        HBox.setHgrow(searchField, Priority.ALWAYS);
        hiControl.getChildren().add(searchField);
        searchButton = new Button();
        if (searchIcon != null) {
            searchButton.setGraphic(searchIcon);
        } else {
            searchButton.setText("Search");
        }
        hiControl.getChildren().add(searchButton);

        p.getChildren().add(hiControl);

        // The unfiltered root is kept so that filter can restore it when the search text is empty.
        fxRoot          = makeTreeItems(internalTree);
        fxTableView = fxTreeTable(fxRoot);
        fxTableView.getStyleClass().add("main-table");
        fxTableView.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);

        VBox.setVgrow(fxTableView, Priority.ALWAYS);
        p.getChildren().add(fxTableView);

        // Called last, after searchField and searchButton have been created.
        assignActions();
        return p;
    }

    @Override
    public Optional<Collection<String>> buildResult() {
        // Returns the live set rather than a copy, so later edits in the table still change what
        // the caller holds.
        return Optional.of(selectedCodes);
    }


    @Override
    public ObservableBooleanValue canBuild() {
        return selectionChanged;
    }


    private void updateSelection() {
        // Writes only on the first change, so listeners see a single false-to-true transition.
        if (selectionChanged.getValue() == Boolean.FALSE) {
            selectionChanged.setValue(true);
        }
    }

    /**
     * For non-empty text, a new expanded root holding the original root value receives copies of
     * the matching branches; the root itself is always shown, matching or not.
     */
    private void filter(String filterString) {
        if (filterString.isEmpty()) {
            fxTableView.setRoot(this.fxRoot);
        } else {
            TreeItem<T> filteredRoot = new TreeItem<>();;
            filteredRoot.setValue(this.fxRoot.getValue());
            filteredRoot.setExpanded(true);
            filter(filterString, this.fxRoot, filteredRoot);

            fxTableView.setRoot(filteredRoot);
        }
    }

    /**
     * Recurses first, so a child is kept when it matches or when any of its descendants was kept;
     * for example, a match deep in the tree keeps every ancestor on its path. Copies are expanded
     * so the matches are visible.
     */
    private void filter(String filterString, TreeItem<T> node, TreeItem<T> filteredResult) {
        for (TreeItem<T> child : node.getChildren()) {
            TreeItem<T> filteredChild = new TreeItem<>();
            filteredChild.setValue(child.getValue());
            filteredChild.setExpanded(true);
            filter(filterString, child, filteredChild);

            if (!filteredChild.getChildren().isEmpty() || matchFilter(filterString, filteredChild.getValue())) {
                filteredResult.getChildren().add(filteredChild);
            }
        }
    }

    /**
     * Matches an exact code ignoring case, or else a case-insensitive substring of the name; for
     * example, "lung" matches a name containing "Lung".
     */
    protected boolean matchFilter(String filterString, T tumor) {
        if (filterString.equalsIgnoreCase(tumor.getCode())) {
            return true;
        }
        return tumor.getName().toUpperCase().contains(filterString.toUpperCase());
    }

    private void assignActions() {
        searchButton.setOnAction(event -> {
            String filterstr = searchField.getText();
            filter(filterstr);
        });
        // Pressing Enter in the field runs the same filtering as the button.
        searchField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                String filterstr = searchField.getText();
                filter(filterstr);
            }
        });

    }


    public Pane getFxPane() {
        return fxPane;
    }

    /**
     * Produces text of the form "Cancer Types (tree name, release date)".
     */
    public String getTitle() {
        StringBuilder builder = new StringBuilder();
        builder.append("Cancer Types (");
        builder.append(internalTree.getTreeName());
        builder.append(", ");
        builder.append(internalTree.getVersionReleaseDate());
        builder.append(")");
        return builder.toString();
    }

    private TreeTableView<T> fxTreeTable(
            TreeItem<T> root) {
        TreeTableView<T> result = new TreeTableView<>(root);
        // The table must be editable for the checkbox cells in the select column to accept clicks.
        result.setEditable(true);
        result.setShowRoot(true);
        return result;
    }

    private void createDefaultColumns(TreeTableView<T> result, boolean allowMultiSelection) {
        TreeTableColumn<T, String> nameCol = new TreeTableColumn<>("Tumor Type");
        // Each row shows the name of the T value held by its tree item.
        nameCol.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getValue().getName()));
        nameCol.setCellFactory(column -> new TreeTableCell<T, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                setText(item);
                // The tooltip repeats the full name, which helps when the text is cut off by the
                // column width.
                setTooltip(new Tooltip(item));
            }
        });
        nameCol.setMinWidth(120);
        result.getColumns().add(nameCol);

        TreeTableColumn<T, Boolean> selectCol = new TreeTableColumn<>("Select");
        if (allowMultiSelection) {
            addMultiSelectionBehaviors(selectCol);
        } else {
            addSingleSelectionBehaviors(selectCol);
        }
        fixColumnWidth(selectCol, 52);
        result.getColumns().add(selectCol);
    }


    /**
     * Pins the minimum, preferred and maximum widths to w and disables resizing, so the
     * constrained resize policy leaves this column at w.
     */
    void fixColumnWidth(TreeTableColumn<?,?> col, int w) {
        col.setMaxWidth(w);
        col.setPrefWidth(w);
        col.setMinWidth(w);
        col.setResizable(false);
    }


    /**
     * Lets subclasses append extra columns to the already built table after the default ones.
     */
    protected <U> void addColumn(TreeTableColumn<T, U> col) {
        fxTableView.getColumns().add(col);
    }

    private void addMultiSelectionBehaviors(TreeTableColumn<T, Boolean> selectCol) {
        selectCol.setCellFactory(column -> {
            CheckBoxTreeTableCell<T, Boolean> cell = new CheckBoxTreeTableCell<>();
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        // Each call creates a fresh property seeded from the current set; its listener adds or
        // removes this item's code as the checkbox toggles and then marks the selection as
        // changed.
        selectCol.setCellValueFactory(param -> {
            TreeItem<T> t = param.getValue();
            SimpleBooleanProperty bprop = new SimpleBooleanProperty(
                this.selectedCodes.contains(t.getValue().getCode()));
            bprop.addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    this.selectedCodes.add(t.getValue().getCode());
                } else {
                    this.selectedCodes.remove(t.getValue().getCode());
                }
                updateSelection();
            });
            return bprop;
        });

    }

    /**
     * Only one code can be selected at a time: the radio button in each row shows whether that
     * row's code is in the set.
     */
    private void addSingleSelectionBehaviors(TreeTableColumn<T, Boolean> selectCol) {
        selectCol.setCellFactory(column -> {

            return new TreeTableCell<T, Boolean>() {
                @Override
                public void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    // A null item means an empty row, so no button is drawn.
                    if (item == null) {
                        setGraphic(null);
                    } else {
                        RadioButton button = new RadioButton();
                        button.setSelected(item);
                        setGraphic(button);
                        setAlignment(Pos.CENTER);

                        // Any change to this button replaces the whole set with this row's code;
                        // refresh then rebuilds every cell, so the buttons in other rows read
                        // false from the value factory.
                        button.selectedProperty().addListener(
                            (ChangeListener<Boolean>) (observable, wasPreviouslySelected, isNowSelected) -> {
                                String code = getTreeTableRow().getTreeItem().getValue().getCode();
                                selectedCodes.clear();
                                selectedCodes.add(code);
                                updateSelection();
                                fxTableView.refresh();
                            });
                    }
                }
            };
        });
        // The values are read-only: the selection state lives only in selectedCodes and reaches
        // the buttons through this factory when the table refreshes.
        selectCol.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(
            selectedCodes.contains(param.getValue().getValue().getCode())));
    }

    private TreeItem<T> makeTreeItems(TumorTypeTree<T> srcTree) {

        TreeItem<T> root = wrapNode(srcTree.getRootTumorType());
        root.setExpanded(true);
        return root;
    }

    /**
     * Builds the items depth-first. A parent expands when any direct child is selected or already
     * expanded, so every ancestor of a selected code opens; for example, a selected leaf C under B
     * under A expands B and then A.
     */
    private TreeItem<T> wrapNode(T node) {
        TreeItem<T> current = new TreeItem<>(node);
        for (T t : node.getChildren()) {
            TreeItem<T> childItem = wrapNode(t);
            current.getChildren().add(childItem);
            if (selectedCodes.contains(t.getCode()) || childItem.isExpanded()) {
                current.setExpanded(true);
            }
        }
        return current;
    }

    /**
     * Converts the AWT image into a JavaFX ImageView, or returns null when loading fails.
     */
    private static Node getFXIcon(String resourceName) {
        BufferedImage awtImg = UIResources.loadImage(resourceName);
        if (awtImg != null) {
            return new ImageView(SwingFXUtils.toFXImage(awtImg, null));
        } else {
            return null;
        }
    }
}
