/*
 * Gathers the upload models of one sample group in a map keyed by sample name, then turns them
 * into arrays of array files, genders and SNV, BAM and SV files for the upload step. The gender
 * and per-file getters give one entry per model in the map's iteration order, while getArrayFiles
 * may give several entries for one model with a multi-file array. After upload, setSamples matches
 * returned samples to models by name, attaches them and marks each model's status done.
 */
package bd.nexus.upload.filemodel;

import bd.domainentities.core.Sample;
import bd.nexus.upload.LoadSamplesDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The set of related files being uploaded in a sample group. */
public class SampleUploadFileGroup {

    /**
     * Sole basis of equals and hashCode, so two groups with the same name are equal whatever
     * models they hold.
     */
    private final String name;

    /**
     * A model registered under a name already present replaces the earlier one.
     */
    private final Map<String, SampleUploadFileModel> group = new HashMap<>();

    public UploadModel status = null;

    public boolean uploadStarted = false;

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SampleUploadFileGroup) {
            SampleUploadFileGroup that = (SampleUploadFileGroup) obj;
            return this.name.equals(that.name);
        }
        return false;
    }
    public void registerModelPaired(SampleUploadFileModel model) {
        model.setGroup(this);
        group.put(model.getSampleName(), model);
    }

    public File[] getArrayFiles() {
        ArrayList<File> resultList = new ArrayList<>();
        for (SampleUploadFileModel fm: group.values()) {
            // A model without array data adds one null entry instead of nothing.
            if (fm != null && fm.getArrayData() != null) {
                resultList.addAll(fm.getArrayData().getFiles());
            } else {
                resultList.add(null);
            }
        }
        return resultList.toArray(new File[0]);
    }

    /** Return the gender factor for the files belonging to this sample group. */
    public String[] getGenders() {
        return group.values().stream().map(SampleUploadFileModel::getGender).toArray(String[]::new);
    }

    /** Return the SNV files belonging to this sample group. */
    public File[] getSNVFiles() {
        return group.values().stream().map(SampleUploadFileModel::getSnvFile).toArray(File[]::new);
    }

    public File[] getBAMFiles() {
        return group.values().stream().map(SampleUploadFileModel::getBamFile).toArray(File[]::new);
    }

    public File[] getSvFiles() {
        return group.values().stream().map(SampleUploadFileModel::getSvFile).toArray(File[]::new);
    }


    public List<String> getSelected(LoadSamplesDialog dialog) {
        return group.values().stream().filter(dialog::isSelected).map(SampleUploadFileModel::getSampleName).collect(Collectors.toList());
    }

    public void setSamples(List<Sample> uploaded) {
        for (Sample upSample: uploaded) {
            // The lookup is exact and case-sensitive; uploaded samples with no matching name are
            // ignored.
            SampleUploadFileModel fileModel = group.get(upSample.name());
            if (fileModel != null) {
                fileModel.setSample(upSample);
                fileModel.markUploaded();
            }
        }
    }

    @SuppressWarnings("unused")
    public Collection<SampleUploadFileModel> getFileModels() {
        return group.values();
    }

    public SampleUploadFileGroup(String name) {
        this.name = name;
    }
}
