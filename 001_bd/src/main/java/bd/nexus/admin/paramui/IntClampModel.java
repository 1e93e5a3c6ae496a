package bd.nexus.admin.paramui;

import legacy.bd.ui.IntModel;

/**
 * An int model that brings a value outside its bounds to the nearest bound instead of refusing it.
 */
public class IntClampModel extends IntModel {

    public IntClampModel(int value, int lowerBound, int upperBound) {
        super(value, lowerBound, upperBound);
    }

    @Override
    public void setValue(int newValue) {
        // For bounds 1 to 10, 15 becomes 10 and -3 becomes 1.
        super.setValue(Math.max(getLowerBound(), Math.min(getUpperBound(), newValue)));
    }
}
