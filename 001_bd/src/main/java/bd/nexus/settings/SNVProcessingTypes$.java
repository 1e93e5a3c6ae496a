package bd.nexus.settings;

import bd.dbentities.core.DataStore;
import bd.domainentities.SampleClass;
import bd.domainentities.core.Sample;
import bd.nexus.SNVProcessingType;
import bd.nexus.settings.io.ProcessingTypeXml;
import bd.nexus.settings.io.SampleSettings;

import java.util.Arrays;

import scala.Option;

/**
 * The SeqVar settings kept with samples, and what SeqVar data types accept.
 */
public final class SNVProcessingTypes$ {
    public static final SNVProcessingTypes$ MODULE$ = new SNVProcessingTypes$();

    private SNVProcessingTypes$() {
    }

    /**
     * The name of the variant filter step of the data type's settings.
     */
    String filterStepName(String snvDataType) {
        // Only the Nirvana type uses the SNV filter step. Every other name, even an unknown one,
        // gets the variant filter step.
        return GxACytoNirvanaProcessingType.NAME().equals(snvDataType)
                ? StepAdapterBuilder.SNV_FILTER_STEP() : StepAdapterBuilder.FILTER_VARIANTS_STEP;
    }

    SNVProcessingType newProcessingType(String setting, String snvDataType) {
        return new SNVProcessingType(setting, snvDataType, filterStepName(snvDataType));
    }

    /**
     * The SeqVar settings stored with the sample, if any.
     */
    public Option<SNVProcessingType> getProcessingType(Sample sample, DataStore systemDataStore) {
        // A sample with no stored SeqVar settings gives an empty option, not an error.
        Option<String> xml = SampleSettings.read(sample.dnaData(), SampleSettings.SEQVAR);
        if (xml.isEmpty()) {
            return Option.empty();
        }
        org.w3c.dom.Element root = ProcessingTypeXml.parse(xml.get());
        // The id attribute is the setting name and the name attribute is the data type. The data
        // type must be known before restoring, since it fixes the filter step.
        SNVProcessingType type = newProcessingType(root.getAttribute("id"), root.getAttribute("name"));
        type.restoreFromElement(root);
        return Option.apply(type);
    }

    /**
     * Keeps the settings with the sample and names them as its SeqVar setting.
     */
    public void storeSetting(Sample sample, SNVProcessingType type) {
        SampleSettings.write(sample.dnaData(), SampleSettings.SEQVAR, type.toXml());
        sample.dnaData().seqvarData().updateSettingName(type.getId());
    }

    /**
     * File name endings SeqVar files of the data type may have.
     */
    public String[] getFileExtensions(String snvDataType) {
        // Any data type other than the Nirvana one is treated as VCF.
        return GxACytoNirvanaProcessingType.NAME().equals(snvDataType)
                ? new String[]{".json.gz", ".json"}
                : new String[]{".vcf", ".vcf.gz"};
    }

    /**
     * Of the build's SeqVar data types, those samples of the class may have: none for OGM and
     * methylation classes.
     */
    public String[] allowedDataTypes(String sampleClass, String[] snvDataTypesForBuild) {
        // The class is compared by exact string. OGM and methylation classes get an empty array,
        // not null.
        if (Arrays.asList(SampleClass.OGM(), SampleClass.OGM_ONLY(), SampleClass.METH_CN()).contains(sampleClass)) {
            return new String[0];
        }
        // The build's own array is returned, not a copy.
        return snvDataTypesForBuild;
    }
}
