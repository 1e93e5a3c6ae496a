/*
 * Decides, for each kind of profile identifier, whether its label gets a click listener. Query
 * aggregates and file aggregates get a listener that toggles the label's selection and then tells
 * the coordinator. KB profiles and every other kind get none. Callers receive an Optional, so they
 * attach a listener only when one is present.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Optional;

public class ProfileIdentifierMouseChooser implements ProfileIdentifierVisitor<Optional<MouseListener>> {

    /**
     * Every listener made by this chooser reports through this coordinator and toggles this label.
     */
    private final AggregateProfileLabelCoordinator coordinator;
    private final AggregateProfileTrackLabelWithMutators label;

    @Override
    public Optional<MouseListener> visitKbProfile(KbProfileIdentifier profId) {
        return Optional.empty();
    }

    @Override
    public Optional<MouseListener> visitQueryAggregate(QueryAggregateIdentifier profId) {
        return Optional.of(new SelectionListener());
    }

    @Override
    public Optional<MouseListener> visitFileAggregate(FileProfileIdentifier profId) {
        return Optional.of(new SelectionListener());
    }

    @Override
    public Optional<MouseListener> visitDefault(ProfileIdentifier profId) {
        return Optional.empty();
    }

    public ProfileIdentifierMouseChooser(AggregateProfileLabelCoordinator coordinator, AggregateProfileTrackLabelWithMutators label) {
        this.coordinator = coordinator;
        this.label = label;
    }

    private class SelectionListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // The state is flipped first, so the coordinator, called next, sees the label's new
            // selection.
            label.setSelected(!label.isSelected());
            coordinator.selectedProfileLabelChanged(label);
        }
    }
}
