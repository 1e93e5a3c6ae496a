package legacy.bd.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A column of check boxes, one per item, under an optional id. A subclass hears of every change
 * of a box through stateChanged.
 */
public class CheckBoxPanel extends JPanel implements ChangeListener
{
    private final String id;
    private final String[] items;
    private final List<JCheckBox> boxes = new ArrayList<>();

    public CheckBoxPanel(String[] items)
    {
        this(null, items);
    }

    public CheckBoxPanel(String id, String[] items)
    {
        this.id = id;
        // Copied, so later changes to the caller's array do not alter the panel; items[i] and
        // boxes.get(i) always belong together.
        this.items = items.clone();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (String item : items)
        {
            JCheckBox box = new JCheckBox(item);
            box.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The panel listens to every box, so a subclass overriding stateChanged hears each box
            // change.
            box.addChangeListener(this);
            boxes.add(box);
            add(box);
        }
    }

    public String getId()
    {
        return id;
    }

    public String[] getAll()
    {
        // A copy, so callers cannot change the panel's items.
        return items.clone();
    }

    /** The checked items, in panel order. */
    public String[] getSelected()
    {
        List<String> result = new ArrayList<>();
        // Box i was created for item i in the constructor's loop.
        for (int i = 0; i < items.length; i++)
            if (boxes.get(i).isSelected())
                result.add(items[i]);
        return result.toArray(new String[0]);
    }

    /** Checks exactly the given items. */
    public void setSelected(String[] selected)
    {
        // Matched with equals; names not in the panel are ignored, and an empty array unchecks
        // every box.
        List<String> chosen = Arrays.asList(selected);
        for (int i = 0; i < items.length; i++)
            boxes.get(i).setSelected(chosen.contains(items[i]));
    }

    public boolean isAnySelected()
    {
        for (JCheckBox box : boxes)
            if (box.isSelected())
                return true;
        return false;
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Nothing to do here; subclasses that react to the boxes override this.
    }
}
