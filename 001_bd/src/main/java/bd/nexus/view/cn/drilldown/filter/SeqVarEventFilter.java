/*
 * Base class for sequence-variant filters, giving each one a way to reach the sample that a
 * detail's variant belongs to.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;

public abstract class SeqVarEventFilter<T> extends AbstractCallDetailsFilter<T> {
    /**
     * The detail must carry a sequence variant; a null variant raises a NullPointerException at
     * getParent.
     */
    public IAESample getIAESample(CallDetails det) {
        IAEVariant variant = det.sequenceVariant;
        IAEPosition position = variant.getParent();
        return position.getSample();
    }
}
