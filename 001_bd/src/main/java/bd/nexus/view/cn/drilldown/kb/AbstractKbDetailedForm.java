/*
 * Base for the right-hand detailed form: it owns an example-cases editor filled by
 * connectExampleCases and tags its grid with the detailed-form style.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ExampleCaseInfo;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;

abstract class AbstractKbDetailedForm extends AbstractKbForm {
	ExampleCasesEditorPane exampleCasesEditorPane;

	AbstractKbDetailedForm(BooleanProperty editableProperty, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler) {
		super(editableProperty);
		// The editor receives the editable value as it is at construction, not the property
		// itself.
		this.exampleCasesEditorPane = new ExampleCasesEditorPane(editableProperty.get(), sampleLinkHandler);
	}

	void connectExampleCases(ObservableList<ExampleCaseInfo> exampleCases) {
		exampleCasesEditorPane.setItems(exampleCases);
	}

	@Override
	void initComponents() {
		super.initComponents();
		pane.getStyleClass().add("detailed-form");
	}

}
