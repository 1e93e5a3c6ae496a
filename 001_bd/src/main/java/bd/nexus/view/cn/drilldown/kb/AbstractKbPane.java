/*
 * Hosts a KB entry editor as an HBox, with a basic form on the left and a detailed form on the
 * right, sized to a share of the screen. build() fixes the order of steps: subclasses create the
 * forms, the forms are built into grids, the current editable flag is pushed into both, and only
 * then is the model bound to the controls. The single editable property created here is handed to
 * the forms by subclasses, so toggling it reaches both. Helpers turn model collections into
 * observable ones for binding.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.DialogUtil;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.geometry.Dimension2D;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import legacy.bd.cgh.model.OrganismInfo;

public abstract class AbstractKbPane {
	/**
	 * Passed as both the width ratio and the height ratio to DialogUtil.
	 */
	private static final double KB_PANE_TO_SCREEN_RATIO = 0.60;
	static String EVENT_WINDOW_TITLE = "KB Event Details";
	static String SUBMISSION_WINDOW_TITLE = "Submit to KB";

	private final HBox hBox = new HBox();
	private final AuditForm auditForm = new AuditForm();
	final OrganismInfo organism;
	final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
	final SimpleBooleanProperty editableProperty;

	AbstractKbPane(OrganismInfo organism, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean editable) {
		this.organism = organism;
		this.sampleLinkHandler = sampleLinkHandler;
		editableProperty = new SimpleBooleanProperty(editable);
	}

	public HBox build() {
		createAndSetForms();
		initComponents();
		// This runs after the forms are built, so their editable listeners already exist and every
		// control gets the starting state.
		setEditable(editableProperty.get());
		connectModelToFormsView();
		return hBox;
	}

	abstract void createAndSetForms();
	abstract void connectModelToFormsView();

	private void initComponents() {
		hBox.getStylesheets().add(UIResources.getResourceUrl("stylesheets/kbsubmission.css").toString());

		setWindowSize();
		hBox.setSpacing(15.0);

		GridPane basicForm = getBasicForm().build();
		GridPane detailedForm = getDetailedForm().build();

		hBox.getChildren().add(basicForm);
		hBox.getChildren().add(detailedForm);
		// Only the detailed form grows, so extra width goes to it and the basic form keeps its
		// preferred width.
		HBox.setHgrow(detailedForm, Priority.ALWAYS);
	}

	private void setEditable(boolean editable) {
		getBasicForm().setEditable(editable);
		getDetailedForm().setEditable(editable);
	}

	private void setWindowSize() {
		Dimension2D dim = DialogUtil.getProportionalScreenDimension(KB_PANE_TO_SCREEN_RATIO, KB_PANE_TO_SCREEN_RATIO);
		hBox.setPrefSize(dim.getWidth(), dim.getHeight());
	}

	public abstract String getWindowTitle();
	abstract AbstractKbBasicForm getBasicForm();
	abstract AbstractKbDetailedForm getDetailedForm();
	public AuditForm getAuditForm() { return auditForm; }

	public ObservableBooleanValue canSubmit() { return getBasicForm().canSubmit(); }

	<T> ObservableList<T> asObservableList(Collection<T> list) {
		ObservableList<T> observableList;
		// A null input gives a new empty list, and an ObservableList is returned as is. Any other
		// List is wrapped, so changes write through to it. Any other collection is copied.
		if (list == null) {
			observableList = FXCollections.observableArrayList();
		} else if (list instanceof ObservableList) {
			observableList = (ObservableList<T>) list;
		} else if (list instanceof List) {
			observableList = FXCollections.observableList((List<T>) list);
		} else {
			observableList = FXCollections.observableArrayList(list);
		}
		return observableList;
	}

	<T> ObservableSet<T> asObservableSet(Collection<T> coll) {
		ObservableSet<T> observableSet;
		// The cases match asObservableList: null gives an empty HashSet-backed set, and a Set is
		// wrapped. Any other collection is copied into a HashSet, which drops duplicates.
		if (coll == null) {
			observableSet = FXCollections.observableSet(new HashSet<T>());
		} else if (coll instanceof ObservableSet) {
			observableSet = (ObservableSet<T>) coll;
		} else if (coll instanceof Set) {
			observableSet = FXCollections.observableSet((Set<T>) coll);
		} else {
			observableSet = FXCollections.observableSet(new HashSet<T>(coll));
		}
		return observableSet;
	}

	<K extends Enum<K>, V> ObservableMap<K, V> asObservableEnumMap(Map<K, V> map, Class<K> clazz) {
		// EnumMap needs the key class because it cannot get its key type from a null or empty map.
		// Entries are always copied, so the result never writes through to the given map.
		ObservableMap<K, V> observableMap = FXCollections.<K, V>observableMap(new EnumMap<K, V>(clazz));
		if (map != null) {
			observableMap.putAll(map);
		}
		return observableMap;
	}

}
