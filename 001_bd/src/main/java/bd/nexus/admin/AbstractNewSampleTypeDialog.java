/*
 * Shows a modal dialog that asks for a new sample type's name, sample class and External and
 * Include ChrM flags, then hands these to a subclass that builds the SampleTypeModel.
 * getSampleTypeModelFromDialog shows the dialog, which blocks until OK or Cancel hides it; on OK
 * the name is checked and the widget values are copied into a NewSampleTypeOption. Only a checked
 * result reaches createInitialSampleTypeModel, and the model comes back marked dirty; every other
 * outcome yields null. One subclass creates a fresh type with the current data type and build; the
 * other copies an existing type under a new name.
 */
package bd.nexus.admin;

import bd.common.util.Lists;
import bd.dbentities.DomainConstants;
import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SimpleOrganismInfo$;
import bd.nexus.datatype.OgmVcfFileType;
import bd.uiutil.ComboWithDisabledItems;
import bd.uiutil.RestrictedTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import scala.Option;
import scala.collection.JavaConversions;

public abstract class AbstractNewSampleTypeDialog {
    
    /**
     * INITIAL is set before each showing and stays if the dialog is hidden without OK or Cancel;
     * ERROR means OK was pressed but the name was rejected.
     */
    private static enum Result {INITIAL, CANCELED, ERROR, SUCCESS};
    private static class NewSampleTypeOption {
        public String name;
        public boolean external;
        public String sampleClass;
        public boolean includeChrM;

    }

    private String title;
    private JPanel content;
    protected JTextField field;
    protected JComboBox<String> sampleClassCbx;
    protected JCheckBox externalCheckbox;
    protected JCheckBox mitoCheckbox;
    protected JButton ok;
    protected JButton cancel;
    private JDialog dialog;
    
    /**
     * Written by the button listeners while the modal dialog is open and read by showDialog after
     * setVisible returns.
     */
    private Result state = Result.INITIAL;
    /**
     * Holds the options from the last valid OK; approveResult also checks state, so an old value
     * is not reused after a later cancel.
     */
    private NewSampleTypeOption resultOption = null;
    
    /**
     * initComponents runs here, before subclass constructors set their own fields, so building the
     * widgets must not depend on subclass state.
     */
    public AbstractNewSampleTypeDialog(String dialogTitle, Container parent, boolean initExt) {
        title = dialogTitle;
        
        initComponents(parent, initExt);
    }
    
    protected abstract SampleTypeModel createInitialSampleTypeModel(NewSampleTypeOption newStOptions);
        
    protected void setField(String val) {
        field.setText(val);
    }
    
    /**
     * Returns null for cancel, a rejected name or a dialog closed another way.
     */
    public SampleTypeModel getSampleTypeModelFromDialog(List<String> existingSampleTypeNames) {
        Result result = showDialog(existingSampleTypeNames);
        if (result == Result.SUCCESS) {
            return approveResult();
        } else {
            return null;
        }
    }
    
    private void initComponents(Container parent, boolean extInit) {
        constructContent(extInit);
        constructDialog(parent, content);
        // Gives OK the same size as Cancel.
        ok.setPreferredSize(cancel.getPreferredSize());
        ok.setSize(cancel.getPreferredSize());
    }
    
