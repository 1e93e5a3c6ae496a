/*
 * Collects a sample and the other project samples that share its "Linked Sample Id" group, and
 * records each one's relationship label and the LinkedRelationship it maps to. The group's checks
 * and analyses then run over that list. load fills the list, and both validateLinkedSampleSettings
 * and runParentalVerification only read it, so load must run first. getLinkedSamples and
 * detectUpdChanges do not touch the list.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.parentalanalysis.VerifyParents;
import bd.nexus.view.cn.drilldown.parentalanalysis.VerifyParentsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.model.OrganismInfo;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.mutable.Map$;
import scala.collection.mutable.Set$;

/**
 * These objects collaborate with one another to manage the actual data involved when a user views Linked Samples information.
 *
 */
public class LoadedLinkedSamples
{
  /**
   * Prefixed to every message that validateLinkedSampleSettings returns.
   */
  public static final String ERROR_PREFIX = "Linked Sample error: ";
  private final SampleInfo info;

  /**
   * One group member as loaded, with its group id and raw relationship text kept for error
   * messages.
   */
  private static class LoadedLinkedSample
   {
    private final Sample sample;
    private final String group;
    private final String    relationshipLabel; 
    /**
     * Null when the relationship text has no entry in the meanings map; validation and parental
     * verification both receive it as it is.
     */
    private final LinkedRelationship relationshipMeaning; // possibly null

    private LoadedLinkedSample(Sample sample, String group, 
			       String relationshipLabel, LinkedRelationship relationshipMeaning)
    {
      this.sample = sample;
      this.group = group;
      this.relationshipLabel = relationshipLabel;
      this.relationshipMeaning = relationshipMeaning;
    }
  }
  /**
   * Filled in load order: the current sample first, then the other members in the order the query
   * returns them.
   */
  private final ArrayList<LoadedLinkedSample> loadedLinkedSamples = 
    new ArrayList<LoadedLinkedSample>();

  public LoadedLinkedSamples(SampleInfo info)
  {
    this.info = info;
  }

  /**
   * Both factors are read from info first and taken from the sample only when info returns null.
   * If the group id or the current sample's relationship is null or empty, nothing is added. Group
   * members that are not in the project are skipped silently.
   */
  public void load(DomainQueryClient domainQueryClient, Project project, Map<String, LinkedRelationship> relationshipMeanings)
  {
    Sample sample = info.getSample();

    String sampleName = info.getSampleName();
    String linkedGroupName = info.getFactor("Linked Sample Id");
    if(linkedGroupName == null) linkedGroupName = sample.factorValue("Linked Sample Id");

    if(linkedGroupName != null && !linkedGroupName.isEmpty())
      {
	String sampleRelation = info.getFactor("Linked Sample Relationship");
	if(sampleRelation == null)
	  {
	    sampleRelation = sample.factorValue("Linked Sample Relationship");
	  }

	if(sampleRelation != null && !sampleRelation.isEmpty())
	  {
	    LinkedRelationship relationshipMeaning = relationshipMeanings.get(sampleRelation);
	    loadedLinkedSamples.add(new LoadedLinkedSample
				    (sample, linkedGroupName, sampleRelation, relationshipMeaning));
	
	    Set<String> linkedSampleNames = getLinkedSamples(linkedGroupName, domainQueryClient);
	    for(String linkedSampleName : linkedSampleNames)
	      {
		// The group query can return the current sample's own name; comparing by name keeps it
		// from being added twice.
		if(linkedSampleName.equals(sampleName) == false) // exclude self
		  {
		    scala.Option<Sample> linkedSampleOption = project.existingSample(linkedSampleName);
		    if(linkedSampleOption.isDefined())
		      {
			Sample linkedSample = linkedSampleOption.get();
			// Unlike the current sample, a linked member is added even when its relationship
			// factor is missing.
			String linkedSampleRelation = linkedSample.factorValue("Linked Sample Relationship");
			relationshipMeaning = relationshipMeanings.get(linkedSampleRelation);
			loadedLinkedSamples.add(new LoadedLinkedSample
						(linkedSample, linkedGroupName, linkedSampleRelation, relationshipMeaning));
		      }
		  }
	      }
	  }
      }
  }

  /**
   * Asks the domain query for every sample name whose "Linked Sample Id" equals the group name,
   * with no sorter, no filter set and no timestamp limit.
   */
  public Set<String> getLinkedSamples(String linkedGroupName, DomainQueryClient domainQueryClient)
  {
    HashMap<String, String> queryMap = new HashMap<String, String>(1); // capacity exactly as needed
    queryMap.put("Linked Sample Id", linkedGroupName);

    scala.collection.mutable.Map<String,String> scalaMap = JavaConversions.mapAsScalaMap(queryMap);
    scala.collection.Set<String> scalaResult = domainQueryClient.retrieveMatchedSampleNames(
	  scalaMap               , // Map[String,String] fqNamesToValues,
	  Map$.MODULE$.empty()   , // Map[String,Factor] sorter,
	  Set$.MODULE$.empty()   , // Set[Sample] filterSet,
	  Option.empty()           // Option[Timestamp] afterTimstamp
    );
    return JavaConversions.asJavaSet(scalaResult);
  }

