/*
 * Lets a gene panel control receive the handler it sends commands to.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

public interface GenePanelControlInterface {
    void acceptControlHandler(GenePanelControlHandler controlHandler);
}
