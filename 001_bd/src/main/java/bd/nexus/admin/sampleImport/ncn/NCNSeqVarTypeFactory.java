/*
 * Chooses a sequence-variant reader for a sample directory from the first line of its mutation
 * descriptor. It prefers original-descriptor-mutation.set over descriptor-mutation.set.
 */
package bd.nexus.admin.sampleImport.ncn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import legacy.bd.util.CompletionException;

/**
 * Factory for providing specific SeqVarType readers based on the mutation
 * descriptor file of a sample directory.
 */
public class NCNSeqVarTypeFactory {

    /**
     * Returns an empty list when neither descriptor file exists, and rethrows a read failure as
     * CompletionException.
     */
    private static List<String> mutationDescriptorLines(File sampleDir) {

        File mutationDescFile = new File(sampleDir, "original-descriptor-mutation.set");
        if (!mutationDescFile.exists()) {
            mutationDescFile = new File(sampleDir, "descriptor-mutation.set");
        }

        List<String> mutationDescriptorLines;
        if (mutationDescFile.exists()) {
            try {
                mutationDescriptorLines = Files.readAllLines(mutationDescFile.toPath());
            } catch (IOException ioe) {
                throw new CompletionException(ioe);
            }
        } else {
            mutationDescriptorLines = Collections.emptyList();
        }

        return mutationDescriptorLines;
    }

    public static Optional<NCNSeqVarType> createNCNSeqVarType(File sampleDir) {

        Optional<NCNSeqVarType> optNcnSeqVarType;

        List<String> mutationDescriptorLines = mutationDescriptorLines(sampleDir);
        // Only a first line that starts with "Data Type:", a tab and "MAF" yields a reader. A
        // missing, empty or other-type descriptor gives an empty Optional, so the importer then
        // skips sequence variants.
        if (mutationDescriptorLines.isEmpty()) {
            optNcnSeqVarType = Optional.empty();
        } else if (mutationDescriptorLines.get(0).startsWith("Data Type:\tMAF")) {
            optNcnSeqVarType = Optional.of(new NCNMAFVarType(sampleDir));
        } else {
            optNcnSeqVarType = Optional.empty();
        }

        return optNcnSeqVarType;
    }
}
