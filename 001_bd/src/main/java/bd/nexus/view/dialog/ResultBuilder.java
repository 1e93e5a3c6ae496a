/*
 * Produces a dialog result on demand, with an observable flag saying whether one can be built.
 */
package bd.nexus.view.dialog;

import java.util.Optional;

import javafx.beans.value.ObservableBooleanValue;

public interface ResultBuilder<R> {
	
	/**
	 * Empty means no result can be made from the current input.
	 */
	Optional<R> buildResult();
	
	ObservableBooleanValue canBuild();
}
