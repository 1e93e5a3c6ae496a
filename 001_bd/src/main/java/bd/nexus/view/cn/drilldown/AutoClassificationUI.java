/*
 * Asks the user to confirm auto-classification rules and shows an indeterminate progress monitor
 * while one rule's worker runs. startRuleHandler creates and starts a RuleHandler, which starts
 * the worker and a repeating 60 ms Swing timer that polls the monitor for a user cancel. cancel
 * stops the worker and ends the handler. releaseRuleHandler calls end on currentRule without a
 * null check, so it must follow a startRuleHandler call.
 */
package bd.nexus.view.cn.drilldown;

import bd.common.util.StringUtil;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import legacy.bd.nexus.ui.ProgressMonitor;

public class AutoClassificationUI {
    private Component dialogParent;
    private RuleHandler currentRule;

    public AutoClassificationUI(Component dialogParent) {
        this.dialogParent = dialogParent;
    }

    class RuleHandler {
        private ProgressMonitor ruleProgress;

        private final BdProgresslessWorker<?> ruleWorker;

        private final String ruleName;

        /**
         * Makes end() idempotent, so a user cancel followed by releaseRuleHandler closes the
         * monitor and stops the timer only once.
         */
        private boolean ended = false;

        RuleHandler(String ruleName, BdProgresslessWorker<?> worker) {
            this.ruleWorker = worker;
            this.ruleName = ruleName;
        }

        /**
         * Initialized before the constructor body runs; it is not started until start(), by which
         * time ruleProgress exists for the callback to read.
         */
        private final Timer cancelMonitor = new Timer(60, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (ruleProgress.isCanceled()) cancel();
            }});

        void cancel() {
            ruleWorker.cancel(true);
            end();
        }

        void start() {
            ruleProgress = new ProgressMonitor(
                    dialogParent,
                    "Running auto-classification: ",
                    ruleName,
                    1, 1);

            ruleWorker.start();

            cancelMonitor.setRepeats(true);
            cancelMonitor.start();

            ruleProgress.setIndeterminate(true);
        }

        void end() {
            if (!ended) {
                ended = true;
                if (ruleProgress != null) ruleProgress.close();
                cancelMonitor.stop();
            }
        }
    }


    public boolean shouldRunAutoClassification(Set<String> rules, int eventCount) {
        // For example, two rules and three events give "Should run auto-classifications" followed
        // by the rules joined with commas, then " on affected events?" on a new line.
        String these = eventCount == 1 ? "this event" : "affected events";
        
        StringBuilder msgBuilder = new StringBuilder("Should run auto-classification");
        
        if (rules.size() > 1) msgBuilder.append("s");
        
        msgBuilder
        	.append(" ")
        	.append(StringUtil.separate(rules, ","))
            .append("\n")
            .append(" on ")
            .append(these)
            .append("?");
        
        int result = JOptionPane.showConfirmDialog(dialogParent, msgBuilder.toString(), "Confirm", JOptionPane.YES_NO_OPTION);

        return result == JOptionPane.YES_OPTION;
    }


    public void startRuleHandler(String ruleName, BdProgresslessWorker<?> worker) {
        currentRule = new RuleHandler(ruleName, worker);
        currentRule.start();
    }

    public void releaseRuleHandler() {
        currentRule.end();
        currentRule = null;
    }
}
