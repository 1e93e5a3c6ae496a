/*
 * Immutable Lombok value holding the BAM path, index bytes, chromosome mapping and depth bins.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.dbentities.core.Path;

import lombok.Value;

@Value
public class OgmBamInfoForTracks
{
	Path bamDbPath;
	byte[] bamIndexBytes;
	int[] chromMappingNexusToBam;
	BAMEntireDepthBins ogmBamDepthBins;
}
