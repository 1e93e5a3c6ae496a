/*
 * Processing settings for one SeqVar data type whose single step is the named variant filter, plus
 * a free-text description that travels with the settings in their XML form. The description is
 * written to and read back from its own attribute on top of whatever the base class writes.
 * Equality and hashing both come from the XML text, so two objects are equal exactly when they
 * serialize alike.
 */
package bd.nexus;

import bd.nexus.settings.Params;
import bd.nexus.settings.StepAdapterBuilder;
import bd.nexus.settings.io.ProcessingTypeXml;

import java.util.Collections;

import legacy.bd.nexcommon.settings.ProcessingType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SeqVar processing settings of a SeqVar data type (which variants are kept), saved under the
 * setting name (the id), with a description.
 */
public class SNVProcessingType extends ProcessingType {
    public static final String XML_TAG = "snvProcessingType";
    private static final String DESCRIPTION = "description";

    /**
     * Starts empty, and only restoreFromElement and the copy constructor change it. A newly built
     * type therefore writes an empty description attribute.
     */
    private String description = "";

    /**
     * filterStepName names the variant filter step (it differs between SeqVar data types).
     */
    public SNVProcessingType(String id, String dataType, String filterStepName) {
        super(id, dataType, Params.of(), Collections.singletonList(StepAdapterBuilder.seqVarFilterStep(filterStepName)));
    }

    protected SNVProcessingType(SNVProcessingType other) {
        super(other);
        this.description = other.description;
    }

    @Override
    public SNVProcessingType cloneType() {
        return new SNVProcessingType(this);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Element toElement(Document doc, String tag) {
        Element el = super.toElement(doc, tag);
        el.setAttribute(DESCRIPTION, description);
        return el;
    }

    @Override
    public void restoreFromElement(Element el) {
        super.restoreFromElement(el);
        // Under DOM rules a missing attribute reads back as the empty string, never null.
        description = el.getAttribute(DESCRIPTION);
    }

    public String toXml() {
        return ProcessingTypeXml.toXml(this, XML_TAG);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SNVProcessingType && toXml().equals(((SNVProcessingType) o).toXml());
    }

    @Override
    public int hashCode() {
        return toXml().hashCode();
    }
}
