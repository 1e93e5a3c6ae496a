package bd.nexus.view.cn.drilldown.elements;

//CHECKSTYLE.OFF: JavadocType - elements don't appear in public API
public interface CacheListener {
    /**
     * wasSuccessful is false only when the worker failed; a successful call may still have no
     * reads.
     */
    void onQueryFinished(boolean wasSuccessful);
}
//CHECKSTYLE.ON: JavadocType
