/*
 * Builds the legend row under the karyotype: a colored swatch and label for each of TAI, LOH and
 * LST, then a checkbox bound both ways to the shared hide flag. Swatch shapes follow the marks
 * drawn, tall and narrow for the side strips and wide and flat for the breakpoint bars.
 */
package bd.nexus.view.cn.drilldown.hrd;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class HrdLegendPanel extends JPanel {

    HrdLegendPanel(
            HrdConfig config, HrdDisplayCoordinator displayCoordinator) {
        initComponents(config, displayCoordinator);
    }

    private void initComponents(
            HrdConfig config,
            HrdDisplayCoordinator displayCoordinator) {
        setLayout(new MigLayout());
        add(createColoredRectangle(3, 15, config.getTaiColor()), "gapleft 25");
        add(createLabel("TAI", config), "gapleft 2");
        add(createColoredRectangle(3, 15, config.getLohColor()), "gapleft 20");
        add(createLabel("LOH", config), "gapleft 2");
        add(createColoredRectangle(17, 2, config.getLstColor()), "gapleft 15");
        add(createLabel("LST", config), "gapleft 1");
        add(createHideCnSnpCheckBox(config, displayCoordinator), "gapleft 20");
    }

    private JLabel createLabel(String text, HrdConfig config) {
        JLabel label = new JLabel(text);
        label.setFont(config.getChrLabelFont());
        return label;
    }
    
    private JPanel createColoredRectangle(int width, int height, Color color) {
        return createColoredRectangle(new Dimension(width, height), color);
    }
    
    /**
     * Minimum, preferred and maximum sizes are all set so the layout keeps the swatch at exactly
     * this size.
     */
    private JPanel createColoredRectangle(Dimension dimension, Color color) {
        JPanel rect = new JPanel();
        rect.setMinimumSize(dimension);
        rect.setPreferredSize(dimension);
        rect.setMaximumSize(dimension);
        rect.setBackground(color);
        rect.setOpaque(true);
        return rect;
    }

    private JCheckBox createHideCnSnpCheckBox(
            HrdConfig config,
            HrdDisplayCoordinator displayCoordinator) {
        JCheckBox checkBox = new JCheckBox(
                REMOVE_CN_SNP_LABEL, displayCoordinator.isHideCnSnpCalls());
        checkBox.setFont(config.getChrLabelFont());
        checkBox.setOpaque(false);
        // User clicks go to the coordinator, and the listener below pushes flag changes made
        // elsewhere back to the box. No loop forms: the coordinator only notifies on a real
        // change, and setSelected with the box's current state fires no item event.
        checkBox.addItemListener(e -> displayCoordinator.setHideCnSnpCalls(
                checkBox.isSelected()));
        displayCoordinator.addChangeListener(
                e -> checkBox.setSelected(displayCoordinator.isHideCnSnpCalls()));
        return checkBox;
    }
    
    private static final String REMOVE_CN_SNP_LABEL = "Remove CNV & AOH Events";

}
