/*
 * Draws read depth for a whole chromosome from precomputed, packed depth bins. On each paint a
 * Rebinner maps the chromosome's bins onto one slot per view pixel. A depth warp is then
 * calculated from those pixel slots, and the open or closed painter of the base class draws them.
 * The Rebinner holds the visible range and the nucleotides-per-pixel scale, and its pixel array is
 * filled in place as bins are added.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;

import java.awt.Graphics2D;

class BAMEntireDepthPainter extends BAMDepthPainter {
    private final BAMEntireDepthBins bamEntireDepthBins;

    BAMEntireDepthPainter(BAMEntireDepthBins bamEntireDepthBins) {
        // The base painter gets the same bin width that the packed bins were built with.
        super(bamEntireDepthBins.getBinWidth());
        this.bamEntireDepthBins = bamEntireDepthBins;
    }

    @Override
    PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        Timing timing = new Timing((Class<?>) null);
        // Throws IllegalArgumentException when the view has no pixels or when chromRight is not
        // greater than chromLeft.
        Rebinner rebinner = new Rebinner(bpv.viewWidth, bpv.chromLeft, bpv.chromRight);
        rebinner.addBinsOfChromosome(bpv.chromIndex, bamEntireDepthBins);

        // Slots that no bin touched stay null, so the warp and the paint methods receive a sparse
        // array.
        PixelDepthBin[] pixelDepthBins = rebinner.pixelDepthBins;
        timing.show("calcPixelDepths");

        // The warp is calculated from this paint's pixel depths, so the scale adapts to the
        // visible region each time.
        BAMDepthWarp depthWarp = BAMDepthWarp.calcWarp(pixelDepthBins, BAMDepthWarp.Type.DYNAMIC_SIGMOID);
        timing.show("calcMiddle");

        PaintInfo paintInfo;
        if (isOpen) {
            paintInfo = paintOpen(pixelDepthBins, g2, bpv, depthWarp);
        } else {
            paintInfo = paintClosed(pixelDepthBins, g2, bpv, depthWarp);
        }

        timing.show("paint");
        return paintInfo;
    }

    private static class Rebinner {
        private final double chromLeft;
        private final double chromRight;
        private final double nucleotidesPerPixel;
        private final PixelDepthBin[] pixelDepthBins;

        private Rebinner(int nPixels, double chromLeft, double chromRight) {
            double chromDif = chromRight - chromLeft;
            if (chromDif <= 0) {
                throw new IllegalArgumentException("bad zoom start/end (" + chromLeft + "/"+chromRight + ")");
            }
            if (nPixels <= 0) {
                throw new IllegalArgumentException("bad n-pixels (" + nPixels + ")");
            }

            this.chromLeft = chromLeft;
            this.chromRight = chromRight;
            // For example, 1000 nucleotides over a 100-pixel view gives 10 nucleotides per pixel.
            this.nucleotidesPerPixel = chromDif / nPixels;
            // Slots start null and are created only when a bin reaches them.
            this.pixelDepthBins = new PixelDepthBin[nPixels];
        }

        private void addBinsOfChromosome(int chromIndex, BAMEntireDepthBins bamEntireDepthBins) {
            int binWidth = bamEntireDepthBins.getBinWidth();

            int minStart = bamEntireDepthBins.getMinStart(chromIndex);
            int maxEnd = bamEntireDepthBins.getMaxEnd(chromIndex);

            int[] packedDepthBins = bamEntireDepthBins.getPackedDepthBins(chromIndex);

            // Packed values are read in order: a negative value is the negated start of the next
            // bin, and any other value is the count of a bin that begins at the current start. For
            // example, with minStart 1000, binWidth 100 and values [5, -2000, 7], bins 1000..1099
            // (count 5) and 2000..2099 (count 7) are added.
            int vrBinStart = minStart;
            for (int packedValue : packedDepthBins) {
                if (packedValue < 0) {
                    vrBinStart = -packedValue;
                } else {
                    int vrBinEnd = vrBinStart + binWidth - 1;
                    // The last bin of a chromosome may be shorter, so it is clipped to maxEnd.
                    if (vrBinEnd > maxEnd) {
                        vrBinEnd = maxEnd;
                    }
                    addBinMax(vrBinStart, vrBinEnd, packedValue);

                    // Bins are contiguous unless a negative marker jumps ahead.
                    vrBinStart = vrBinEnd + 1;
                }
            }
        }

        private void addBin(int vrBinStart, int vrBinEnd, int vrBinCount) {
            if (vrBinEnd - vrBinStart > 0 && vrBinCount > 0) {
                double cdbStart = vrBinStart - 0.5;
                double cdbEnd = vrBinEnd + 0.5;
                double cdbLen = (cdbEnd - cdbStart);
                double cdbCount = vrBinCount;

                if (cdbEnd >= chromLeft && cdbStart <= chromRight) {
                    int pdb = (int) Math.floor((cdbStart - chromLeft) / nucleotidesPerPixel);
                    if (pdb < 0) pdb = 0;

                    for (double pdbStart = chromLeft + pdb * nucleotidesPerPixel; pdb < pixelDepthBins.length; ++pdb) {
                        double pdbEnd = pdbStart + nucleotidesPerPixel;
                        if (pdbStart >= cdbEnd) {
                            break;
                        }
                        double overlapStart = Math.max(pdbStart, cdbStart);
                        double overlapEnd = Math.min(pdbEnd, cdbEnd);
                        double overlapLen = overlapEnd - overlapStart;
                        if (overlapLen > 0) {
                            PixelDepthBin pdbBin = pixelDepthBins[pdb];
                            if (pdbBin == null) {
                                pdbBin = new PixelDepthBin();
                                pixelDepthBins[pdb] = pdbBin;
                            }
                            pdbBin.mappedNucs += cdbCount * overlapLen / cdbLen;
                            pdbBin.mappableCols += overlapLen;
                        }
                        pdbStart = pdbEnd;
                    }
                }
            }
        }

        private void addBinMax(int vrBinStart, int vrBinEnd, int vrBinCount) {
            // A bin whose start equals its end, or whose count is zero, adds nothing.
            if (vrBinEnd - vrBinStart > 0 && vrBinCount > 0) {
                // Widening by half a position on each side gives a bin of whole positions an exact
                // length of end - start + 1, for example 100 for 1000..1099.
                double cdbStart = vrBinStart - 0.5;
                double cdbEnd = vrBinEnd + 0.5;
                double cdbLen = (cdbEnd - cdbStart);

                if (cdbEnd >= chromLeft && cdbStart <= chromRight) {
                    double cdbCount = vrBinCount;
                    // The count is turned into a depth per nucleotide and then scaled to one
                    // pixel's width, so values compare across pixels. For example, count 5000 over
                    // 100 positions is depth 50, or 500 at 10 nucleotides per pixel.
                    double cdbDepth = cdbCount / cdbLen;
                    double pdbMappedNucs = nucleotidesPerPixel * cdbDepth;

                    // This is the pixel holding the bin start, clamped to 0 when the bin begins
                    // left of the view.
                    int pdb = (int) Math.floor((cdbStart - chromLeft) / nucleotidesPerPixel);
                    if (pdb < 0) pdb = 0;

                    for (double pdbStart = chromLeft + pdb * nucleotidesPerPixel; pdb < pixelDepthBins.length; ++pdb) {
                        double pdbEnd = pdbStart + nucleotidesPerPixel;
                        // Once a pixel starts at or past the bin end, no later pixel can overlap
                        // the bin.
                        if (pdbStart >= cdbEnd) {
                            break;
                        }
                        // The comparisons include equality, so a pixel that only touches a bin
                        // edge is also raised to that bin's depth.
                        if (cdbStart <= pdbEnd && pdbStart <= cdbEnd) {
                            PixelDepthBin pdbBin = pixelDepthBins[pdb];
                            if (pdbBin == null) {
                                // A new slot is created with 0 and the pixel width in nucleotides,
                                // before the maximum below is applied.
                                pdbBin = new PixelDepthBin(0, nucleotidesPerPixel);
                                pixelDepthBins[pdb] = pdbBin;
                            }
                            // Overlapping bins are combined by maximum, not by sum, so a pixel
                            // shows the highest depth among the bins it covers.
                            if (pdbBin.mappedNucs < pdbMappedNucs) {
                                pdbBin.mappedNucs = pdbMappedNucs;
                            }
                        }
                        pdbStart = pdbEnd;
                    }
                }
            }
        }
    }
}
