/*
 * Shows genes and their transcripts in one track: setGenes builds a scene around a
 * GeneTranscriptElement, which shares the gene list, the organism and the transcript coordinator
 * with this track and the mouse controller. The preferred size is recomputed both when the view
 * changes and when the element's display state changes. Gene and transcript clicks either open a
 * web page or show popup menus. Choices made in the transcript menu are written into the
 * coordinator, followed by a hard repaint.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.cn.drilldown.AbstractTrack;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;
import bd.nexus.view.cn.drilldown.tracks.genetranscript.CanonicalAndSelectedTranscriptCoordinator;
import bd.nexus.view.cn.drilldown.tracks.genetranscript.GeneTranscriptMouseController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

public class GeneTranscriptTrack extends AbstractTrack {
	
	/**
	 * Holds the map from gene-base names to URL prefixes and the current default prefix used for
	 * gene links.
	 */
	private final GeneBaseInfo geneBaseInfo;
	protected final OrganismInfo organism;
	private final GeneTranscriptMouseController mouseController;
	protected ValuedRegionList<String> genes;
	protected GeneTranscriptElement genesElement;
	/**
	 * Holds the canonical transcripts and the per-gene manual choices that the element draws and
	 * the transcript menu edits.
	 */
	protected final CanonicalAndSelectedTranscriptCoordinator transcriptCoordinator;
	
	/**
	 * Does nothing until a non-null gene list has been set, because genesElement is created only
	 * in init.
	 */
	public void valueChanged(int callIndex) {
		if (genesElement != null) {
			genesElement.valueChanged(callIndex);
		}
	}
	
	/**
	 * setGenes(null) only sets the background, so no element exists yet; updatePreferredSize
	 * returns early until one does.
	 */
	public GeneTranscriptTrack(GeneBaseInfo geneBaseInfo, OrganismInfo organismInfo, CanonicalGeneTranscriptData canonicalData) {
		this.geneBaseInfo = geneBaseInfo;
		organism = organismInfo;
		transcriptCoordinator = new CanonicalAndSelectedTranscriptCoordinator(canonicalData, organismInfo.getExternalAnnotationMap());
		mouseController = new GeneTranscriptMouseController(this);
		addMouseListener(mouseController);
		addMouseMotionListener(mouseController);
		setGenes(null);
		getView().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				GeneTranscriptTrack.this.updatePreferredSize();
			}
		});
	}
	
	/**
	 * A non-null list rebuilds the scene and a new element each time it is set. Passing null skips
	 * the rebuild.
	 */
	public void setGenes(ValuedRegionList<String> genes) {
		this.genes = genes;
		setBackground(Color.white);
		if (genes != null) {
			init();
		}
	}
	
	public void setManuallySelectedTranscripts(Map<String, String> loadedTranscripts) {
		transcriptCoordinator.setManuallySelectedTranscripts(loadedTranscripts);
	}
	
	/**
	 * makeInternalScene assigns genesElement as a side effect, so the listener and the controller
	 * must be wired only after setScene.
	 */
	private void init() {
		setScene(makeInternalScene());
		genesElement.addViewElementListener(new ViewElementListener() {
			public void displayStateChanged(ViewElementChangedEvent evt) {
				updatePreferredSize();
			}
		});
		mouseController.setGenesElement(genesElement);
		removeAllContinuousMouseListeners();
		updatePreferredSize();
	}
	
	protected SceneElement makeInternalScene() {
		return new SceneElement(makeGeneTranscriptElement());
	}
	
	/**
	 * Subclasses that override this must still assign genesElement, because init and
	 * updatePreferredSize read that field. The anonymous subclass makes the element report the
	 * track's open state.
	 */
	protected ViewElement makeGeneTranscriptElement() {
		genesElement = new GeneTranscriptElement(organism, genes, transcriptCoordinator, this) {
			public boolean isOpen() {
				return GeneTranscriptTrack.this.isOpen();
			}
		};
		return genesElement;
	}
	
	/**
	 * setPreferredSize and revalidate run only when the size really changed, which avoids a
	 * relayout on every view event; repaint runs regardless.
	 */
	@Override public void updatePreferredSize() {
		if (getView() == null || getBounds() == null || genesElement == null) {
			return;
		}
		Dimension pref = genesElement.getPreferredViewportSize(getView().global2display(), getView().displayRect());
		if (!pref.equals(getPreferredSize())) {
			setPreferredSize(pref);
			revalidate();
		}
		repaint();
	}
	
	/**
	 * A popup click lists one radio item per gene base, skipping the "default" key, and checks the
	 * one whose prefix equals the current default. Picking an item makes that prefix the default
	 * and opens prefix plus gene name; for example, prefix "B" and gene "TP53" open "BTP53".
	 */
	public void handleGeneClicked(final ValuedRegion<String> gene, boolean isPopupTrigger) {
		
		if (isPopupTrigger) {
			JPopupMenu linkMenu = new JPopupMenu();
			ButtonGroup bg = new ButtonGroup();
			for (Map.Entry<String, String> ent : geneBaseInfo.getGeneBases().entrySet()) {
				if ("default".equals(ent.getKey())) {
					continue;
				}
				final String u = ent.getValue();
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey() + "...") {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent actionEvent) {
								geneBaseInfo.setDefaultGeneBase(u);
								SampleReviewUtils.displayURL(u+ gene.getValue());
							}
						});
					}
				};
				bg.add(item);
				item.setSelected(geneBaseInfo.getDefaultGeneBase().equals(u));
				linkMenu.add(item);
			}
			showPop(linkMenu);
		} else {
			// A plain click skips the menu and goes straight to the default base.
			String url =  geneBaseInfo.getDefaultGeneBase() + gene.getValue();
			SampleReviewUtils.displayURL(url);
		}
		
	}
	
	/**
	 * A plain click opens the NCBI nucleotide record for the transcript id. A popup click opens
	 * the per-gene transcript chooser.
	 */
	public void handleGeneTranscriptClicked(final ValuedRegion<String> gene, String transcript, boolean isPopupTrigger) {
        String url;
        if (!isPopupTrigger) {
            url = "http://www.ncbi.nlm.nih.gov/nuccore/" + transcript;
			SampleReviewUtils.displayURL(url);
		} else {
            showTranscriptSelection(gene);
		}
	}
	
	/**
	 * The items are not in a ButtonGroup, so each one toggles on its own. Clicking a checked
	 * transcript or "All" unchecks it, which removes the manual choice and leaves the gene on its
	 * canonical transcript.
	 */
	private void showTranscriptSelection(final ValuedRegion<String> gene) {
		JPopupMenu menu = new JPopupMenu();

        final String geneName = gene.getValue();
		String[] names = organism.getGeneTranscriptNames(gene.getValue(), gene.getRegion());
		Collection<String> canonicalList = transcriptCoordinator.getCanonicalWithAlias(gene.getValue());

        String currentSelected = transcriptCoordinator.getSelectedOnly(gene.getValue());

        final JRadioButtonMenuItem defaultCanonicalRadio = new JRadioButtonMenuItem("Canonical");
        defaultCanonicalRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (defaultCanonicalRadio.isSelected()) {
                    transcriptCoordinator.removeSelectedTranscript(geneName);
                    hardRepaint();
                }
            }
        });
        // "Canonical" shows as checked when the coordinator holds no manual choice for this gene.
        defaultCanonicalRadio.setSelected(currentSelected == null);
        menu.add(defaultCanonicalRadio);

        menu.add(new JSeparator());

        final JRadioButtonMenuItem allUnionRadio = new JRadioButtonMenuItem("All");
        allUnionRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (allUnionRadio.isSelected()) {
                    transcriptCoordinator.addSelection(geneName, "ALL_TRANSCRIPTS");
				} else {
                    transcriptCoordinator.removeSelectedTranscript(geneName);
				}
                hardRepaint();
			}
        });
        // "ALL_TRANSCRIPTS" is the marker stored for the "All" choice and must match the value
        // that addSelection receives above.
        allUnionRadio.setSelected(currentSelected != null && currentSelected.equals("ALL_TRANSCRIPTS"));
        menu.add(allUnionRadio);

		for (final String name : names) {
            final JRadioButtonMenuItem transcriptRadio = new JRadioButtonMenuItem(name);
            // Canonical transcripts, including those found through aliases, are shown in bold so
            // they can be told apart from the rest.
            if (canonicalList.contains(name)) {
                transcriptRadio.setFont(transcriptRadio.getFont().deriveFont(Font.BOLD));
			}

            transcriptRadio.setSelected(transcriptCoordinator.isTranscriptManuallySelected(geneName, name));
			menu.add(transcriptRadio);
			transcriptRadio.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
                    if (transcriptRadio.isSelected()) {
                        transcriptCoordinator.addSelection(geneName, name);
					} else {
                        transcriptCoordinator.removeSelectedTranscript(geneName);
					}
					hardRepaint();
				}
			});
		}

        showPop(menu);
	}
	
	/**
	 * Opens the menu at offset 0,0 of the inherited track component. Subclasses can override this
	 * to place it elsewhere.
	 */
	protected void showPop(JPopupMenu menu) {
		track.showPopupMenu(menu, 0  , 0);
	}
}
