/*
 * Shows one profile row: a fixed 140-pixel left column holding the label component and a filled
 * right column holding either an animated loading view or the scene component. The row height sits
 * in one field and is written as a fixed-height MigLayout constraint on both children and, through
 * setHeight, on this panel inside its parent layout. setScene replaces the loading view with the
 * real scene once it exists, and after that setHeight targets the scene instead of the loading
 * view.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.cn.drilldown.callmodel.CompilationIcon;
import bd.nexus.view.profileview.label.AbstractAggregateProfileLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProfileRowPanel <T extends AbstractAggregateProfileLabel>  extends JPanel{


    static final int DEFAULt_MAX_HIEGHT = 200;
    static final int DEFAULT_MIN_HIEGHT = 10;
    private int height;
    protected T nameComp;
    private final MigLayout layout;
    private Component scene;
    private JPanel loadingView;
    private CompilationIcon loadingIcon;
    private final String extraConstraints;
    /**
     * Lower bound used by boundSetH; the upper bound is always DEFAULt_MAX_HIEGHT.
     */
    private int minH = DEFAULT_MIN_HIEGHT;
    public static final int LEFT_WIDTH = 140;

    public ProfileRowPanel(T nameComp, Component scene, int initHeight, String extraConstraints) {
        this.nameComp = nameComp;
        this.scene = scene;

        height = initHeight;
        this.extraConstraints = extraConstraints;
        // Column 0 is pinned to LEFT_WIDTH by the "!" suffix; column 1 and the single row fill the
        // rest of the panel.
        layout = new MigLayout("ins 0, gap 0, fill", "["+LEFT_WIDTH+"!][fill]" , "[fill]");
        initComps();
    }

    private void initComps() {
        setLayout(layout);
        setOpaque(false);
        add(nameComp, makeComponentConstraints());
        initLoadingView();
        if (scene == null) {
            add(loadingView, makeComponentConstraints());
        } else {
            add(scene, makeComponentConstraints());
        }
    }

    /**
     * Builds the loading view: a label with an animated progress icon
     * that repaints the loadingView.
     */
    private void initLoadingView() {
        // The icon's repaint is redirected to loadingView so each progress frame redraws the panel
        // that shows it.
        loadingIcon = new CompilationIcon() {
            @Override
            protected void repaint(){
                loadingView.repaint();
            }
        };
        loadingIcon.startProgress();
        JLabel loadingLabel = new JLabel();
        loadingLabel.setIcon(loadingIcon);
        loadingView = new JPanel();
        loadingView.setOpaque(false);
        // A GridBagLayout with one child centres the label inside loadingView.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.CENTER;
        layout.setConstraints(loadingView, constraints);
        loadingView.setLayout(layout);
        loadingView.add(loadingLabel);
    }


    /**
     * The icon is stopped before the loading view is removed, so it stops requesting repaints of a
     * panel that is no longer shown.
     */
    void setScene(Component scene) {
        loadingIcon.stop();
        remove(loadingView);
        this.scene = scene;
        add(scene, makeComponentConstraints());
    }

    int getManualHeight() {
        return height;
    }

    /**
     * parentLayout must be the layout of the container holding this row, because the row's own
     * height constraint is set there.
     */
    void setHeight(int newh, MigLayout parentLayout) {
        boundSetH(newh);
        parentLayout.setComponentConstraints(this, makeFullConstraint());
        layout.setComponentConstraints(nameComp, makeComponentConstraints());
        if (scene == null) {
            layout.setComponentConstraints(loadingView, makeComponentConstraints());
        } else {
            layout.setComponentConstraints(scene, makeComponentConstraints());
        }
    }

    void setMinH(int h) {
        minH = h;
    }

    /**
     * Example with minH 10: 5 becomes 10, 80 stays 80, 350 becomes 200. The constructor's
     * initHeight is used as given until this runs.
     */
    private void boundSetH(int newh) {
        if (newh < minH) {
            height = minH;
        } else {
            height = Math.min(newh, DEFAULt_MAX_HIEGHT);
        }
    }

    /**
     * With height 60 this yields "height 60!, grow", which fixes each child at the row height.
     */
    private String makeComponentConstraints() {
        return "height "+height+"!, grow";
    }

    /**
     * With height 60 and extraConstraints "wrap" this yields "height 60!, wrap". A negative height
     * leaves out the height part.
     */
    public String makeFullConstraint() {
        StringBuilder b = new StringBuilder();
        if (height >= 0) {
            b.append("height ");
            b.append(height);
            b.append("!");
        }
        if (extraConstraints != null && !extraConstraints.isEmpty()) {
            b.append(", ");
            b.append(extraConstraints);
        }
        return b.toString();
    }

    public T getLabelKey() {
        return nameComp;
    }
}
