/*
 * Builds the OGM coverage track. An OgmBamDepthElement built over the depth bins for the entire
 * genome and the simple and detailed read caches becomes the scene and supplies the border. The
 * label button is whatever BAMFileTrack provides.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.OgmBamDepthElement;
import bd.nexus.view.cn.drilldown.elements.OgmBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamSimpleReadCache;

import legacy.bd.cgh.model.ChromosomeInfo;

public class OgmBamDepthTrack extends BAMFileTrack {
    public static final String NAME = "OGM Coverage";
    
    OgmBamDepthTrack(ChromosomeInfo[] chromosomes, BAMEntireDepthBins bamEntireDepthBins, OgmBamSimpleReadCache bamSimpleReadCache, OgmBamDetailedReadCache bamDetailedReadCache) {
        // The element is assigned before setScene and setBorder because both read bamFileElement.
        bamFileElement = new OgmBamDepthElement(chromosomes, this, bamEntireDepthBins, bamSimpleReadCache, bamDetailedReadCache);
        setScene(bamFileElement);
        setBorder(bamFileElement.newBorderElement());
    }
}
