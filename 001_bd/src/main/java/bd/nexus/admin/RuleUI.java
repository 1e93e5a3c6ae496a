/*
 * Holds the editing state of one decision-tree rule: its name, its last loaded or synced source,
 * an RSyntaxTextArea with keyword autocomplete and a Scala "Format" action, and an optional
 * backing Rule. An entry made from a name has no Rule until update() creates one through the
 * sample type and registers it with the panel. Document edits mark the panel dirty only while
 * loaded is true; load turns the flag off while it replaces the text. The completion provider
 * looks at the word being typed to offer event classifications, region lists, attribute names or
 * labels, or the fixed keyword list.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.newregions.RegionList;
import bd.nexus.admin.SampleTypeModel.Rule;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

import scala.Option;

import scalariform.ScalaVersions;
import scalariform.formatter.ScalaFormatter$;
import scalariform.formatter.preferences.FormattingPreferences$;

class RuleUI{
    private final RSyntaxTextArea editor = new RSyntaxTextArea();
    private final JScrollPane scrollPane = new RTextScrollPane(editor);
    private final DocumentListener docListener = new RuleDocumentListener();
    private final RuleDefinitionPanel ruleDefinitionPanel;

    /**
     * Null for an entry created by name until the first update().
     */
    private Rule rule; //may be null
    private String ruleName;
    /**
     * Not live: set by load, the constructor, the Format action and update(), not on every
     * keystroke. It is null for a name-built entry until update.
     */
    private String sourceCode;
    /**
     * Gates RuleDocumentListener. While false, text changes do not mark the panel dirty.
     */
    private boolean loaded;
    /**
     * -1 means the count is unknown, which the panel treats as "samples may exist".
     */
    private int sampleCount = -1;

    private static final List<String> AUTOCOMPLETE_KEYWORDS = createAutocompleteKeywords();

    /**
     * The listener is added only after the initial setText, so loading the rule's source does not
     * mark anything dirty. select(0, 0) moves the caret to the start.
     */
    RuleUI(final RuleDefinitionPanel ruleDefinitionPanel, final Rule rule) {
        this.ruleDefinitionPanel = ruleDefinitionPanel;
        this.rule = rule;
        ruleName = rule.getRuleName();
        sourceCode = rule.getSourceCode();
        initializeEditor();
        editor.setText(sourceCode);
        editor.getDocument().addDocumentListener(docListener);
        if (sourceCode.length()>0) {
            editor.select(0, 0);
        }
        loaded = true;
    }

    /**
     * Starts with an empty editor, no Rule and a null sourceCode.
     */
    RuleUI(final RuleDefinitionPanel ruleDefinitionPanel, final String name) {
        this.ruleDefinitionPanel = ruleDefinitionPanel;
        ruleName = name;
        initializeEditor();
        editor.getDocument().addDocumentListener(docListener);
        loaded = true;
    }

    private void initializeEditor() {
        editor.setAntiAliasingEnabled(true);

        editor.getPopupMenu().add(new JSeparator());

        editor.getPopupMenu().add(new AbstractAction("Format") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final FormattingPreferences$ o = FormattingPreferences$.MODULE$;
                // Runs scalariform with default preferences. Option.apply(null) yields None,
                // indent level 0 and the default Scala version. The new text replaces the editor
                // contents while loaded is true, so formatting marks the panel dirty.
                sourceCode = ScalaFormatter$.MODULE$.format(editor.getText(), o, Option.apply(null), 0, ScalaVersions.DEFAULT_VERSION());
                setEditorText(sourceCode);
            }
        });

        final KeywordCompletionProvider provider = new KeywordCompletionProvider();
        // Completion pops up after a letter or after "(".
        provider.setAutoActivationRules(true, "(");
        for (final String keyword : AUTOCOMPLETE_KEYWORDS) {
            provider.addCompletion(new BasicCompletion(provider, keyword));
        }

        final AutoCompletion ac = new AutoCompletion(provider);
        ac.setAutoActivationEnabled(true);
        // The popup is shown even when only one completion matches, instead of inserting it.
        ac.setAutoCompleteSingleChoices(false);
        ac.install(editor);

    }

    private void setEditorText(String sourceCode) {
        editor.setText(sourceCode);
        if (sourceCode.length()>0) {
            editor.select(0, 0);
        }
    }

    private class RuleDocumentListener implements DocumentListener {

        /**
         * Every insert, remove or attribute change funnels here.
         */
        void apply() {
            if (loaded) {
                ruleDefinitionPanel.markDirty();
            }
        }

        @Override
        public void insertUpdate(DocumentEvent documentEvent) {
            apply();
        }

        @Override
        public void removeUpdate(DocumentEvent documentEvent) {
            apply();
        }

        @Override
        public void changedUpdate(DocumentEvent documentEvent) {
            apply();
        }
    }

    private class KeywordCompletionProvider extends DefaultCompletionProvider {

        private static final String Q = "\"";

        @Override
        public String getAlreadyEnteredText(JTextComponent comp) {
            // Strips leading parentheses, so "((CLASSIFY" becomes "CLASSIFY" and the prefix checks
            // below see the function name. The entered text is built from isValidChar characters,
            // so quotes and "(" stay inside it.
            String retVal = super.getAlreadyEnteredText(comp);
            while (retVal.startsWith("(")) {
                retVal = retVal.substring(1);
            }
            return retVal;
        }

        @Override
        protected boolean isValidChar(char ch) {
            return Character.isLetter(ch) || ch=='(' || ch=='"' || ch=='_';
        }

        @Override
        protected List<Completion> getCompletionsImpl(JTextComponent comp) {
            List<Completion> retVal = new ArrayList<>();
            String text = getAlreadyEnteredText(comp);
            if (text != null) {
                // Each classification c gives input "\"c\"" and replacement CLASSIFY("c").
                if (text.startsWith("CLASSIFY")) {
                    final CNEventClassificationModel[] cs = ruleDefinitionPanel.sampleType.getEventClassifications();
                    for (CNEventClassificationModel c : cs) {
                        retVal.add(new ShorthandCompletion(this, Q + c.name() + Q, "CLASSIFY(" + Q + c.name() + Q + ")", null, null));
                    }
                } else if (
                        text.startsWith("SIMILARITY") ||
                        text.startsWith("SIMILAR_CASES") ||
                        text.startsWith("OVERLAP") ||
                        text.startsWith("EVENT_OVERLAP") ||
                        text.startsWith("REGION_OVERLAP") ||
                        text.startsWith("FUSION_MATCH")){
                    // For text REGION_OVERLAP(" the prefix is REGION_OVERLAP, so a list named L is
                    // offered as REGION_OVERLAP("L"). The same pattern covers the other
                    // region-based functions.
                    final String prefix = prefixBeforeParen(text);
                    for (RegionList rl : ruleDefinitionPanel.allRegionLists) {
                        retVal.add(new ShorthandCompletion(this, Q + rl.name() + Q, prefix+"(" + Q + rl.name() + Q + ")", null, null));
                    }
                } else if (text.startsWith("ATTRIBUTE")) {
                    for (final String name : ruleDefinitionPanel.sampleType.getFactorNames()) {
                        final String[] labels = ruleDefinitionPanel.sampleType.getFactorLabels(name);
                        // A factor without labels offers the bare ATTRIBUTE("name") call. A factor
                        // with labels offers one equality test per label.
                        if (labels==null || labels.length == 0) {
                            retVal.add(new ShorthandCompletion(this, Q + name + Q, "ATTRIBUTE(" + Q + name + Q + ")", null, null));
                        } else {
                            for (String label : labels) {
                                retVal.add(new RuleDefinitionPanel.AttributeCompletion(this, Q + label + Q, "ATTRIBUTE(" + Q + name + Q + ") == "+Q+label+Q));
                            }
                        }
                    }
                } else {
                    // Any other word uses the stock keyword completions and skips the filter
                    // below.
                    return super.getCompletionsImpl(comp);
                }
            }

            // Keeps completions whose text starts with the typed text, ignoring case. Attribute
            // label entries are matched by label, so ATTRIBUTE("Ma matches ATTRIBUTE("Male" even
            // though the replacement starts with the factor name.
            List<Completion> filtered = new ArrayList<>();
            for (Completion c : retVal){
                if (c instanceof RuleDefinitionPanel.AttributeCompletion) {
                    if (((RuleDefinitionPanel.AttributeCompletion) c).getLabelText().toLowerCase().startsWith(text.toLowerCase())) {
                        filtered.add(c);
                    }
                } else {
                    if (c.getReplacementText().toLowerCase().startsWith(text.toLowerCase())) {
                        filtered.add(c);
                    }
                }
            }

            return filtered;
        }

    }

    /**
     * Changes only the local name. The Rule is renamed on the next update().
     */
    public void setRuleName(final String name){
        this.ruleName = name;
        ruleDefinitionPanel.markDirty();
    }

    /**
     * Needs a non-null rule; the panel calls it only on entries built from existing rules. finally
     * restores loaded even if setting the text throws.
     */
    public void load(){
        try{
            loaded = false;
            sourceCode = rule.getSourceCode();
            setEditorText(sourceCode);
        } finally {
            loaded = true;
        }
    }

    private String prefixBeforeParen(String text) {
        // Uses the last "(", so SIMILARITY(" gives SIMILARITY. Text without "(" is returned whole.
        final int lastParen = text.lastIndexOf('(');
        if (lastParen != -1){
            return text.substring(0, lastParen);
        } else {
            return text;
        }
    }

    public RSyntaxTextArea getEditor() {
        return editor;
    }

    public String getRuleName() {
        return ruleName;
    }

    public final String getSourceCode() {
        return sourceCode;
    }

    @Override
    public String toString() {
        return ruleName;
    }

    /**
     * Pushes the name and current editor text into the Rule, creating and registering it on the
     * first call, and returns it. The panel calls this on every button check and before apply or
     * save.
     */
    public Rule update() {
        if (rule==null){
            rule = ruleDefinitionPanel.sampleType.createRule(ruleName);
            ruleDefinitionPanel.ruleToUI.put(rule, this);
        } else {
            rule.setRuleName(ruleName);
        }
        sourceCode = editor.getText();
        rule.setSourceCode(sourceCode);
        return rule;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Toggles the text area only; the name and the panel buttons are handled by
     * RuleDefinitionPanel.
     */
    public void setEditable(final boolean editable) {
        editor.setEditable(editable);
    }

    /**
     * Set to -1 before each query and to the real count when it returns.
     */
    public void setSampleCount(final int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * Fixed words for BasicCompletion entries, added in list order to every editor's provider and
     * wrapped so the shared list cannot be changed.
     */
    private static List<String> createAutocompleteKeywords() {
        return Collections.unmodifiableList(Arrays.asList(
                "CLASSIFY",
                "OVERLAP",
                "EVENT_OVERLAP",
                "REGION_OVERLAP",
                "SIMILARITY",
                "SIMILAR_CASES",
                "ATTRIBUTE",
                "CASE",
                "IS",
                "AND",
                "OR",
                "IF",
                "THEN",
                "ELSE",
                "EVENT_SIZE",
                "SCORE",
                "DGV",
                "CHR",
                "CHROMOSOME_RANGE",
                "CHR_START",
                "CHR_END",
                "POSITION",
                "ANY_CN_EVENT_KIND",
                "ANY_SNP_EVENT_KIND",
                "CN_EVENT_KIND",
                "HIGH_COPY_GAIN",
                "CN_GAIN",
                "UNCHANGED",
                "CN_LOSS",
                "HOMOZYGOUS_COPY_LOSS",
                "SNP_EVENT_KIND",
                "TOTAL_ALLELIC_LOSS",
                "AOH",
                "NORMAL_ALLELIC_BALANCE",
                "ALLELIC_IMBALANCE",
                "HETERO_UPD_FATHER",
                "HETERO_UPD_MOTHER",
                "ISO_UPD_FATHER",
                "ISO_UPD_MOTHER",
                "ANY_SEQVAR_EVENT_KIND",
                "SEQVAR_EVENT_KIND",
                "SNV",
                "Insertion",
                "Deletion",
                "Inversion",
                "Indel",
                "Reference",
                "MNV",
                "Duplication",
                "Complex_structural_alteration",
                "Structural_alteration",
                "Tandem_duplication",
                "Translocation_breakend",
                "Mobile_element_insertion",
                "Mobile_element_deletion",
                "Novel_sequence_insertion",
                "Repeat_expansion",
                "Reference_no_call",
                "Unknown",
                "SV_EVENT_KIND",
                "ANY_SV_EVENT_KIND",
                "Inverted_duplication",
                "Inversion_breakpoint",
                "Interchr_translocation",
                "Intrachr_fusion",
                "FUSION_MATCH"
        ));

    }
}