  /**
   * UPD search result; empty and a search that found nothing both hold false and an empty name.
   */
  public static class UpdDetected
  {
    final boolean updCalculated;
    final String  probandName;

    public static final UpdDetected empty = new UpdDetected(false, "");

    UpdDetected(boolean updCalculated, String probandName)
    {
      this.updCalculated = updCalculated;
      this.probandName = probandName;
    }

    public boolean isUpdCalculated() 
    {
      return updCalculated;
    }

    public String getProbandName() 
    {
      return probandName;
    }
  }

  /**
   * Stops at the first sample, in set iteration order, whose relationship maps to PROBAND and
   * whose DNA data reports UPD done. Names missing from the project, or with an unmapped
   * relationship, are ignored.
   */
  public UpdDetected detectUpdChanges(Set<String> linkedSampleNames, Project project, 
				      Map<String, LinkedRelationship> relationshipMeanings)
  {
    boolean updCalculatedInProband = false;
    String  proband = "";
    for(String linkedSampleName : linkedSampleNames)
      {
        scala.Option<Sample> linkedSampleOption = project.existingSample(linkedSampleName);
        if(linkedSampleOption.isDefined())
          {
            Sample linkedSample = linkedSampleOption.get();
            String linkedSampleRelation = linkedSample.factorValue("Linked Sample Relationship");
            LinkedRelationship relationshipMeaning = relationshipMeanings.get(linkedSampleRelation);
	    if(relationshipMeaning != null)
	      {
		if(relationshipMeaning.equals(LinkedRelationship.PROBAND) &&
		   linkedSample.dnaData().isUpdDone())
		  {
		    updCalculatedInProband = true;
		    proband = linkedSampleName;
		    break;
		  }
	      }
	  } // end if
      } // end for
 
    return new UpdDetected(updCalculatedInProband, proband);
  }

  /**
   * Returns null when every loaded sample passes, otherwise the message for the first failure in
   * list order. A duplicate is reported before that sample's genome check runs.
   */
  public String validateLinkedSampleSettings(String organismName, String buildName)
  {
    String errorMessage = null;
    HashMap<LinkedRelationship, String> relationMap = new HashMap<LinkedRelationship, String>(loadedLinkedSamples.size());

    for(LoadedLinkedSample linkedSample : loadedLinkedSamples)
      {
        // Siblings and unmapped relationships may repeat; every other relationship may appear only
        // once per group.
        if(linkedSample.relationshipMeaning != null && 
           !LinkedRelationship.SIBLING.equals(linkedSample.relationshipMeaning)) // duplicates allowed for sibling
          {
	    String duplicateSampleName = null;
	    // put returns the name already stored for this relationship. For example, a second PROBAND
	    // returns the first proband's name, and the message names both samples.
	    if( (duplicateSampleName = 
		 relationMap.put(linkedSample.relationshipMeaning, linkedSample.sample.name())) != null )
	      {
		errorMessage = ERROR_PREFIX +
		  "duplicate " + "Linked Sample Relationship" + " (" + linkedSample.relationshipMeaning + ")" +
		  " for samples: " +
		  '\'' + linkedSample.sample.name() + '\'' + " and '" +  duplicateSampleName + '\'' + " (" +
		  "Linked Sample Id" +
		  " / group name is '" +
		  linkedSample.group +
		  '\'' + ")";
		break;
	      }
	  }

	SampleTypeModel linkedSampleType = SampleTypeModel.getSampleType( linkedSample.sample.sampleType());

	String linkedOrganismName = linkedSampleType.getOrganism();
	String linkedBuildName    = linkedSampleType.getBuild();

	// Every loaded sample, including the current one, must have a sample type with exactly this
	// organism and build.
	if(!organismName.equals(linkedOrganismName) || !buildName.equals(linkedBuildName))
	  {
	    errorMessage = ERROR_PREFIX +
	      "sample type genome build mismatch (" + 
	      organismName + " " + buildName + " != " +
	      linkedOrganismName + " " + linkedBuildName +
	      ")";
	    break;
	  }
      }
    return errorMessage;
  }
  
  /**
   * Each sample is passed with its relationship meaning, which may be null, in load order.
   */
  public VerifyParentsResult runParentalVerification(OrganismInfo organism)
  {
    VerifyParents verifyParents = new VerifyParents(organism);
    for(LoadedLinkedSample loadedLinkedSample : loadedLinkedSamples)
      {
	verifyParents.addSample(loadedLinkedSample.relationshipMeaning, loadedLinkedSample.sample);
      }
    return verifyParents.calculateResult();
  }
}
