package bd.nexus;

import legacy.bd.framework.ProgressDone;

/**
 * Progress of a task working on several items at once (the samples of a batch file): it reports
 * to every item's own progress, which can also be reached by the item's key.
 */
public interface MultiProgressDone extends ProgressDone {

    /** The progress of the item, null when none was added under key. */
    ProgressDone getSubProgress(String key);

    void addSubProgress(String key, ProgressDone progressDone);
}
