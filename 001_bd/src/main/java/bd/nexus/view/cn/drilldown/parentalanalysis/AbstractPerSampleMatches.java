/*
 * Pairs a sample's calls with a growing list of valued regions found for it.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.ArrayList;

import legacy.bd.cgh.ValuedRegion;

public abstract class AbstractPerSampleMatches<T>
{
  public AbstractPerSampleCalls perSampleCalls;
  public ArrayList<ValuedRegion<T>> foundCalls = new ArrayList<>();
}
