/*
 * Holds an editable UI-side form of a custom VCF data type: a name, an ordered list of fields and
 * two usage counters. It starts either empty for a new type or filled from a stored domain entity,
 * and getDomainEnt turns it back into a domain entity through that entity's builder. Field types
 * round-trip by enum constant name, written with name() and read back with valueOf. validateFields
 * checks the names before saving, and loadFieldParams returns the usable fields of a stored type
 * looked up by name.
 */
package bd.nexus.admin.customdata;

import bd.dbentities.core.DataStore;
import bd.domainentities.customvcf.CustomVcfFileType;
import bd.domainentities.customvcf.CustomVcfFileTypeStore;
import bd.nexus.VcfFieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.Option;
import scala.collection.JavaConversions;

public class CustomVcfTypeTemplate {
    public static final String RESERVED_NEW_NAME = "New VCF Template";

    private String name;
    private List<CustomVcfTypeField> fieldsFromVcf;

    private int sampleTypes;
    private int procCount;

    public CustomVcfTypeTemplate() {
        name = RESERVED_NEW_NAME;
        sampleTypes = 0;
        procCount = 0;
        fieldsFromVcf = new ArrayList<CustomVcfTypeField>();
    }

    /**
     * sampleTypes and procCount are not assigned here, so they start at zero until the increment
     * methods run.
     */
    public CustomVcfTypeTemplate(CustomVcfFileType domainEnt) {
        name = domainEnt.name();
        fieldsFromVcf = fieldsFromDomainCache(domainEnt);
    }

    private List<CustomVcfTypeField> fieldsFromDomainCache(CustomVcfFileType domainEnt) {
        // listFields returns a Scala sequence of field IDs. Each ID is then used
        // to look up the remaining field attributes.
        List<String> fieldNames = JavaConversions.asJavaList(domainEnt.listFields());
        List<CustomVcfTypeField> result = new ArrayList<CustomVcfTypeField>(fieldNames.size());
        for (String fieldName : fieldNames) {
            // valueOf throws IllegalArgumentException if the stored type string does not exactly
            // match a VcfFieldType constant name.
            CustomVcfTypeField createdField = new CustomVcfTypeField(
                    fieldName,
                    domainEnt.getFieldEnabled(fieldName),
                    domainEnt.getFieldName(fieldName),
                    VcfFieldType.valueOf(domainEnt.getFieldTypeString(fieldName)),
                    domainEnt.getFieldDesc(fieldName),
                    domainEnt.getFieldReserved(fieldName)
            );
            result.add(createdField);
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public int getSampleTypes() {
        return sampleTypes;
    }

    public Integer getProcessedCount() {
        return procCount;
    }

    List<CustomVcfTypeField> getFields() {
        return fieldsFromVcf;
    }

    CustomVcfFileType getDomainEnt(DataStore dataStore) {
        CustomVcfFileType.Builder builder = new CustomVcfFileType.Builder(dataStore, getName());
        for (CustomVcfTypeField field : fieldsFromVcf) {
            builder.addField(field.getFieldID(),
                    field.getUse(), field.getFieldName(),
                    field.getInterpretType().name(),
                    field.getDesc(), field.isReserved()
            );
        }

        return builder.build();
    }

    void incrementSampleTypeUsage() {
        sampleTypes++;
    }

    /**
     * Adds the number of samples processed with this type; once procCount is above zero, the
     * fields table model treats the template as read-only.
     */
    void incrementSampleUsage(int samplesUsed) {
        procCount += samplesUsed;
    }

    Collection<String> validateFields() {
        // A set, so identical messages collapse into one; two non-reserved fields both named
        // "depth" with IDs X and Y still give two messages, one for each ID.
        Set<String> errors = new HashSet<String>();
        for (CustomVcfTypeField f : fieldsFromVcf) {
            if (f.getFieldName().equals("(Reserved)") && !f.isReserved()) {
                errors.add(f.getFieldID() + " uses a reserved name, but is not a reserved field in DataType \"" + getName() + "\"");
            } else if (!f.isReserved() && hasDuplicates(f)) {
                errors.add(f.getFieldID() + " has duplicate name \"" + f.getFieldName() + "\" in DataType \"" + getName() + "\"");
            }
        }

        return errors;
    }

    private boolean hasDuplicates(CustomVcfTypeField field) {
        for (CustomVcfTypeField f : fieldsFromVcf) {
            // Compares by identity so that a field does not match itself; reserved fields are
            // included as targets, so a non-reserved field that reuses a reserved field's name
            // counts as a duplicate.
            if (field != f && field.getFieldName().equals(f.getFieldName())) return true;
        }

        return false;
    }

    public static List<CustomVcfTypeField> loadFieldParams(String snvDataTypeName, DataStore systemDataStore) {
        Option<CustomVcfFileType> opt = CustomVcfFileTypeStore.getByName(Option.<String>apply(snvDataTypeName), systemDataStore);
        if (opt.isDefined()) {
            CustomVcfTypeTemplate uiTemplate = new CustomVcfTypeTemplate(opt.get());

            ArrayList<CustomVcfTypeField> result = new ArrayList<CustomVcfTypeField>();
            for (CustomVcfTypeField f : uiTemplate.fieldsFromVcf) {
                // Only fields that are enabled and not reserved are returned; an unknown type name
                // yields the immutable empty list instead.
                if (f.getUse() && !f.isReserved()) {
                    result.add(f);
                }
            }

            return result;
        } else {
            return Collections.EMPTY_LIST;
        }
    }
}
