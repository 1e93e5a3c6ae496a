package bd.nexus.settings.ncn;

import bd.common.io.Outputable;
import bd.domainentities.core.DNASampleData;
import bd.nexus.settings.Params;
import bd.nexus.settings.io.ProcessingTypeXml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scala.Option;

/**
 * The settings a sample imported from a Nexus Copy Number project was processed with there
 * (its settings.xml), read as they are: its parameters and each step with the operation used.
 */
public class NCNProcessingType extends ProcessingType {
    /** Where the importer keeps the settings file in the sample's DNA data. */
    public static final String NCN_SETTING_KEY = "ncn-setting";

    /**
     * Takes the settings as read; the importer's file is not checked against the operations known
     * here.
     */
    public NCNProcessingType(String id, String name, ParamValues params, List<StepAdapter<?>> steps) {
        super(id, name, params, steps);
    }

    protected NCNProcessingType(NCNProcessingType other) {
        super(other);
    }

    @Override
    public NCNProcessingType cloneType() {
        return new NCNProcessingType(this);
    }

    /**
     * The imported settings of the sample, if it was imported with them.
     */
    public static Option<NCNProcessingType> load(DNASampleData dnaData) {
        // The settings file is present only for samples imported with it; otherwise none is
        // returned rather than an empty type.
        Option<Outputable> stored = dnaData.stream(NCN_SETTING_KEY);
        if (stored.isEmpty()) {
            return Option.empty();
        }
        StringBuilder xml = new StringBuilder();
        // The lines are joined with '\n', so the text always ends with a newline and the original
        // line endings are not kept.
        try (BufferedReader reader = stored.get().toStreamable().reader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                xml.append(line).append('\n');
            }
        } catch (IOException e) {
            // A read failure is thrown unchecked, so callers never get an empty result for a file
            // that is there but unreadable.
            throw new UncheckedIOException(e);
        }
        return Option.apply(fromElement(ProcessingTypeXml.parse(xml.toString())));
    }

    /**
     * Builds the type from the elements: {@code <procParam name= value=/>} and
     * {@code <step name= operation=>} holding {@code <param name= value=/>}.
     */
    static NCNProcessingType fromElement(Element root) {
        List<ParamValue> params = new ArrayList<>();
        List<StepAdapter<?>> steps = new ArrayList<>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // Text and comment nodes between the elements are skipped.
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element el = (Element) n;
            if ("procParam".equals(el.getTagName())) {
                params.add(param(el));
            } else if ("step".equals(el.getTagName())) {
                List<ParamValue> stepParams = new ArrayList<>();
                // getElementsByTagName searches all descendants, so param elements nested deeper
                // in the step are gathered too.
                NodeList ps = el.getElementsByTagName("param");
                for (int j = 0; j < ps.getLength(); j++) {
                    stepParams.add(param((Element) ps.item(j)));
                }
                String op = el.getAttribute("operation");
                List<OperationType<Object>> ops = new ArrayList<>();
                // Each step gets exactly one operation, named and displayed by its operation
                // attribute and holding the step's parameters. The step has no parameters of its
                // own and selects that operation by the same name.
                ops.add(new OperationType<>(op, op, "", Params.of(stepParams.toArray(new ParamValue[0]))));
                steps.add(new StepAdapter<>(el.getAttribute("name"), el.getAttribute("name"), Params.of(), ops, op));
            }
        }
        // Missing attributes come back from getAttribute as empty strings, not null.
        return new NCNProcessingType(root.getAttribute("id"), root.getAttribute("name"),
                Params.of(params.toArray(new ParamValue[0])), steps);
    }

    /**
     * Values are kept typed: true/false as booleans, numbers as numbers, anything else as text.
     */
    private static ParamValue param(Element el) {
        String text = el.getAttribute("value");
        Object value = text;
        // The check ignores case, so "TRUE" becomes true. Whole numbers become Integer and other
        // numbers Double: "12" gives 12 and "1.5" gives 1.5.
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            value = Boolean.valueOf(text);
        } else {
            try {
                value = text.matches("-?\\d+") ? (Object) Integer.valueOf(text) : (Object) Double.valueOf(text);
            } catch (NumberFormatException e) {
                // Also reached for whole numbers outside the int range and for empty text, which
                // therefore stay as text.
                value = text;
            }
        }
        return Params.param(el.getAttribute("name"), value);
    }
}
