package bd.nexus.admin.customdata;

import bd.nexus.io.vcf.VcfInfoParser;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Uses a file chooser to find a VCF file and then parses the header for info
 * field definitions.
 */
public class CustomVcfHeaderImporter {

	public CustomVcfHeaderImporter() {
	}

	/**
	 * Opens a file chooser and returns the parsed fields in the chosen file.
	 */
	public List<CustomVcfTypeField> importInfoFieldsWithDialog(
			Component parentComp) {
		File choice = chooseFile(parentComp);
		if (choice != null) {
			// If no parser suits the file, no field is marked reserved and every field can be
			// edited.
			VcfInfoParser.Type recommendedParser = VcfInfoParser.Type.bestParserFor(choice);
			if (recommendedParser != VcfInfoParser.Type.NONE) {
				return parseFields(choice, recommendedParser.newParser()
						.getReservedIDs());
			} else {
				return parseFields(choice, Collections.EMPTY_LIST);
			}
		}
		// A cancelled chooser gives an empty list rather than null, and callers rely on that.
		return Collections.EMPTY_LIST;
	}

	public File chooseFile(Component parentComp) {
		BdAdvancedFileChooser fileChooser = new BdAdvancedFileChooser();
		FileFilter vcfFilter = new FileNameExtensionFilter(
				"Variant Call Format (*.vcf)", "vcf");

		fileChooser.setFileFilter(vcfFilter);

		return fileChooser.selectFile(parentComp);
	}

	/**
	 * Returns the fields for a VCFFile
	 */
	public List<CustomVcfTypeField> parseFields(File vcfFile) {
		return parseFields(vcfFile, Collections.EMPTY_SET);
	}

	/**
	 * Returns the fields for a VCFFile, marking any field that appears to be
	 * reserved based on the reservedIDs.
	 */
	public List<CustomVcfTypeField> parseFields(File vcfFile,
			Collection<String> reservedIDs) {
		// The false argument opens the file without needing an index, so a plain .vcf file with no
		// index can be read.
		VCFFileReader vReader = new VCFFileReader(vcfFile, false);
		VCFHeader vHeader = vReader.getFileHeader();
		Collection<VCFInfoHeaderLine> infoLines = vHeader.getInfoHeaderLines();
		List<CustomVcfTypeField> result = new ArrayList<CustomVcfTypeField>();

		for (VCFInfoHeaderLine infoLine : infoLines) {
			// A field is reserved when its ID is one of the IDs that the recommended parser
			// handles itself.
			boolean isReserved = reservedIDs.contains(infoLine.getID());
			result.add(new CustomVcfTypeField(infoLine, isReserved));
		}

		return result;
	}
}
