/*
 * Declares read access to a called event's attributes used by the drill-down views, such as its
 * call type, value, genomic region, classifications, notes, audit notes, ACMG interpretation,
 * parent of origin and linked inheritance filters. addVariantInterpretation is the only method
 * that changes an event.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.LowProbFormatVal;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;

import java.util.EnumSet;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;

import org.jetbrains.annotations.Nullable;

/**
 * Details of a called event.
 */
public interface EventDetails
{
  boolean isEventMarked();

  CallDetails.CallType getCallType();

  int getValue();

  ChromosomeRegion getRegion();

  DGVSimilarityResult getCnvSimilarity();

  String getClassification();

  String getPreclassification();

  Notes getNotes();

  Notes getAudit();

  Notes getVariantInterpretation();

  AcmgInterpretation getAcmgInterpretation();

  int getCallIndex();

  void addVariantInterpretation( String s );

  /**
   * Optional, because the parent of origin may not be known for an event.
   */
  Optional<ParentOfOrigin> getParentOfOrigin();

  EnumSet<LinkedInheritanceFilter> getLinkedEventInheritance();

  /**
   * The score depends on the evidence score model passed in, so callers supply the model they are
   * displaying.
   */
  LowProbFormatVal getSapScore( EvidenceScoreModel evidenceScoreModel );

  /**
   * May return null when the event has no sequence variant.
   */
  @Nullable
  IAEVariant getSequenceVariant();
}
