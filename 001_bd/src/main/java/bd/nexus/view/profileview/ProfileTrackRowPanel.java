/*
 * Row panel for an aggregate profile track: it passes entry updates to its label component and
 * reads the similarity score back from that label.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.profileview.label.AggregateProfileTrackLabel;

import java.awt.Component;

public class ProfileTrackRowPanel extends ProfileRowPanel<AggregateProfileTrackLabel>
{

	public ProfileTrackRowPanel(AggregateProfileTrackLabel labelComp, Component scene, int initHeight, String extraConstraints)
	{
		super(labelComp, scene, initHeight, extraConstraints);
	}

	void updateMetaData(AggregateProfileEntry entry)
	{
		nameComp.updateOnEntry(entry);
	}

	double getSimilarity()
	{
		return nameComp.getSimilarity();
	}
}
