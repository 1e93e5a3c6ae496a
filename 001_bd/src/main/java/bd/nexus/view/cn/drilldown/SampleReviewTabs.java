/*
 * Builds the sample review tabs in a JTabbedPane and maps each TabSelection to its title and
 * component. The Tracks and Variant Details tabs are always present, while the Circos Plot and
 * Genomic Scars tabs exist only when their panels are passed in. Tabs are added in TabSelection
 * order. Later lookups go either from a selection to its component or back from a selected
 * component to its selection.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypeTopPanel;
import bd.nexus.view.cn.drilldown.sv.circle.SvCirclePlotTopPanel;
import bd.nexus.view.cn.drilldown.variantdetails.VariantDetailsPanel;
import bd.nexus.view.cn.preftree.PrefTree.TabSelection;
import bd.nexus.view.track.Trax;

import java.awt.Component;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JTabbedPane;

import lombok.Value;
import org.jetbrains.annotations.Nullable;

/**
 * Handles some of the view code for handling the different sample review tabs.
 */
public class SampleReviewTabs
{
    private final JTabbedPane tabbedPane;
    /**
     * Holds only the tabs that were created, so a selection missing from the map means that tab
     * does not exist.
     */
    private final EnumMap<TabSelection, SampleReviewTabs.TabContent> tabContentMap;
    /**
     * Set only when an HRD top panel is given; otherwise getHrdPanel returns empty.
     */
    @Nullable private HrdKaryotypePanel hrdKaryotypePanel;

    SampleReviewTabs(
            JTabbedPane tabbedPane,
            Trax tracksView,
            VariantDetailsPanel variantDetailsPanelView,
            @Nullable SvCirclePlotTopPanel svCirclePlotTopPanel,
            @Nullable HrdKaryotypeTopPanel hrdKaryotypeTopPanel)
    {
        this.tabbedPane = tabbedPane;
        tabContentMap = createTabContentMap(tracksView, variantDetailsPanelView, svCirclePlotTopPanel, hrdKaryotypeTopPanel);
        if (hrdKaryotypeTopPanel != null)
            hrdKaryotypePanel = hrdKaryotypeTopPanel.getHrdKaryotypePanel();

        // Add tabs in the order of the TabSelection enumeration
        for (SampleReviewTabs.TabContent tabContent : getTabContentList())
        {
            this.tabbedPane.addTab(tabContent.getTitle(), tabContent.getComponent());
        }
    }

    /**
     * Immutable title and component pair; Lombok generates the getters and the equality methods.
     */
    @Value
    private static class TabContent
    {
        String title;
        Component component;
    }

    /**
     * Iterating the enum values fixes the tab order by TabSelection declaration, not by the order
     * entries were put in the map.
     */
    private List<SampleReviewTabs.TabContent> getTabContentList()
    {
        return Arrays.stream(TabSelection.values())
                .filter(tabContentMap::containsKey)
                .map(tabContentMap::get)
                .collect(Collectors.toList());
    }

    boolean containsTab(TabSelection tabSelection)
    {
        return tabContentMap.containsKey(tabSelection);
    }

    Component getTabComponent(TabSelection tabSelection)
    {
        SampleReviewTabs.TabContent tabContent = tabContentMap.get(tabSelection);

        // Null when that tab was not created.
        return tabContent == null ? null : tabContent.getComponent();
    }

    Optional<HrdKaryotypePanel> getHrdPanel()
    {
        return Optional.ofNullable(hrdKaryotypePanel);
    }

    /**
     * Compares components with equals and takes the first match in map order; empty when the
     * component belongs to no created tab.
     */
    Optional<TabSelection> findTabSelection(Component selectedComponent)
    {
        TabSelection tabSelection = null;
        for (Map.Entry<TabSelection, SampleReviewTabs.TabContent> entry : tabContentMap.entrySet())
        {
            if (entry.getValue().getComponent().equals(selectedComponent))
            {
                tabSelection = entry.getKey();
                break;
            }
        }

        return Optional.ofNullable(tabSelection);
    }

    private EnumMap<TabSelection, SampleReviewTabs.TabContent> createTabContentMap(Trax tracksView,
                                                                                   VariantDetailsPanel variantDetailsPanelView,
                                                                                   @Nullable SvCirclePlotTopPanel svCirclePlotTopPanel,
                                                                                   @Nullable HrdKaryotypeTopPanel hrdKaryotypeTopPanel)
    {
        EnumMap<TabSelection, SampleReviewTabs.TabContent> map = new EnumMap<>(TabSelection.class);

        map.put(TabSelection.TRACKS, new SampleReviewTabs.TabContent("Tracks", tracksView));
        map.put(TabSelection.VARIANT_DETAILS, new SampleReviewTabs.TabContent("Variant Details", variantDetailsPanelView));

        if(svCirclePlotTopPanel != null)
        {
            map.put(TabSelection.SV_CIRCLE_PLOT, new SampleReviewTabs.TabContent("Circos Plot", svCirclePlotTopPanel));
            // The panel receives this object while the constructor is still running, before any
            // tab has been added to the pane.
            svCirclePlotTopPanel.setSampleReviewTabs(this);
        }

        if(hrdKaryotypeTopPanel != null)
        {
            map.put(TabSelection.HRD_KARYOTYPE, new SampleReviewTabs.TabContent("Genomic Scars", hrdKaryotypeTopPanel));
        }
        return map;
    }

    /**
     * Does nothing when the tab was not created or its component is not found in the pane, so the
     * current selection stays as it is.
     */
    public void setSelectedTab(TabSelection tabSelection)
    {
        final SampleReviewTabs.TabContent tabContent = tabContentMap.get(tabSelection);

        if (tabContent != null) {
            final int indexToSelect = tabbedPane.indexOfComponent(tabContent.getComponent());
            if (indexToSelect != -1) {
                tabbedPane.setSelectedIndex(indexToSelect);
            }
        }
    }
}
