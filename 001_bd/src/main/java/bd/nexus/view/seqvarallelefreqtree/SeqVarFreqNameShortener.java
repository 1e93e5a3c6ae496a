/*
 * Shortens filter names that begin with one of the known allele-frequency label prefixes: it cuts
 * the prefix, then a leading "the ", then capitalises the first letter. For example, "ExAC allele
 * frequency [in %] for the total population" becomes "Total population". Names without a known
 * prefix come back unchanged.
 */
package bd.nexus.view.seqvarallelefreqtree;

import org.apache.commons.lang3.StringUtils;

public class SeqVarFreqNameShortener {

	private static final String[] SEQVAR_FILTER_VARIANT_PREFIXES = new String[] {
		"1000 Genomes Project allele frequency [in %] for ",
		"Exome Sequencing Project allele frequency [in %] for ",
		"ExAC allele frequency [in %] for ",
		"GnomAD allele frequency [in %] for ",
		"GnomAD Genome allele frequency [in %] for ",
		"GnomAD Exome allele frequency [in %] for ",
	};

	public SeqVarFreqNameShortener() {}

	public String streamlineName(String name) {
		String output = name;
		String prefix = alleleFrequencyPrefix(name);
		if (prefix != null) {
			output = name.substring(prefix.length());
			if (output.startsWith("the ")) {
				output = output.substring(4);
			}
			output = StringUtils.capitalize(output);
		}
		return output;
	}

	public String alleleFrequencyPrefix(String name) {
		// The first matching prefix in array order wins; null means no prefix matched.
		for (String candidate : SEQVAR_FILTER_VARIANT_PREFIXES){
			if (name.startsWith(candidate)) {
				return candidate;
			}
		}
		return null;
	}

}
