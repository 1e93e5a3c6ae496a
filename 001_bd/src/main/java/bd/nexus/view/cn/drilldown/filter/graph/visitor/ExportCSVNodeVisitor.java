/*
 * Turns filter-graph nodes into indented text lines that describe the filters currently in effect,
 * reading each node's settings from the preference tree it is given. Parent forwarding is on, so a
 * node type with no override here climbs the base chain until it meets one. For example, a CN size
 * filter lands in visitAbstractDetailsFilterNode, while a chain that meets no override ends at the
 * base root and yields null rather than a list. Each override returns a new list: it is empty when
 * shouldWrite rejects the node, and otherwise holds a header from nodeNameLine followed by field
 * lines from fieldValueLine.
 */
package bd.nexus.view.cn.drilldown.filter.graph.visitor;

import bd.nexus.NamedProperty;
import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.EventOverlapFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PreferenceControlledNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.VcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.preferences.InSilicoInterestLevelPrefValue;
import bd.nexus.view.preferences.InSilicoPredictorPrefValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.NumericalFilterValue;
import bd.nexus.view.preferences.SeqVarInterestListFilterPrefValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.util.StringUtil;

public class ExportCSVNodeVisitor extends AbstractNodeVisitor<List<String>>
{
	/**
	 * Source of every preference value read here, either by the node's own preference names or by
	 * fixed keys in its full name map.
	 */
	private final PrefTree prefTree;
	/**
	 * Header lines get one INDENT and field lines get two, so nesting shows as two or four spaces.
	 */
	public static final String INDENT = "  ";

	public ExportCSVNodeVisitor(PrefTree prefTree)
	{
		// Forwarding is on so that the few overrides below cover every node subtype whose chain
		// reaches them.
		super(true);
		this.prefTree = prefTree;
	}

	/**
	 * Receives every call-details and SV details node, since those chains join here; the header
	 * and field lines come from accumulateGenericPrefNodeLines.
	 */
	@Override
	public List<String> visitAbstractDetailsFilterNode(AbstractDetailsFilterNode node)
	{
		List<String> result = new ArrayList<>();
		List<EventFilterPreference> plist = this.prefTree.getNamedFilterPreferences(node.getPreferenceNames());
		this.accumulateGenericPrefNodeLines(node, plist, result);
		return result;
	}

	/**
	 * Also receives CnWithSnp, SnpWithCn and SnpWithSeqVar nodes, which forward here, and writes
	 * them in the same generic form as details nodes.
	 */
	@Override
	public List<String> visitEventOverlapFilter(EventOverlapFilter node)
	{
		List<String> result = new ArrayList<>();
		List<EventFilterPreference> plist = this.prefTree.getNamedFilterPreferences(node.getPreferenceNames());
		this.accumulateGenericPrefNodeLines(node, plist, result);
		return result;
	}

