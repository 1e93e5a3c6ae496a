/*
 * Holds the single hide-CN/SNP flag shared by a karyotype panel, its chromosome elements and the
 * legend checkbox, and tells registered listeners when it changes. Listeners run in registration
 * order and all receive the same ChangeEvent instance.
 */
package bd.nexus.view.cn.drilldown.hrd;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HrdDisplayCoordinator {
    
    private final ArrayList<ChangeListener> changeListeners = new
        ArrayList<ChangeListener>();
    private final ChangeEvent changeEvent = new ChangeEvent(this);
    private boolean hideCnSnpCalls;
        
    HrdDisplayCoordinator(boolean hideCnSnpCalls) {
        this.hideCnSnpCalls = hideCnSnpCalls;
    }
    
    void setHideCnSnpCalls(boolean hideCnSnpCalls) {
        // Notifies only on a real change, which stops the checkbox and this flag from echoing
        // updates back and forth.
        if (this.hideCnSnpCalls != hideCnSnpCalls) {
            this.hideCnSnpCalls = hideCnSnpCalls;
            notifyChangeListeners();
        }
    }
    
    void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    private void notifyChangeListeners() {
        for (ChangeListener changeListener : changeListeners) {
            changeListener.stateChanged(changeEvent);
        }
    }

    public ArrayList<ChangeListener> getChangeListeners() {
        return changeListeners;
    }
    
    public ChangeEvent getChangeEvent() {
        return changeEvent;
    }

    public boolean isHideCnSnpCalls() {
        return hideCnSnpCalls;
    }

}
