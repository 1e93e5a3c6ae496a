/*
 * Holds a sample's family relationship and affected status as public, mutable fields.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

public abstract class AbstractPerSampleCalls
{
  public LinkedRelationship relationship;
  public AffectedStatus disease;
}
