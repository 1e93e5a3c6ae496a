/*
 * Parses the INFO lines of a written VCF header with CustomVcfHeaderImporter, passing DP as the
 * one reserved ID. It builds a CustomVcfTypeTemplate from the parsed fields, enables SCORE and
 * saves the template to the system data store the way the panel's save does. Reloading the field
 * parameters by template name returns only SCORE. Renaming TAG to SCORE afterwards makes
 * validateFields report duplicate names.
 */
package bd.nexus.admin.customdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import bd.dbentities.core.DataStore;
import bd.domainentities.customvcf.CustomVcfFileTypeStore;
import bd.testsupport.StandIn;
import scala.collection.JavaConversions;

/**
 * Admin > Custom Files > VCF: a template's INFO fields imported from a VCF header, saved as
 * CustomVcfFileTypesPanel.save does; the login preload then offers the enabled non-reserved fields.
 */
public class CustomVcfHeaderImporterTest {

    @Test
    public void importedFieldsSaveAndOnlyEnabledCustomFieldsAreOffered() throws Exception {
        File vcf = File.createTempFile("header", ".vcf");
        Files.write(vcf.toPath(), ("##fileformat=VCFv4.2\n"
                + "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Total Depth\">\n"
                + "##INFO=<ID=SCORE,Number=1,Type=Float,Description=\"Custom score\">\n"
                + "##INFO=<ID=TAG,Number=1,Type=String,Description=\"Custom tag\">\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n").getBytes(StandardCharsets.UTF_8));
        // The singleton set marks DP as reserved; the result still holds all three INFO fields,
        // reserved or not.
        List<CustomVcfTypeField> fields = new CustomVcfHeaderImporter().parseFields(vcf, Collections.singleton("DP"));
        assertEquals(3, fields.size());
        CustomVcfTypeField dp = fields.stream().filter(f -> f.getFieldID().equals("DP")).findFirst().get();
        assertTrue(dp.isReserved() && dp.getUse());
        assertEquals(CustomVcfTypeField.RESERVED_NAME, dp.getFieldName());

        CustomVcfTypeTemplate template = new CustomVcfTypeTemplate();
        template.setName(StandIn.unique("vcftype"));
        template.getFields().addAll(fields);
        fields.stream().filter(f -> f.getFieldID().equals("SCORE")).findFirst().get().setUse(true);
        assertTrue(template.validateFields().isEmpty());

        DataStore sys = StandIn.loginAdmin().systemDataStore();
        // saveAll takes a Scala list, so the single domain entity is wrapped in a Java list and
        // converted with JavaConversions.
        new CustomVcfFileTypeStore(sys).saveAll(JavaConversions.asScalaBuffer(
                Collections.singletonList(template.getDomainEnt(sys))).toList());
        // Only SCORE is offered: DP is reserved even though it is in use, and TAG was never
        // enabled.
        List<CustomVcfTypeField> offered = CustomVcfTypeTemplate.loadFieldParams(template.getName(), sys);
        assertEquals(1, offered.size());
        assertEquals("SCORE", offered.get(0).getFieldID());

        // Giving TAG the name SCORE, which another field already has, must make validation fail.
        fields.stream().filter(f -> f.getFieldID().equals("TAG")).findFirst().get().setFieldName("SCORE");
        assertFalse("duplicate field names", template.validateFields().isEmpty());
    }
}