	/**
	 * Covers both linked-sample types.
	 */
	@Override
	public List<String> visitAbstractLinkedSampleFilter(AbstractLinkedSampleFilter node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));

			List<EventFilterPreference> plist = this.prefTree.getNamedFilterPreferences(node.getPreferenceNames());

			// Every named preference gives one line, "show" when enabled and "filter" when not, so
			// disabled preferences are still listed.
			for (EventFilterPreference pref : plist)
			{

				if (pref.isEnabled())
				{
					result.add(fieldValueLine(pref.getDisplayName(), "show"));
				}
				else
				{
					result.add(fieldValueLine(pref.getDisplayName(), "filter"));
				}
			}
		}
		return result;
	}

	@Override
	public List<String> visitPanelFilter(PanelFilter node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));

			List<EventFilterPreference> plist = this.prefTree.getNamedFilterPreferences(node.getPreferenceNames());
			// The node's first named preference is taken as the gene panel value, so an empty list
			// throws here.
			GenePanelPrefValue selectedPref = (GenePanelPrefValue)plist.get(0);

			String selectedPanel = selectedPref.getValue();
			// When no panel is selected, only the header line is written.
			if (selectedPanel != null)
			{
				result.add(fieldValueLine(selectedPref.getDisplayName(), selectedPanel));
			}
		}
		return result;
	}

	@Override
	public List<String> visitSeqVarInterestLevelFilter(SeqVarInterestLevelFilterNode node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));

			Map<String, EventFilterPreference> prefsMap = this.prefTree.getEventFilterPreferencesByName();
			// Read by a fixed key from the whole preference map, not from the node's own
			// preference names.
			SeqVarInterestListFilterPrefValue selectedPref = (SeqVarInterestListFilterPrefValue) prefsMap.get("SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER");

			List<NamedProperty<Boolean>> list = selectedPref.getValue();
			for (NamedProperty<Boolean> prop : list)
			{
				// A true property means the level is filtered, which is the reverse of the
				// enabled/show sense in the linked-sample lines.
				result.add(fieldValueLine(prop.getName(), prop.get()?"filter":"show"));
			}
		}
		return result;
	}

	@Override
	public List<String> visitSeqVarPredictorFilter(SeqVarPredictorFilter node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));

			Map<String, EventFilterPreference> allPrefMap = this.prefTree.getEventFilterPreferencesByName();
			InSilicoInterestLevelPrefValue interestLevelValue = (InSilicoInterestLevelPrefValue) allPrefMap.get("SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS");
			InSilicoPredictorPrefValue val = (InSilicoPredictorPrefValue) allPrefMap.get("SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS");

			Map<String, SeqVarPredictorFilter.PredictorFilter> predictorPrefs = val.getFilterPrefs();

			long minimumCount = ((LongFilterValue) allPrefMap.get("SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT")).getValue();
			// A minimum count of 1 gives " 1 predictor is" and a count of 3 gives " 3 predictors
			// are"; this is spliced into the sentence on the next line.
			String minCountString = " " + minimumCount + " predictor" + ((minimumCount > 1) ? "s are" : " is");
			result.add(INDENT+INDENT+"Filter variant if at least"+ minCountString + " at or below minimum interest level");

			// One line per interest-level entry; each entry name must also be a key in
			// predictorPrefs, because the filter name is looked up by it.
			for (NamedProperty<String> namedProperty : interestLevelValue.getValue())
			{
				String name = namedProperty.getName();
				String interestLevel = SeqVarInterestLevels.predictionOrConsequenceName(namedProperty.get(), true);
				String state = predictorPrefs.get(name).getName() + ", " + interestLevel;
				result.add(fieldValueLine(name, state));
			}
		}
		return result;
	}

	@Override
	public List<String> visitSeqVarCompoundFilter(SeqVarCompoundFilter node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));
			// No preference is read: passing shouldWrite is enough to record that only compound
			// events are shown.
			result.add(fieldValueLine("Show only Compound Seq Var events", "yes"));
		}
		return result;
	}

	@Override
	public List<String> visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));
			accumulateSeqVarSelectionNodeLines("Show Seq Var events with Consequence", node, result);
		}
		return result;
	}

	@Override
	public List<String> visitSeqVarTypeFilter(SeqVarTypeFilter node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));
			accumulateSeqVarSelectionNodeLines("Show Seq Var Types", node, result);
		}
		return result;
	}

	@Override
	public List<String> visitClassificationFilter(ClassificationFilter node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			result.add(nodeNameLine(node));

			List<EventFilterPreference> plist = this.prefTree.getNamedFilterPreferences(node.getPreferenceNames());
			ClassificationPrefValue selectedPref = (ClassificationPrefValue)plist.get(0);
			List<NamedProperty<String>> val = selectedPref.getValue();

			for (NamedProperty<String> classification : val)
			{
				// valueOf throws IllegalArgumentException if a stored string is not a constant
				// name, and actions other than SHOW and REMOVE add no line.
				TaggingPipelineNode.FilterAction action = TaggingPipelineNode.FilterAction.valueOf(classification.get());
				String className = classification.getName();

				// A null classification name stands for events with no classification.
				if (className == null)
				{
					className = "unclassified";
				}

				if (action == TaggingPipelineNode.FilterAction.SHOW)
				{
					result.add(INDENT + INDENT + "Always show events classified as " + className);
				}
				else if (action == TaggingPipelineNode.FilterAction.REMOVE)
				{
					result.add(INDENT + INDENT + "Remove events classified as " + className);
				}
			}
		}
		return result;
	}
	@Override
	public List<String> visitVcfFilterTagFilterNode(VcfFilterTagFilterNode<?> node)
	{
		List<String> result = new ArrayList<>();
		if (shouldWrite(node))
		{
			// The header is built here without nodeNameLine, so it has no trailing colon.
			result.add(INDENT + node.getName());
			// Tags are joined by their enum names in the set's iteration order; an empty set
			// leaves the line ending after the colon and space.
			Set<VcfFilterTag> excludedTags = node.getExcludedTags();
			result.add(INDENT + INDENT +
					"Remove all events with the following VCF filter values: " +
					excludedTags.stream().map(Enum::toString).collect(Collectors.joining(", ")));
		}
		return result;
	}
	/**
	 * The header depends only on shouldWrite, so it is written even when every preference is null
	 * or disabled; null entries from the lookup are skipped.
	 */
	private void accumulateGenericPrefNodeLines(PipelineFilterNode node, List<EventFilterPreference> plist, List<String> lineAccumulator)
	{
		if (shouldWrite(node))
		{
			lineAccumulator.add(nodeNameLine(node));
			for (EventFilterPreference p : plist)
			{
				if (p != null)
				{
					accumulateGenericPrefLines(p, lineAccumulator);
				}
			}
		}
	}

	/**
	 * Disabled preferences write nothing.
	 */
	private void accumulateGenericPrefLines(EventFilterPreference filterPreference, List<String> lineAccumulator)
	{
		if (!filterPreference.isEnabled())
		{
			return;
		}

		// Numeric values are checked first, so a preference that is both numeric and an event
		// filter value is written as a number. For example, display name "Size", unit "kb" and
		// value 50 give "    Size (kb) = 50"; a null or empty unit drops the parenthesis, and a
		// null value writes nothing.
		if (filterPreference instanceof NumericalFilterValue)
		{
			NumericalFilterValue nPreference = (NumericalFilterValue)filterPreference;
			Object preferenceValue = nPreference.getValue();
			if (preferenceValue != null)
			{
				String label = nPreference.getDisplayName();
				if ((nPreference.getUnit() != null) &&
						!nPreference.getUnit().isEmpty())
				{
					label = label + " (" + nPreference.getUnit() + ")";
				}
				lineAccumulator.add(fieldValueLine(label, preferenceValue.toString()));
			}
		}
		else if (filterPreference instanceof EventFilterPreferenceValue)
		{
			// Assume all Event filters are checkbox that are filtered out if true
			lineAccumulator.add(fieldValueLine(filterPreference.getDisplayName(), "yes"));
		}
	}
	/**
	 * Collects the display names of enabled preferences and joins them with ", " into one field
	 * line; if none is enabled, no line is added and the node shows only its header.
	 */
	private void accumulateSeqVarSelectionNodeLines(String fieldName, PreferenceControlledNode node, List<String> lineAccumulator)
	{
		List<EventFilterPreference> plist = this.prefTree.getNamedFilterPreferences(node.getPreferenceNames());
		List<String> toWrite = new ArrayList<>();
		for (EventFilterPreference p : plist)
		{
			if (p.isEnabled())
			{
				toWrite.add(p.getDisplayName());
			}
		}

		if (!toWrite.isEmpty())
		{
			lineAccumulator.add(fieldValueLine(fieldName, StringUtil.separate(toWrite, ", ")));
		}
	}

	/**
	 * Field "Min" with value "5" gives "    Min = 5".
	 */
	private String fieldValueLine(String field, String value)
	{
		return INDENT + INDENT + field + " = " + value;
	}
	/**
	 * A node named "Panel" gives "  Panel:".
	 */
	private String nodeNameLine(PipelineFilterNode node)
	{
		return INDENT + node.getName() + ":";
	}
	// Only nodes that can filter and are currently filtering are exported
	private boolean shouldWrite(PipelineFilterNode node)
	{
		return node.mightFilterEvents() && node.isFiltering();
	}
}
