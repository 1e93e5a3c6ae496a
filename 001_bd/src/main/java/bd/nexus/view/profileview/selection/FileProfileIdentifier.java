package bd.nexus.view.profileview.selection;

import java.io.File;

import bd.nexus.view.profileview.ProfileIdentifierVisitor;

/**
 * Identifies an aggregate loaded from a file by the file's name; two identifiers of files with
 * the same path are equal.
 */
public class FileProfileIdentifier extends ProfileIdentifier {
    private final File file;

    public FileProfileIdentifier(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public String toString() {
        return file.getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes by the full path, not the shown name, so files of the same name in
        // different folders are distinct identifiers.
        return obj instanceof FileProfileIdentifier && file.equals(((FileProfileIdentifier) obj).file);
    }

    @Override
    public int hashCode() {
        // Hashes the path, matching equals.
        return file.hashCode();
    }

    @Override
    public <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor) {
        return visitor.visitFileAggregate(this);
    }
}
