/*
 * Keeps the log-ratio/copy-number toggle of the chromosome view and the toggle of the genome view
 * in step with each other, with both views, with the linked sample panels and with the "Probes"
 * track preference. The constructor applies the stored preference and leaves both toggles disabled
 * until probesLoaded is called. A user click pushes the new mode back into the preferences. A
 * later preference change reapplies it to every view. lockCnMode forces copy-number mode and
 * disables both toggles again.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.ToggleButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

class LrCnController
{
  private PrefTree prefTree;
  private ChromosomeViewPanel chromosomeViewPanel;
  private GenomeViewPanel genomeViewPanel;
  private ToggleButton lrCnToggle;
  private ToggleButton lrCnToggleGenome;
  private List<LinkedSampleCreator> linkedSamples;

  private ActionListener toggleAction = new ActionListener() 
  {
    // The genome toggle is made to match before the views update, so both buttons always show the
    // same mode.
    public void actionPerformed(ActionEvent e)
    {
      lrCnToggleGenome.setLeftSelected(lrCnToggle.isLeftSelected());
      performToggleAction();
    }
  };
  private ActionListener toggleActionGenome = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      lrCnToggle.setLeftSelected(lrCnToggleGenome.isLeftSelected());
      performToggleAction();
    }
  };

  /**
   * The left selection means log-ratio mode. The plot state is read back from the chromosome panel
   * so the stored preference keeps that panel's plot range along with the new mode.
   */
  private void performToggleAction()
  {
    genomeViewPanel.updateLrMode();
    chromosomeViewPanel.setProbesLrMode(lrCnToggle.isLeftSelected());

    ProbesScatterPanel.ProbesPlotState newPlotState = chromosomeViewPanel.getProbesPlotState();

    prefTree.setProbesPlotState(newPlotState);
  }
	  
  private PrefTree.PreferencesListener preferencesListener = new PrefTree.PreferencesListener()
  {
    public void preferencesChanged()
    {
      setLrModeFromPref();
    }
  };
  
  public LrCnController(PrefTree prefTree,
			ChromosomeViewPanel chromosomeViewPanel,
			GenomeViewPanel genomeViewPanel,
			ToggleButton lrCnToggle, 
			ToggleButton lrCnToggleGenome,
			List<LinkedSampleCreator> linkedSamples)
  {
    this.prefTree = prefTree;
    this.chromosomeViewPanel = chromosomeViewPanel;
    this.genomeViewPanel = genomeViewPanel;
    this.lrCnToggle = lrCnToggle;
    this.lrCnToggleGenome = lrCnToggleGenome;
    this.linkedSamples = linkedSamples;
    
    // start by disabling probe toggles
    lrCnToggle.setEnabled(false);
    lrCnToggleGenome.setEnabled(false);

    // read current probe LR mode from prefs
    setLrModeFromPref();
    
    lrCnToggle.addActionListener(toggleAction);
    lrCnToggleGenome.addActionListener(toggleActionGenome);

    // Registered last, after the toggles and listeners exist, so a preference event only reaches a
    // fully wired controller.
    prefTree.addTracksPreferencesListener(preferencesListener);
  }

  /**
   * Requires a "Probes" entry among the track preferences whose state is a PlotTrackState. The
   * lookup or the cast fails otherwise. Applies the mode and plot range to the chromosome panel,
   * the mode to the linked samples, and then refreshes the genome view.
   */
  private void setLrModeFromPref()
  {
    TrackPreferenceValue probesPref = findProbesTrackPreferenceValue();
    PlotTrackState probesState = (PlotTrackState)probesPref.getTrackState();
    lrCnToggle.setLeftSelected(probesState.lrMode);
    lrCnToggleGenome.setLeftSelected(probesState.lrMode);
    chromosomeViewPanel.setProbesPlotState(new ProbesScatterPanel.ProbesPlotState
					   (probesState.lrMode, probesState.plotMin, probesState.plotMax));
    setLinkedSampleProbeLrMode(probesState.lrMode);
    genomeViewPanel.updateLrMode();
  }
	
  // correspondence with the chromosome panels of associated linked sample
  private void setLinkedSampleProbeLrMode(boolean lrMode)
  {
    for(LinkedSampleCreator linkedSample : linkedSamples)
      {
	linkedSample.setProbesLrMode(lrMode);
      }
  }

  private TrackPreferenceValue findProbesTrackPreferenceValue()
  {
    Map<String, TrackPreferenceValue> prefsByName = prefTree.getTrackPreferencesByFullName(); 
    return prefsByName.get("Probes");      
  }

  public void probesLoaded()
  {
    lrCnToggle.setEnabled(true);
    lrCnToggleGenome.setEnabled(true);
  }

  /**
   * Clears the left (log-ratio) selection on both toggles without calling performToggleAction, so
   * the panels and preferences are not updated here.
   */
  public void lockCnMode()
  {
    lrCnToggle.setLeftSelected(false);
    lrCnToggleGenome.setLeftSelected(false);
    lrCnToggle.setEnabled(false);
    lrCnToggleGenome.setEnabled(false);
  }
}
