/*
 * A knowledge-base row contract that adds an event type and a similarity score.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

public interface BasicEventKBRow extends KBRow {
    String getEventType();

    Double getSimilarity();
}
