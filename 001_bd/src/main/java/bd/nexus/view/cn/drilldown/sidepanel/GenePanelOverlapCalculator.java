package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelDisplayElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.Data;

/**
 * Deals with both event regions and panel elements.
 * 
 * Walks the sorted event regions and the sorted panel elements together in order of their starts,
 * keeping the regions that are still open. Each new item is paired with the open items it overlaps,
 * open items that no longer overlap are closed, and event/element overlaps are recorded only where
 * an event and an element overlap each other.
 */
public class GenePanelOverlapCalculator{

    private List<EventRegion> sortedCalls;
    private List<PanelDisplayElement> sortedElements;

    private Set<Integer> overlapCalls;
    private Set<PanelDisplayElement> overlapPanel;
    private Map<PanelDisplayElement, Set<Integer>> overlapCallsForElement;

    /**
     * Both lists must already be sorted by start, for example with EventRegion.REGIONS_BY_STARTS;
     * the sweep assumes it and does not sort them itself.
     */
    public GenePanelOverlapCalculator(List<EventRegion> sortedCalls, List<PanelDisplayElement> sortedPanel){
        this.sortedCalls = sortedCalls;
        this.sortedElements = sortedPanel;
        overlapCalls = new HashSet<Integer>();
        overlapPanel = new HashSet<PanelDisplayElement>();
        overlapCallsForElement = new HashMap<PanelDisplayElement, Set<Integer>>();
    }

    /**
     * Results from an earlier run are cleared, except the per-element call sets, which are only
     * overwritten for elements that overlap again.
     */
    public void calculate(){
        overlapCalls = new HashSet<Integer>();
        overlapPanel = new HashSet<PanelDisplayElement>();
        List<OverlapCalculatorContext> openContexts = new ArrayList<OverlapCalculatorContext>();

        ListIterator<EventRegion> callIt = sortedCalls.listIterator();
        ListIterator<PanelDisplayElement> eleIt = sortedElements.listIterator();
        // Each pass takes the item with the lowest remaining start, so every open context started
        // no later than the new one.
        while (callIt.hasNext() || eleIt.hasNext()){
            //identify which element of the sorted list appears first and make it the next
            OverlapCalculatorContext nextContext = getNextContext(callIt, eleIt);
            //go through the currently open contexts and check if any of them have closed
            ListIterator<OverlapCalculatorContext> contextIt = openContexts.listIterator();
            while(contextIt.hasNext()){
                OverlapCalculatorContext currentContext = contextIt.next();
                // A context that misses the new item is closed for good. Later items start at or
                // after this one, so in most cases they cannot reach back to it.
                if (currentContext.region.overlaps(nextContext.region)){
                    //add overlaps to events/panel elements
                    if (currentContext.mainType != nextContext.mainType){
                        currentContext.overlaps.add(nextContext.obj);
                        nextContext.overlaps.add(currentContext.obj);
                    }
                }else{
                    //close if overlaps are to be recorded - if panel element then record against element
                    commitOverlap(currentContext);
                    contextIt.remove();
                }
            }
            //then add new context as still open
            openContexts.add(nextContext);
        }
        //now check if any openContexts are remaining and commit them too
        for (OverlapCalculatorContext context:openContexts){
            // Contexts still open at the end have not been committed yet; without this loop the
            // last overlaps would be lost.
            commitOverlap(context);
        }

    }

    public Set<PanelDisplayElement> getOverlappingPanelElements(){
        return overlapPanel;
    }

    public Set<Integer> getOverlappingEvents(){
        return overlapCalls;
    }

    /**
     * Precondition: at least one iterator has a next item, which the loop condition in calculate
     * guarantees.
     */
    private OverlapCalculatorContext getNextContext(ListIterator<EventRegion> callIt, ListIterator<PanelDisplayElement> eleIt){
        if(!callIt.hasNext()){
            //have finished all the events
            PanelDisplayElement element = eleIt.next();
            return new OverlapCalculatorContext(ContextType.PANEL_ELEMENT, element.getRegion(), element);
        }else if(!eleIt.hasNext()){
            //have finished all the elements
            EventRegion call = callIt.next();
            return new OverlapCalculatorContext(ContextType.EVENT_REGION, call.getRegion(), call.getModelIndex());
        }else{
            //just select the next in sequence - either here or ahead
            EventRegion call = sortedCalls.get(callIt.nextIndex());
            PanelDisplayElement element = sortedElements.get(eleIt.nextIndex());
            int comp = ChromosomeRegion.compareByStarts(call.getRegion(), element.getRegion());
            // On equal starts the event is taken first. Either order finds the same pair, because
            // the second one still meets the open first.
            if(comp <= 0){
                //select the call - wins for equality as we don't care which is selected
                call = callIt.next();
                return new OverlapCalculatorContext(ContextType.EVENT_REGION, call.getRegion(), call.getModelIndex());
            }else{
                //select element
                element = eleIt.next();
                return new OverlapCalculatorContext(ContextType.PANEL_ELEMENT, element.getRegion(), element);
            }
        }
    }
    
    /**
     * Records only items that overlap at least one item of the other type. The overlaps list holds
     * model indexes when the context is an element.
     */
    private void commitOverlap(OverlapCalculatorContext overlap){
        if(!overlap.overlaps.isEmpty()){
            if(overlap.mainType == ContextType.PANEL_ELEMENT){
                overlapPanel.add((PanelDisplayElement)overlap.obj);
                // Stores a copy, so the map does not depend on the context's list.
                overlapCallsForElement.put((PanelDisplayElement)overlap.obj, 
                        new HashSet(overlap.overlaps));
            }else if(overlap.mainType == ContextType.EVENT_REGION){
                overlapCalls.add((Integer)overlap.obj);
            }
        }
    }
    
    public Set<Integer> getOverlapCallsForElement(PanelDisplayElement elem){
        Set<Integer> result = overlapCallsForElement.get(elem);
        // Elements that were never committed give an empty immutable set, never null.
        return result == null ? Collections.<Integer>emptySet() : result;
    }

    enum ContextType{
        EVENT_REGION, PANEL_ELEMENT
    }
    
    private static class OverlapCalculatorContext{
        
        ContextType mainType;
        Object obj; //event or element depending on mainType
        ChromosomeRegion region;
        List<Object> overlaps;

        private OverlapCalculatorContext(ContextType mainType, ChromosomeRegion region, Object obj){
            this.mainType = mainType;
            this.obj = obj;
            this.region = region;
            overlaps = new ArrayList<Object>();
        }
    }
   
    @Data
    public static final class EventRegion{

        /**
         * Orders by region start, which is the order calculate expects for the event list.
         */
        public static Comparator<EventRegion> REGIONS_BY_STARTS = new Comparator<EventRegion>(){

            @Override
            public int compare(EventRegion o1, EventRegion o2){
                return ChromosomeRegion.compareByStarts(o1.getRegion(), o2.getRegion());
            }

        };
        
        private final ChromosomeRegion region;
        /**
         * Recorded as the event's identifier in getOverlappingEvents and
         * getOverlapCallsForElement.
         */
        private final int modelIndex;

        public EventRegion(ChromosomeRegion region, int modelIndex){
            this.region = region;
            this.modelIndex = modelIndex;
        }
    }

}
