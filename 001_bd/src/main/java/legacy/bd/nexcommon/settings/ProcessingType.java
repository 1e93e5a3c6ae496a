package legacy.bd.nexcommon.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * A named set of processing settings: parameters of the type itself and an ordered list of steps.
 * The id is the name the settings are saved under; the name is the kind of processing.
 * <p>
 * Saved as XML: {@code <kind name= id=>} with {@code <procParam name= value=/>} children and
 * {@code <step name= operation=>} children holding {@code <param name= value=/>} (the step's
 * common parameters, then those of its selected operation type).
 */
public class ProcessingType {

    static final String NAME = "name";
    static final String VALUE = "value";
    static final String ID = "id";
    static final String PROC_PARAM = "procParam";
    static final String STEP = "step";
    static final String OPERATION = "operation";
    static final String PARAM = "param";

    private String id;
    private final String name;
    private final ParamValues params;
    /**
     * Keyed by step name in insertion order. A repeated name replaces the earlier step but keeps
     * the earlier position.
     */
    private final Map<String, StepAdapter<?>> steps = new LinkedHashMap<>();

    public ProcessingType(String id, String name, ParamValues params, List<StepAdapter<?>> steps) {
        this.id = id;
        this.name = name;
        this.params = params;
        for (StepAdapter<?> s : steps) {
            this.steps.put(s.getName(), s);
        }
    }

    /** A deep copy of other: same id and name, copies of its parameters and steps. */
    protected ProcessingType(ProcessingType other) {
        this.id = other.id;
        this.name = other.name;
        // Parameters and steps are copied so that editing the clone leaves this type's tables
        // unchanged.
        this.params = other.params.copy();
        for (StepAdapter<?> s : other.steps.values()) {
            this.steps.put(s.getName(), s.copy());
        }
    }

    /** A deep copy; subclasses return their own type. */
    public ProcessingType cloneType() {
        return new ProcessingType(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** The type's own parameters (the live table, edits change this type), read-only when viewOnly. */
    public ParamValues getParamTableModel(boolean viewOnly) {
        // Sets the flag on the shared table itself, so it stays set for everyone else using this
        // type until the next call.
        params.setEditable(!viewOnly);
        return params;
    }

    public String[] getStepNames() {
        return steps.keySet().toArray(new String[0]);
    }

    /** The named step, or null when this type has no such step. */
    public StepAdapter<?> getStepAdapter(String stepName) {
        return steps.get(stepName);
    }

    /** Whether both types have the named step with equal settings (or both lack it). */
    public boolean equalStepAdapter(String stepName, ProcessingType other) {
        StepAdapter<?> mine = getStepAdapter(stepName);
        StepAdapter<?> theirs = other.getStepAdapter(stepName);
        if (mine == null || theirs == null) {
            return mine == null && theirs == null;
        }
        return mine.equalParams(theirs);
    }

    public Element toElement(Document doc, String tag) {
        Element root = doc.createElement(tag);
        root.setAttribute(NAME, name);
        // Without an id, the attribute is left out and restoring keeps the current id.
        if (id != null) {
            root.setAttribute(ID, id);
        }
        appendParams(doc, root, PROC_PARAM, params);
        for (StepAdapter<?> step : steps.values()) {
            Element stepEl = doc.createElement(STEP);
            stepEl.setAttribute(NAME, step.getName());
            OperationType<?> op = step.getSelectedOperationType();
            if (op != null) {
                stepEl.setAttribute(OPERATION, op.getName());
            }
            // Common parameters are written first, then the selected operation's, both under the
            // same tag. Restoring tells them apart only by name.
            appendParams(doc, stepEl, PARAM, step.getCommonParamValues());
            if (op != null) {
                appendParams(doc, stepEl, PARAM, op.getParamTableModel());
            }
            root.appendChild(stepEl);
        }
        return root;
    }

    /** Takes over the id and the values saved in el; names this type does not know are ignored. */
    public void restoreFromElement(Element el) {
        if (el.hasAttribute(ID)) {
            // A missing attribute reads as "" in DOM, so the attribute is checked to keep the
            // current id in that case.
            id = el.getAttribute(ID);
        }
        for (Element child : children(el)) {
            if (PROC_PARAM.equals(child.getTagName())) {
                setParam(params, child);
            } else if (STEP.equals(child.getTagName())) {
                StepAdapter<?> step = steps.get(child.getAttribute(NAME));
                if (step == null) {
                    continue;
                }
                String opName = child.getAttribute(OPERATION);
                // The operation is selected before the parameters are read, so that they land in
                // the newly selected type's table. An unknown operation name makes
                // setOperationType throw, which stops the restore part way through.
                if (!opName.isEmpty()) {
                    step.setOperationType(opName);
                }
                OperationType<?> op = step.getSelectedOperationType();
                for (Element p : children(child)) {
                    // A name found among the common parameters is set there only. Only names the
                    // common table lacks go to the operation type.
                    if (PARAM.equals(p.getTagName()) && !setParam(step.getCommonParamValues(), p) && op != null) {
                        setParam(op.getParamTableModel(), p);
                    }
                }
            }
        }
    }

    private static void appendParams(Document doc, Element parent, String tag, ParamValues pvs) {
        for (String n : pvs.getParamNames()) {
            // Values are written with toString, and null is written as "". The type is recovered
            // on restore from the current value.
            Object v = pvs.getByName(n).getValue();
            Element p = doc.createElement(tag);
            p.setAttribute(NAME, n);
            p.setAttribute(VALUE, v == null ? "" : v.toString());
            parent.appendChild(p);
        }
    }

    /** Sets the parameter named by el's name attribute; false when pvs has no such parameter. */
    private static boolean setParam(ParamValues pvs, Element el) {
        ParamValue pv = pvs.getByName(el.getAttribute(NAME));
        if (pv == null) {
            return false;
        }
        // The text is parsed to the type of the value the parameter holds now.
        pv.setValue(parse(el.getAttribute(VALUE), pv.getValue()));
        return true;
    }

    /** Reads text as a value of the same type as current (text itself for strings and unknown types). */
    static Object parse(String text, Object current) {
        // Boolean.valueOf is case-insensitive and not trimmed: anything but "true" in some case, "
        // true" included, gives false.
        if (current instanceof Boolean) {
            return Boolean.valueOf(text);
        } else if (current instanceof Integer) {
            // Numbers are trimmed, so " 12 " gives 12. Text that is not a number throws
            // NumberFormatException.
            return Integer.valueOf(text.trim());
        } else if (current instanceof Long) {
            return Long.valueOf(text.trim());
        } else if (current instanceof Double) {
            return Double.valueOf(text.trim());
        } else if (current instanceof Float) {
            return Float.valueOf(text.trim());
        }
        // A null current value also lands here, so such a parameter holds a String from then on.
        return text;
    }

    /**
     * Only direct child elements; text, whitespace and comments between them are skipped.
     */
    private static List<Element> children(Element el) {
        List<Element> result = new java.util.ArrayList<>();
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Null when no id has been set.
        return id;
    }
}
