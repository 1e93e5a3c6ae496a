/*
 * Stores and reads integer-valued genome profiles through a Profile, keyed by modality and call
 * type. Saving writes the genome to a temporary ivg file, passes that file to the profile and
 * always deletes it. Loading parses the profile's ivg stream, either the whole genome or a
 * chromosome-position range, and returns an empty genome when the profile has no stream.
 */
package bd.nexus.view.profileview;

import bd.common.util.FileUtil;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.Profile;
import bd.nexus.io.indexed.GenomeIvgParser;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.io.indexed.GenomeIO;
import legacy.bd.util.CompletionException;

import scala.Enumeration;
import scala.Option;

public class ProfileService {

    public void save(Profile profile, ValuedGenome<Integer> vg, Enumeration.Value modality, Enumeration.Value callType) {
        File ivgFile = null;
        try {
            // The temp file is deleted in the finally block, whether store succeeds or throws.
            ivgFile = FileUtil.createPaddedTempFile("profile", ".ivg");
            GenomeIO.writeInts(ivgFile, callType.toString(), vg);
            profile.store(modality, callType, ivgFile);
        } catch (IOException ioe) {
            // Only the IOException message is carried into the CompletionException, not the
            // exception itself.
            throw new CompletionException(ioe.getMessage());
        } finally {
            if (ivgFile != null) {
                ivgFile.delete();
            }
        }
    }

    public ValuedGenome<Integer> loadProfileRegions(Profile profile, Enumeration.Value modality, Enumeration.Value callType, OrganismInfo organismInfo) throws IOException {
        Option<IvgDataStream> streamOption = profile.streamAll(modality, callType);
        if (streamOption.isDefined()) {
            return new ValuedGenome<> (organismInfo, GenomeIvgParser.readIntValRegions(organismInfo, streamOption.get()));
        } else {
            // A missing stream gives an empty genome for the organism instead of an exception.
            return new ValuedGenome<> (ValuedRegionLists.createEmpty(organismInfo));
        }
    }

    public ValuedGenome<Integer> loadProfileRegions(Profile profile, Enumeration.Value modality, Enumeration.Value callType, OrganismInfo organismInfo
            , int startChr, int startPos, int endChr, int endPos) throws  IOException{
        // The stream opens at startChr/startPos, and the parser stops reading at endChr/endPos.
        Option<IvgDataStream> streamOption = profile.stream(modality, callType, startChr, startPos);
        if (streamOption.isDefined()) {
            return new ValuedGenome<>(organismInfo, GenomeIvgParser.readIntValRegions(organismInfo, streamOption.get(), startChr, endChr, endPos));
        } else {
            return new ValuedGenome<> (ValuedRegionLists.createEmpty(organismInfo));
        }
    }
}
