/*
 * Base for Swing actions on the sample review screen, holding the SampleReviewController they
 * share.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import javax.swing.AbstractAction;

public abstract class SampleReviewAction extends AbstractAction {
    protected SampleReviewController controller;

    public SampleReviewAction(String name, SampleReviewController controller) {
        super(name);
        this.controller = controller;
    }
}
