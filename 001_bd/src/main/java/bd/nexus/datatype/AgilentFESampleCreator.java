/*
 * Sample creator for Agilent Feature Extraction files that adds a reference genotype attribute to
 * the DNA data of each sample it creates, once one has been set through refGenotype_$eq.
 */
package bd.nexus.datatype;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;

import java.util.Collections;
import java.util.Map;

import scala.Option;

/**
 * Creates samples from Agilent Feature Extraction files; SNP arrays record the reference genotype
 * chosen at upload.
 */
public class AgilentFESampleCreator extends DefaultDNASampleCreator {
    /**
     * Starts empty, so samples get no reference genotype until the setter is called; a value set
     * then applies to every sample this creator makes afterwards.
     */
    private Option<String> refGenotype = Option.empty();

    public AgilentFESampleCreator(FileProcessingType fileProcessingType, String manufacturer, String platform,
                                  String organism, String build, String user, String host, Project project) {
        super(fileProcessingType, manufacturer, platform, organism, build, user, host, project);
    }

    public void refGenotype_$eq(Option<String> refGenotype) {
        this.refGenotype = refGenotype;
    }

    @Override
    protected Map<String, String> extraAttributes() {
        // A defined Option may still hold null, so both checks are needed; otherwise the map is
        // empty and createSample skips the attribute update.
        return refGenotype.isDefined() && refGenotype.get() != null
                ? Collections.singletonMap(DNASampleData.REF_GENOTYPE(), refGenotype.get())
                : Collections.emptyMap();
    }
}