    private void constructContent(boolean extInit) {
        content = new JPanel(new MigLayout());

        field = new RestrictedTextField();
        field.setColumns(25);
        field.selectAll();
        List<String> enabled = LicenseInfo.instance().getLicensedClasses();
        // With no licensed sample class the constructor throws and no dialog is built.
        if (enabled.isEmpty()) {
            throw new CompletionException("Your license doesn't include any allowed sample class");
        }

        sampleClassCbx = new ComboWithDisabledItems<>(SampleClass.NAMES(), 
                enabled, JavaConversions.asJavaMap(DomainConstants.SAMPLE_CLASS_DISPLAY_NAME_MAP()));
        
        externalCheckbox = new JCheckBox("External");
        externalCheckbox.setSelected(extInit);
        // Only users for whom isBiodiscovery is true see the External option; for others it keeps
        // its initial value.
        externalCheckbox.setVisible(NexusUser.user().isBiodiscovery());
        
        mitoCheckbox = new JCheckBox("Include ChrM");
        
        ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding the modal dialog makes setVisible(true) in showDialog return, which then
                // reads this state.
                state = Result.SUCCESS;
                dialog.setVisible(false);
            }
        });
        
        cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                state = Result.CANCELED;
                dialog.setVisible(false);
            }
        });
        
        content.add(new JLabel("Name:"), "split, align left");
        content.add(field, "wrap, span, align left");
        
        content.add(new JLabel("Sample class: "), "split, align left");
        content.add(sampleClassCbx, "grow, align left, wrap");

        content.add(mitoCheckbox);
        content.add(externalCheckbox, "span, align right, wrap");

        // The MigLayout "cancel" and "ok" tags let the layout order the two buttons by platform
        // convention.
        content.add(cancel,    "tag cancel, split, align right");
        content.add(ok, "tag ok, align right");
    }
    
    private void constructDialog(Container parent, JPanel content) {
        dialog = new JDialog(SwingUtilities.getWindowAncestor(parent));
        dialog.setTitle(title);
        dialog.setModal(true);
        dialog.setResizable(false);
        dialog.getContentPane().add(content);
        dialog.pack();
        UIUtil.addEscapeListener(dialog);
        // Enter activates OK, which goes through the same name check.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setLocationRelativeTo(parent);
    }
    
    private Result showDialog(List<String> existingSampleTypeNames) {
        state = Result.INITIAL;
        // Blocks here because the dialog is modal.
        dialog.setVisible(true);
        if (state == Result.SUCCESS) {
            String name = field.getText();
            if (validateRetval(name, existingSampleTypeNames, dialog.getParent())) {
                NewSampleTypeOption requestOption = new NewSampleTypeOption();
                requestOption.name = name;
                requestOption.external = externalCheckbox.isSelected();
                requestOption.sampleClass = (String)sampleClassCbx.getSelectedItem();
                requestOption.includeChrM = mitoCheckbox.isSelected();
                resultOption = requestOption;
            } else {
                // The dialog is not shown again after a rejected name; the caller gets null.
                state = Result.ERROR;
            }
        }
        return state;
    }
    
    private SampleTypeModel approveResult() {
        if (state == Result.SUCCESS && resultOption != null) {
            SampleTypeModel t = createInitialSampleTypeModel(resultOption);
            // A new or copied type is marked dirty from the start.
            t.isDirty = true;
            return t;
        } else {
            throw new CompletionException("Could not get sample type from dialog without successful state");
        }
    }

    private boolean validateRetval(String name, List<String> existingSampleTypeNames, Component parentComp) {
        // Rejects null, empty or whitespace-only names, for example "   ".
        if (name == null || name.trim().length() == 0) {
            String err = "Sample type with no name.";
            JOptionPane.showMessageDialog(parentComp, err, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // The duplicate check goes through Lists.containsIgnoreCase, and the error quotes the name
        // as typed.
        if (Lists.containsIgnoreCase(existingSampleTypeNames, name)) {
            String err = "\"" + name + "\" already exists.";
            JOptionPane.showMessageDialog(parentComp, err, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }
    
    
    /**
     * Builds a fresh human sample type on the build passed in; External starts checked exactly
     * when isBiodiscovery is true.
     */
    public static class CreateNewSampleTypeDialog extends AbstractNewSampleTypeDialog {
        private String currentDataType;
        private String buildId;
        private String human;
        private SampleTypeModel.PreloadParameters preload;
        Map<String, List<String>> allowedDataTypesBySampleClass;
        
        public CreateNewSampleTypeDialog(Container parent, String currentDataType, String currentBuild, Map<String, List<String>> allowedDataTypesBySampleClass, 
                SampleTypeModel.PreloadParameters currentPreload) {
            super("New Sample Type", parent, NexusUser.user().isBiodiscovery());
            this.currentDataType = currentDataType;
            buildId = currentBuild;
            human = SimpleOrganismInfo$.MODULE$.HUMAN();
            preload = currentPreload;
            this.allowedDataTypesBySampleClass = allowedDataTypesBySampleClass;
        }

        @Override
        protected SampleTypeModel createInitialSampleTypeModel(NewSampleTypeOption newStOptions) {
            // An external type gets an empty data type and blank manufacturer and platform; both
            // branches then set the CNV, SNV and SV flags from the model's init methods.
            if (newStOptions.external) {
                SampleTypeModel t = SampleTypeModel.createNew(
                        newStOptions.name, human, buildId, Option.empty(), "", true, newStOptions.sampleClass, 
                        newStOptions.includeChrM, preload);
                t.setManufacturer("");
                t.setPlatform("");
                t.setHasCNV(t.initCN());
                t.setHasSNV(t.initSeqVar());
                t.setHasSv(t.initSv());
                return t;
            } else {
                // The data type is the OGM VCF type for the OGM class, otherwise the current one;
                // allowedDataType then falls back to the class's first allowed type. Example:
                // current type "X" with allowed ["A","B"] gives "A".
                String allowedDataType = allowedDataType(getInitialDataType(newStOptions.sampleClass), newStOptions.sampleClass);
                
                SampleTypeModel t = SampleTypeModel.createNew(
                        newStOptions.name, human, buildId, Option.empty(), allowedDataType, false, newStOptions.sampleClass, 
                        newStOptions.includeChrM, preload);
                t.setHasCNV(t.initCN());
                t.setHasSNV(t.initSeqVar());
                t.setHasSv(t.initSv());
                return t;
            }
        }
        
        /**
         * Throws for a class that has no entry in the map; an empty list for the class makes
         * get(0) throw IndexOutOfBoundsException.
         */
        private String allowedDataType(String dataType, String sampleClass) {
        	List<String> allowedDataTypes = this.allowedDataTypesBySampleClass.get(sampleClass);
        	if (allowedDataTypes == null) {
        		throw new IllegalArgumentException("Sample class \"" + sampleClass + "\" doesn't exist in allowed data types");
        	}
        	
        	if (allowedDataTypes.contains(dataType)) {
        		return dataType;
        	} else {
        		return allowedDataTypes.get(0);
        	}
        }
        
        private String getInitialDataType(String sampleClassName) {
            if (SampleClass.OGM().equals(sampleClassName)) {
                return OgmVcfFileType.NAME();
            } else {
                return currentDataType;
            }
        }

    }
    
    /**
     * External starts checked only when isBiodiscovery is true and the source type is external.
     */
    public static class CreateCopySampleTypeDialog extends AbstractNewSampleTypeDialog {
        private SampleTypeModel toCopy;
        
        public CreateCopySampleTypeDialog(Container parent, SampleTypeModel toCopy) {
            super("Copy " + toCopy.getLabel(), parent, NexusUser.user().isBiodiscovery() && toCopy.isExternal());
            setCopy(toCopy);
        }
        
        /**
         * Sample class and ChrM are shown but locked to the source's values.
         */
        private void setCopy(SampleTypeModel toCopy) {
            this.toCopy = toCopy;
            setField(toCopy.getLabel());
            sampleClassCbx.setSelectedItem(toCopy.getSampleClass());
            sampleClassCbx.setEnabled(false);
            
            mitoCheckbox.setSelected(toCopy.getIncludeChrM());
            mitoCheckbox.setEnabled(false);
        }

        @Override
        protected SampleTypeModel createInitialSampleTypeModel(NewSampleTypeOption newStOptions) {
            // Only the new name from the dialog is used; the other options in newStOptions are
            // ignored.
            return SampleTypeModel.createCopy(toCopy, newStOptions.name);
        }
    }
}
