package legacy.bd.aui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

import bd.common.util.BdExecutorUtils;

/**
 * A sortable table over a model, with a button bar holding the model's actions: each public
 * no-argument method of the model annotated with {@link ActionDesc} (ui "buttonBar") becomes a
 * button that calls it, ordered by the annotation's index.
 */
public class AuiTable extends JPanel {

    public static final String BUTTON_BAR = "buttonBar";

    private final JXTable table;

    public AuiTable(TableModel model) {
        super(new BorderLayout());
        table = new JXTable(model);
        table.setColumnControlVisible(true);
        add(new JScrollPane(table), BorderLayout.CENTER);

        List<Method> actions = new ArrayList<>();
        // Only public methods, inherited ones included, are seen; an annotated non-public method
        // gets no button.
        for (Method m : model.getClass().getMethods()) {
            ActionDesc desc = m.getAnnotation(ActionDesc.class);
            if (desc == null) {
                continue;
            }
            // A misplaced or parameterised action fails the constructor instead of being skipped.
            if (!BUTTON_BAR.equals(desc.ui())) {
                throw new IllegalArgumentException("Unknown action place '" + desc.ui() + "' on " + m);
            }
            if (m.getParameterCount() != 0) {
                throw new IllegalArgumentException("Action method takes arguments: " + m);
            }
            actions.add(m);
        }
        if (!actions.isEmpty()) {
            // The sort is stable, but getMethods returns methods in no set order, so equal indexes
            // come out in no fixed order.
            actions.sort(Comparator.comparingInt((Method m) -> m.getAnnotation(ActionDesc.class).index()));
            JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
            for (Method m : actions) {
                JButton button = new JButton(m.getAnnotation(ActionDesc.class).name());
                // Lets the call through when the model's class itself is not public.
                m.setAccessible(true);
                button.addActionListener(e -> invoke(m, model));
                buttonBar.add(button);
            }
            add(buttonBar, BorderLayout.SOUTH);
        }
    }

    private static void invoke(Method m, Object target) {
        try {
            m.invoke(target);
        } catch (InvocationTargetException ite) {
            // Passes on the action's own failure instead of the reflective wrapper; it surfaces on
            // the event thread that handled the click.
            throw BdExecutorUtils.asRuntime(ite.getCause());
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
    }

    public JXTable getTable() {
        return table;
    }

    /** The model row shown at the view row (the table may be sorted). */
    public int viewToModel(int viewRow) {
        return table.convertRowIndexToModel(viewRow);
    }
}
