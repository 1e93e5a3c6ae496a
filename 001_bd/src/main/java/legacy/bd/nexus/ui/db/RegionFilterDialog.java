/*
 * Builds a modal dialog with two exclusive radio buttons, preselected from the shared database
 * options. OK writes the choice back into those options and closes the dialog; Cancel closes it
 * without writing.
 */
package legacy.bd.nexus.ui.db;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import legacy.bd.nexus.options.OptionsData;

/** The region query settings: whether a query looks at the clicked position or at the call region under it. */
public class RegionFilterDialog extends JDialog {

    public RegionFilterDialog(Frame owner) {
        super(owner, "Region Query Settings", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The options object is fetched once here and is the same object the OK handler writes to.
        final OptionsData.DatabaseOptions options = OptionsData.getInstance().getDatabaseOptions();

        final JRadioButton region = new JRadioButton("Query the call region under the click");
        final JRadioButton point = new JRadioButton("Query the clicked position only");
        // The group makes the two buttons exclusive, so the state of point alone decides the
        // setting.
        ButtonGroup group = new ButtonGroup();
        group.add(region);
        group.add(point);
        (options.usePointBasedQuerying() ? point : region).setSelected(true);

        JPanel choices = new JPanel(new GridLayout(0, 1));
        choices.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        choices.add(region);
        choices.add(point);

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // Only point's state is stored: false means the region button was chosen.
            options.setPointBasedQuerying(point.isSelected());
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(choices, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The dialog is packed first so its size is known when it is centred on the owner.
        pack();
        setLocationRelativeTo(owner);
    }
}
