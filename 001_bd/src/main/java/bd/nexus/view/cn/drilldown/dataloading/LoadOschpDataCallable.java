/*
 * Loads a sample's total copy-number segments from a tab-separated text file stored with its DNA
 * data, for OSCHP sample types. call() finds the Chromosome, StartPosition, StopPosition and
 * TotalCN columns by header name, so column order in the file does not matter. It then turns each
 * row into a DoubleRegion added to an organism region-list builder.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.common.io.Outputable;
import bd.domainentities.core.DNASampleData;
import bd.nexus.admin.SampleTypeModel;

import com.csvreader.CsvReader;

import java.io.BufferedReader;

import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;

public class LoadOschpDataCallable extends
		AbstractLoadSampleEventsCallable<ValuedRegionList<Double>> {
	private SampleTypeModel stm;

	public LoadOschpDataCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism, SampleTypeModel stm) {
		super(sampleName, "oschp data", dnaData, organism);
		this.stm = stm;
	}

	@Override
	public boolean isDataMissing() {
		// Data is missing unless the sample has array data and the sample type model reports
		// OSCHP.
		return dnaData == null || !dnaData.hasArrayData() || (!stm.isOSCHP());
	}

	@Override
	public ValuedRegionList<Double> call() throws Exception {
		Outputable o = dnaData.streamFile("raw-oschp-AscatCN.txt");
		BufferedReader reader = o.toStreamable().reader();

		CsvReader r = new CsvReader(reader);
		r.setDelimiter('\t');
		r.setTrimWhitespace(false);
		r.readHeaders();
		int chrIndex = -1;
		int startIndex = -1;
		int endIndex = -1;
		int cnIndex = -1;
		String[] hdrs = r.getHeaders();
		// Header matching is exact and case-sensitive. If a name repeats, the last column with
		// that name wins.
		for (int i=0;i<hdrs.length;i++) {
			String hdr = hdrs[i];
			if ("Chromosome".equals(hdr)) {
				chrIndex = i;
			} else if ("StartPosition".equals(hdr)) {
				startIndex = i;
			} else if ("StopPosition".equals(hdr)) {
				endIndex = i;
			} else if ("TotalCN".equals(hdr)) {
				cnIndex = i;
			}
		}

		ValuedRegionListBuilder<Double> builder = new DefaultValuedRegionListBuilder(organism);
		while (r.readRecord()) {
			String [] line = r.getValues();
			// The file holds 1-based numbers, so "3" becomes index 2. Integer.parseInt throws
			// NumberFormatException out of call for any non-numeric value.
			int chr = Integer.parseInt(line[chrIndex])-1; // chr is 0-based in nexus
			int start = Integer.parseInt(line[startIndex]);
			int end = Integer.parseInt(line[endIndex]);
			double v = Double.parseDouble(line[cnIndex]);
			builder.add(new DoubleRegion(organism, chr, start, end, v));
		}

		return builder.extract();
	}
}
