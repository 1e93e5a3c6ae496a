package bd.nexus;

import legacy.bd.framework.ProgressDone;

/**
 * Progress of a task working on several items at once (the samples of a batch file): it reports
 * to every item's own progress.
 */
public interface MultiProgressDone extends ProgressDone {
}
