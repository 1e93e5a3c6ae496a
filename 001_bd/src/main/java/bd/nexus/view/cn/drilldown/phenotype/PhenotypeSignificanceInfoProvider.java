/*
 * For one gene, works out how far each of the gene's HPO phenotypes lies in the ontology from each
 * base phenotype held by the calculator, and turns those distances into display lines grouped by
 * distance. getRelationships makes one GeneToSamplePhenotypeRelationship per gene phenotype and
 * fills it through buildRelationship. buildRelationship runs a bounded breadth-first search
 * against every base phenotype, records the hits, then calls build to group them by distance.
 * buildGeneRelationshipInfo reads those groups back for each level below searchDistLimit and adds
 * only the non-empty levels to an SAPPhenotypes.
 */
package bd.nexus.view.cn.drilldown.phenotype;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.nexus.admin.panels.SAPPhenotypes;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.hpo.sap.GroupedPhenotypeSignificanceCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import legacy.bd.util.Pair;

public class PhenotypeSignificanceInfoProvider {
	private GroupedPhenotypeSignificanceCalculator calculator;
	private HPOAccessor hpoAcc;
	
	/**
	 * Exclusive bound on search depth and the number of levels reported: with 3, distances 0, 1
	 * and 2 are found and levels 0 to 2 are shown.
	 */
	private static final int searchDistLimit = 3;

	public PhenotypeSignificanceInfoProvider(GroupedPhenotypeSignificanceCalculator calculator, HPOAccessor hpoAccessor){
		this.calculator = calculator;
		this.hpoAcc = hpoAccessor;
	}


	public List<GeneToSamplePhenotypeRelationship> getRelationships(String gene){
		Collection<Phenotype> phenotypesForGene = hpoAcc.forGene(gene);
		List<GeneToSamplePhenotypeRelationship> results = new ArrayList<>(phenotypesForGene.size());
		for(Phenotype p : phenotypesForGene){
			GeneToSamplePhenotypeRelationship relationship = new GeneToSamplePhenotypeRelationship(gene,p);
			// The relationship must be fully built here before buildGeneRelationshipInfo reads it
			// by distance.
			buildRelationship(relationship, searchDistLimit);
			results.add(relationship);
		}

		return results;
	}

	// doesn't assume tree like phenotypes
	private int breadthFirstSearchDistance(Phenotype p1, Phenotype p2, int distLimit){
		HashSet<Phenotype> visited = new HashSet<>();
		Queue< Pair<Phenotype,Integer> > q = new LinkedList<>();
		q.add(Pair.create(p1, 0));
		while(!q.isEmpty()){
			// Pairs leave the queue in order of rising depth, so the first time p2 is dequeued its
			// depth is the shortest path length.
			Pair<Phenotype,Integer> currentPair = q.remove();
			Phenotype currentPhen = currentPair.first;
			int depth = currentPair.second;
			// Avoid revisiting the same node
			if(visited.contains(currentPhen))
				continue;

			// Depth 0 means p1 is itself p2.
			if(currentPhen.equals(p2))
				return depth;

			// Neighbours are queued only if their depth stays under the limit: with distLimit 3, a
			// node at depth 1 queues depth-2 neighbours and a node at depth 2 queues none. A node
			// is marked visited only when it is expanded here.
			if((depth + 1) < distLimit){
				visited.add(currentPhen);
				// Both parents and children are followed, so the distance counts steps in either
				// direction through the ontology.
				for(Phenotype next : currentPhen.getSupertypes()){
					q.add(Pair.create(next, depth + 1)); 
				}
				for(Phenotype next : currentPhen.getSubtypes()){
					q.add(Pair.create(next, depth + 1)); 
				}
			}

		}
		// -1 means p2 was not reached within the limit.
		return -1;
	}

	private void buildRelationship(GeneToSamplePhenotypeRelationship out, int distLimit){
		// The base ids are looked up again for each gene phenotype; the set drops repeated
		// phenotypes.
		Set<Phenotype> basePhenotypes = new HashSet<>();
		for(String id : calculator.getBaseExpressivityMap().keySet()){
			basePhenotypes.add(hpoAcc.get(id));
		}
		for(Phenotype selected : basePhenotypes){
			int dist = breadthFirstSearchDistance(out.genePhenotype, selected, distLimit);
			if(dist >= 0){
				out.samplePhenotypeToDist.put(selected, dist);
			}
		}
		// build inverts the distance map only once, so every distance must be stored first.
		out.build();
	}
	public SAPPhenotypes buildGeneRelationshipInfo(String gene){
		List<GeneToSamplePhenotypeRelationship> relationships = getRelationships(gene);
		SAPPhenotypes sapPhenotypes = new SAPPhenotypes();
		for(int i = 0 ; i < searchDistLimit ; ++i){
			List<String> levelStrs = buildLevelStrings(relationships, i);
			if(!levelStrs.isEmpty()){
				sapPhenotypes.addLevel(i,levelStrs);
			}
		}
		return sapPhenotypes;
	}


	private List<String> buildLevelStrings(List<GeneToSamplePhenotypeRelationship> relationships, int level){
		List<String> relationshipStringsForLevel = new ArrayList<>();
		for(GeneToSamplePhenotypeRelationship rel : relationships){
			Set<Phenotype> relP  = rel.getRelationship(level);
			// Skip if no set for this distance
			if(relP == null || relP.isEmpty())
				continue;				
			StringBuilder lineBuilder = new StringBuilder(rel.getGenePhenotype().getLabel());
			// Skip at the genePhenotype
			if(level != 0){
				lineBuilder.append("->");
				lineBuilder.append(StringUtil.separate(relP, ",", new Fun<Phenotype, String>(){
					@Override
					public String eval(Phenotype val) {
						return val.getLabel();
					}

				}));
			}
			relationshipStringsForLevel.add(lineBuilder.toString());
		}

		return relationshipStringsForLevel;
	}

	// Represents the closest relationship sample phenotypes have to an hpo gene phenotype
	public static class GeneToSamplePhenotypeRelationship{
		private String gene;
		// Since there is one phenotype from the gene it makes sense to split this up	
		private Phenotype genePhenotype;
		// distance to sample phenotypes map
		private Map<Phenotype, Integer> samplePhenotypeToDist;
		// Lookup for generating strings, we could either store multiple or use this to go back and forth
		private Map<Integer, Set<Phenotype>> distToSamplePhenotype;

		private GeneToSamplePhenotypeRelationship(String gene, Phenotype genePheno){
			this.gene = gene;
			this.genePhenotype = genePheno;
			this.samplePhenotypeToDist = new HashMap<>();
			this.distToSamplePhenotype = new HashMap<>();
		}

		/**
		 * Inverts samplePhenotypeToDist: for example {A:1, B:1, C:2} becomes {1:{A,B}, 2:{C}}.
		 */
		private void build(){
			for(Map.Entry<Phenotype, Integer> entry : samplePhenotypeToDist.entrySet()){
				if(!distToSamplePhenotype.containsKey(entry.getValue())){
					distToSamplePhenotype.put(entry.getValue(), new HashSet<Phenotype>());

				}

				distToSamplePhenotype.get(entry.getValue()).add(entry.getKey());

			}

		}
		// Returns null when not set
		public Set<Phenotype> getRelationship(int dist){
			return distToSamplePhenotype.get(dist);
		}
		public Phenotype getGenePhenotype(){
			return this.genePhenotype;
		}
		public String getGene(){
			return this.gene;
		}
	}


}
