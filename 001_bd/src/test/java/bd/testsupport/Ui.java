/*
 * Searches a Swing container tree depth-first, runs code synchronously on the event thread and
 * polls a condition with a deadline.
 */
package bd.testsupport;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Headless Swing helpers: find components of a panel, run on the EDT, wait for workers. */
public final class Ui {
    private Ui() {
    }

    /**
     * Each child is first tested and then descended into, so matches at any depth are found in
     * depth-first order; the root itself is never tested.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                out.add(type.cast(c));
            }
            if (c instanceof Container) {
                out.addAll(all((Container) c, type, test));
            }
        }
        return out;
    }

    public static AbstractButton button(Container root, String text) {
        // Returns the first button whose text equals the given text exactly; if there is none,
        // get(0) throws IndexOutOfBoundsException.
        return all(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
    }

    public static void onEdt(Runnable r) throws Exception {
        // invokeAndWait blocks until r has run and wraps an exception thrown by r in
        // InvocationTargetException; called from the event thread itself, it throws an Error.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits (up to 20 s) until the condition holds; false if it never did. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed check, so a condition that becomes true
            // late is still seen once more before returning false.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The condition is polled every 50 ms.
            Thread.sleep(50);
        }
        return true;
    }
}
