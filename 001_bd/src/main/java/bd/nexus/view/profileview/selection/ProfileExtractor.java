/*
 * Keeps only the knowledge-base identifiers of a stream by flat-mapping each identifier through a
 * visitor. The visitor gives a KB identifier as a one-element stream and any other kind as an
 * empty one.
 */
package bd.nexus.view.profileview.selection;

import java.util.stream.Stream;

public class ProfileExtractor {

    public static Stream<KbProfileIdentifier> extractKbProfiles(Stream<ProfileIdentifier> allStream) {
        return allStream
                .flatMap((ProfileIdentifier id) -> id.acceptVisitor(new KBProfileExtractor()));
    }

    public static class KBProfileExtractor extends ProfileIdentifierVisitorAdapter<Stream<KbProfileIdentifier>> {
        KBProfileExtractor() {
            super(Stream.empty());
        }

        @Override
        public Stream<KbProfileIdentifier> visitKbProfile(KbProfileIdentifier profId) {
            return Stream.of(profId);
        }
    }

}
