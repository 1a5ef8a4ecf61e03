/*
 * Builds and holds a table of per-trackspot results, stored column by column as
 * results[column][spot] with 76 columns. The columns are general properties, three blocks of image
 * measurements taken from the original, processed and background images, and five derived columns.
 * Rows come from an FNTDtrackSpots run over the three images, from a CSV file written by
 * saveToCSV, or from another instance, which can be filtered to rows flagged in IN_VALID_TRACK.
 * When options are given, the per-image property arrays are rebuilt in the FNTDtrackSpots layout
 * and computeDerivedProperties fills the derived columns from the chosen background correction and
 * amplitude and width methods. Accessors then select columns by channel, frame, slice or track
 * number and count spots and distinct nonzero track numbers.
 */
package fntd.core.tracking;

import Commons.ArrayCalc;

import static Commons.ArrayCalc.addArrays;
import static Commons.ArrayCalc.avgArray;
import static Commons.ArrayCalc.copy2DArrayByColumn;
import static Commons.ArrayCalc.copyArray;
import static Commons.ArrayCalc.minArray;
import static Commons.ArrayCasting.arrayCastToBool;
import static Commons.ArrayCasting.arrayCastToInt;
import static Commons.ArrayIndexing.get2DSubArray;
import static Commons.ArrayIndexing.get2Indices;
import static Commons.ArrayIndexing.get3Indices;
import static Commons.ArrayIndexing.getIndices;
import static Commons.ArrayIndexing.getSubArray;
import static Commons.ArrayIndexing.setSubColumn;
import static fntd.core.tracking.FNTDtrackSpots.CHANNEL_NO;
import static fntd.core.tracking.FNTDtrackSpots.FIRST_SLICE_NO;
import static fntd.core.tracking.FNTDtrackSpots.FRAME_NO;
import static fntd.core.tracking.FNTDtrackSpots.GAUSS_AMP;
import static fntd.core.tracking.FNTDtrackSpots.GAUSS_OFFSET;
import static fntd.core.tracking.FNTDtrackSpots.GAUSS_VOL;
import static fntd.core.tracking.FNTDtrackSpots.GAUSS_VOLOFF;
import static fntd.core.tracking.FNTDtrackSpots.GAUSS_WX;
import static fntd.core.tracking.FNTDtrackSpots.GAUSS_WY;
import static fntd.core.tracking.FNTDtrackSpots.IN_VALID_TRACK;
import static fntd.core.tracking.FNTDtrackSpots.MAX;
import static fntd.core.tracking.FNTDtrackSpots.NCOLS_GENERAL;
import static fntd.core.tracking.FNTDtrackSpots.NCOLS_TOTAL;
import static fntd.core.tracking.FNTDtrackSpots.N_CHANNELS;
import static fntd.core.tracking.FNTDtrackSpots.N_FRAMES;
import static fntd.core.tracking.FNTDtrackSpots.N_PIXELS_X;
import static fntd.core.tracking.FNTDtrackSpots.N_PIXELS_Y;
import static fntd.core.tracking.FNTDtrackSpots.N_SLICES;
import static fntd.core.tracking.FNTDtrackSpots.SLICE_NO;
import static fntd.core.tracking.FNTDtrackSpots.SUM;
import static fntd.core.tracking.FNTDtrackSpots.TRACK_NO;
import static fntd.core.tracking.FNTDtrackSpots.WX;
import static fntd.core.tracking.FNTDtrackSpots.WY;

import fntd.core.display.FNTDprogress;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

/**
 * Keeps one row per trackspot across all channels, frames and slices; channel, frame and slice are
 * told apart only by their own columns, which the selection accessors filter on.
 */
public class TrackspotResults {
    //indices of columnsNames of images
    public static final int IMAGE_IMG = 0;            
    public static final int IMAGE_NIMG = 1;
    public static final int IMAGE_BIMG = 2;
    /**
     * IMAGE_IMG, IMAGE_NIMG and IMAGE_BIMG index the first dimension of the trackSpotProperties
     * arrays and imageColumnSuffix, so NO_IMAGES is the size of that dimension.
     */
    public static final int NO_IMAGES = 3;
    
    //colum suffix for images
    final String[] imageColumnSuffix = new String[] {"total","net","bkg"};
    
    //columns for the properties
    public static final int NCOLS_OFFSET_IMG = 20;
    /**
     * Each image block is 17 columns wide (37 - 20, 54 - 37, 71 - 54), and each block holds the
     * SUM to GAUSS_VOLOFF properties of one image.
     */
    public static final int NCOLS_OFFSET_NIMG = 37;
    public static final int NCOLS_OFFSET_BIMG = 54;
    public static final int NCOLS_OFFSET_DERIVED = 71;
    /**
     * The derived columns start at NCOLS_OFFSET_DERIVED, so AMPLITUDE shares its value and each
     * later one follows in the order of deriveColumnNames.
     */
    public static final int AMPLITUDE = 71;
    public static final int AMPLITUDE_TOTAL = 72;
    public static final int BACKGROUND = 73;
    public static final int WIDTH = 74;
    /**
     * computeDerivedProperties sets this column to 1 for every row.
     */
    public static final int SPH_ABBERATION_CORR_FACTOR = 75;
    
    //number of columns        
    public static final int NCOLS_DERIVED = 5;
    /**
     * 71 columns before the derived block plus NCOLS_DERIVED = 5 gives 76; the CSV constructor
     * rejects files whose header doesn't have exactly this many names.
     */
    public static final int NCOLS = 76;
    
    //column names of the derived columns
    final String[] deriveColumnNames = new String[] {"amplitude",
                                                     "amplitude.total",
                                                     "background",
                                                     "width",
                                                     "sph.abb.corr.factor",
                                                    };
    
    /**
     * Column-major: the first index is the column from the constants above, the second is the
     * spot. All constructors assign it before returning.
     */
    double[][] results = null;
    
    /**
    * Generates a copy of TrackSpotResults
    * @param org 
    */    
    public TrackspotResults(TrackspotResults org) {
        // Copies every row and keeps the derived columns as they are in org, since no options are
        // passed.
        this(org, false, null);
    }
    
    /**
    * Generates a copy of TrackSpotResults, possible filtering the results
    * @param org
    * @param filter
    */      
    public TrackspotResults(TrackspotResults org, boolean filter) {
        // With filter true only rows of valid tracks are kept, and the derived columns are copied
        // rather than recomputed.
        this(org, filter, null);
    }    
    
    /**
    * Generates a copy of TrackSpotResults and compute derived properties                                                                                                          
    * @param org
    * @param options
    */      
    public TrackspotResults(TrackspotResults org, FNTDoptions options) {
        // Copies every row and then recomputes the derived columns from the copied image blocks
        // with the given options.
        this(org, false, options);
    }        

    /**
     * With filter false, a new array of the same shape is allocated and filled from org; with
     * filter true, the row selection comes from get2DSubArray.
     */
    public TrackspotResults(TrackspotResults org, boolean filter, FNTDoptions options) {
        if (filter) {
            // A row is kept when its IN_VALID_TRACK value casts to true, so the filtered table can
            // be shorter than org.
            boolean selectedTrackSpots[] = arrayCastToBool(org.results[IN_VALID_TRACK]);
            this.results = get2DSubArray(org.results, selectedTrackSpots);
        } else {
            this.results = new double[org.results.length][org.results[0].length];
            ArrayCalc.copy2DArray(org.results, this.results);
        }
        
        // Derived columns are only recomputed when options are given. The image blocks are first
        // spread back into per-image arrays, because computeDerivedProperties reads its inputs by
        // FNTDtrackSpots indices such as MAX or GAUSS_WX, not by this table's column numbers.
        if (options != null) {
            double[][][] trackSpotProperties = copyBackImageProperties();
            computeDerivedProperties(options, trackSpotProperties);
        }
    }
    
    /**
    * Generates the results from the ft tracking results (first computes the image properties)
    * @param ft
    * @throws InterruptedException
    */  
    public TrackspotResults(FNTDtrackSpots ft, FNTDoptions fo, ImagePlus img, ImagePlus nimg, ImagePlus bimg) throws InterruptedException {
        // When all three images are null only the general columns are filled. getProperties is
        // still called once, with the null original image, and the image-block and derived columns
        // stay zero because a new double array starts zeroed.
        boolean generalPropertiesOnly = img == null && nimg == null && bimg == null;
        double[][][] trackSpotProperties = new double[3][][]; ///idx = imageDataFlag, prop, trackSpot
        
        if (!generalPropertiesOnly) 
            FNTDprogress.message("Getting trackspot properties for original image");
        // The original image is always measured because it alone supplies the general columns and
        // the row count.
        trackSpotProperties[IMAGE_IMG] = ft.getProperties(fo, img);
        
        if (!generalPropertiesOnly) {
            FNTDprogress.message("Getting trackspot properties for processed image");
            // The NIMG and BIMG entries are only set here, so in the general-only case they stay
            // null and must not be read.
            trackSpotProperties[IMAGE_NIMG] = ft.getProperties(fo, nimg);
            
            FNTDprogress.message("Getting trackspot properties for background image");
            trackSpotProperties[IMAGE_BIMG] = ft.getProperties(fo, bimg);
        }
        
        // The row count is the length of the original image's first property column. The processed
        // and background blocks are copied into the same row positions, so the three property sets
        // are matched by spot order.
        this.results = new double[NCOLS][trackSpotProperties[IMAGE_IMG][0].length];
        copyImageProperties(trackSpotProperties, generalPropertiesOnly);
        
        if (generalPropertiesOnly) return;
        
        //compute derived properties
        computeDerivedProperties(fo, trackSpotProperties);
    }
    
    /**
     * Reads a comma-separated file whose first line is a header and whose other lines each hold
     * one spot, transposing it into the column-major table. Splitting on a bare comma leaves the
     * spaces saveToCSV writes around values, and Double.parseDouble trims leading and trailing
     * whitespace, so files written by saveToCSV read back. Derived columns are parsed from the
     * file but then overwritten by computeDerivedProperties with the given options.
     */
    public TrackspotResults(String filename, FNTDoptions fo) {
        File file = new File(filename);
        List<List<String>> rows = new ArrayList<>();
        try {
            Scanner inputStream = new Scanner(file);
            while (inputStream.hasNext()) {
                String row = inputStream.nextLine();
                String[] values = row.split(",");
                rows.add(Arrays.asList(values));
            }
            inputStream.close();
        } catch(FileNotFoundException e) {
            FNTDprogress.error("File not found: " + filename);
        }
        // The first line is the header, so the data rows are lines 1..n. A file needs at least one
        // data row and exactly NCOLS columns.
        int nRows = rows.size() - 1;
        // The column count comes from the header line only; data lines are read up to that many
        // fields.
        int nCols = rows.get(0).size();
        
        if (nRows == 0 || nCols != NCOLS) FNTDprogress.error(
                filename + " is not a valid trackspots result file!");
        
        this.results = new double[nCols][nRows];
        for (int i = 0; i < nRows; i++) {
            // File line i + 1 becomes spot i, with field j stored at results[j][i].
            List<String> row = rows.get(i + 1);
            for (int j = 0; j < nCols; j++) {
                this.results[j][i] = Double.parseDouble(row.get(j));
            }
        }
        
        // Same rebuild-then-derive order as the copy constructor, so the file's image blocks drive
        // the recomputed amplitude, background and width.
        double[][][] trackSpotProperties = copyBackImageProperties();
        computeDerivedProperties(fo, trackSpotProperties);
    }
    
    /**
     * Maps FNTDtrackSpots property arrays into this table. The general columns from the original
     * image go to the start, then the SUM to GAUSS_VOLOFF range of each image goes to the blocks
     * at 20, 37 and 54. Only the original image contributes general columns; the processed and
     * background images add their measurement blocks alone.
     */
    private void copyImageProperties(double[][][] trackSpotProperties, boolean generalPropertiesOnly) {
        copy2DArrayByColumn(
                trackSpotProperties[IMAGE_IMG],
                0, NCOLS_GENERAL,
                this.results,
                0);
        
        // In the general-only case the NIMG and BIMG arrays are null, so returning here avoids
        // reading them.
        if (generalPropertiesOnly) return;

        copy2DArrayByColumn(
                trackSpotProperties[IMAGE_IMG],
                SUM,
                GAUSS_VOLOFF,
                this.results,
                NCOLS_OFFSET_IMG);            
        copy2DArrayByColumn(
                trackSpotProperties[IMAGE_NIMG],
                SUM,
                GAUSS_VOLOFF,
                this.results,
                NCOLS_OFFSET_NIMG);
        copy2DArrayByColumn(
                trackSpotProperties[IMAGE_BIMG],
                SUM,
                GAUSS_VOLOFF,
                this.results,
                NCOLS_OFFSET_BIMG);
    }
    
    /**
     * Reverses copyImageProperties by splitting the table into three NCOLS_TOTAL-column property
     * arrays, one per image, with the same spot count. The general columns up to FIRST_SLICE_NO
     * are duplicated into all three. Each image block, for example columns 37 to 53 for the
     * processed image, is placed starting at SUM. Property columns not covered stay zero.
     */
    private double[][][] copyBackImageProperties() {
        double[][][] trackSpotProperties = new double[NO_IMAGES][NCOLS_TOTAL][this.results[0].length];
        
        //copy again all arrays
        copy2DArrayByColumn(this.results, 0, FIRST_SLICE_NO, trackSpotProperties[IMAGE_IMG], 0);
        copy2DArrayByColumn(this.results, 0, FIRST_SLICE_NO, trackSpotProperties[IMAGE_NIMG], 0);
        copy2DArrayByColumn(this.results, 0, FIRST_SLICE_NO, trackSpotProperties[IMAGE_BIMG], 0);
        
        copy2DArrayByColumn(this.results, NCOLS_OFFSET_IMG, 
                NCOLS_OFFSET_NIMG - 1,
                trackSpotProperties[IMAGE_IMG],
                SUM);
        copy2DArrayByColumn(this.results, NCOLS_OFFSET_NIMG, 
                NCOLS_OFFSET_BIMG - 1,
                trackSpotProperties[IMAGE_NIMG],
                SUM);
        copy2DArrayByColumn(this.results, NCOLS_OFFSET_BIMG, 
                NCOLS_OFFSET_DERIVED - 1,
                trackSpotProperties[IMAGE_BIMG],
                SUM);    
        
        return trackSpotProperties;
    }
    
    /**
     * Fills the derived columns from the per-image property arrays. The background correction
     * option picks which images supply each value and the amplitude method picks which property;
     * both strings are lower-cased first, so option case doesn't matter. wx and wy collect the x
     * and y widths chosen by that pair and are combined by the width method at the end.
     */
    private void computeDerivedProperties(FNTDoptions fo,  double[][][] trackSpotProperties) {
        // Spot count taken from the first property column of the original image; wx and wy must
        // match the WIDTH column length for the final copy.
        int nRows = trackSpotProperties[0][0].length;
        
        double[] wx = new double[nRows];
        double[] wy = new double[nRows];
        
        switch (fo.correctionOptions.correctionBackground.toLowerCase()) {
            // Total amplitude and amplitude are the same value here. For example, with
            // gauss.amplitude, GAUSS_AMP 100 and GAUSS_OFFSET 20, the total amplitude is 120, the
            // amplitude is also 120 and the background is 0.
            case "none": //simple background correction based on peak or volume
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        copyArray(trackSpotProperties[IMAGE_IMG][MAX],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    case "sum":
                        copyArray(trackSpotProperties[IMAGE_IMG][SUM],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    case "gauss.amplitude":
                        addArrays(trackSpotProperties[IMAGE_IMG][GAUSS_AMP],
                                trackSpotProperties[IMAGE_IMG][GAUSS_OFFSET],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    case "gauss.volume":
                        addArrays(trackSpotProperties[IMAGE_IMG][GAUSS_VOL],
                                trackSpotProperties[IMAGE_IMG][GAUSS_VOLOFF],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                }         
            
                //amplitude
                copyArray(this.results[AMPLITUDE_TOTAL], this.results[AMPLITUDE]);
                
                //background
                Arrays.fill(this.results[BACKGROUND], 0);
                
                //width
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    // For maximum and sum the widths are the original image's WX and WY, for the
                    // Gauss methods its fitted GAUSS_WX and GAUSS_WY. An unrecognised method
                    // matches no case in these two switches, so wx and wy stay zero.
                    case "maximum":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][WX],
                            wx);
                        break;
                    case "sum":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][WX],
                            wx);
                        break;
                    case "gauss.amplitude":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][GAUSS_WX],
                            wx);
                        break;
                    case "gauss.volume":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][GAUSS_WX],
                            wx);
                        break;
                    default:
                }
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][WY],
                            wy);
                        break;
                    case "sum":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][WY],
                            wy);
                        break;
                    case "gauss.amplitude":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][GAUSS_WY],
                            wy);
                        break;
                    case "gauss.volume":
                        copyArray(
                            trackSpotProperties[IMAGE_IMG][GAUSS_WY],
                            wy);
                        break;
                    default:
                }
                break;
            // Mosaic correction uses all three images. The total amplitude comes from the original
            // image for maximum and sum, but from the processed image's fit plus its offset for
            // the Gauss methods.
            case "mosaic": //mosaic background correction
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        copyArray(trackSpotProperties[IMAGE_IMG][MAX],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    case "sum":
                        copyArray(trackSpotProperties[IMAGE_IMG][SUM],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    case "gauss.amplitude":
                        addArrays(trackSpotProperties[IMAGE_NIMG][GAUSS_AMP],
                                trackSpotProperties[IMAGE_NIMG][GAUSS_OFFSET],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    case "gauss.volume":
                        addArrays(trackSpotProperties[IMAGE_NIMG][GAUSS_VOL],
                                trackSpotProperties[IMAGE_NIMG][GAUSS_VOLOFF],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                }
                
                //amplitude
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    // The amplitude always comes from the processed image here.
                    case "maximum":
                        copyArray(trackSpotProperties[IMAGE_NIMG][MAX],
                                this.results[AMPLITUDE]);
                        break;
                    case "sum":
                        copyArray(trackSpotProperties[IMAGE_NIMG][SUM],
                                this.results[AMPLITUDE]);
                        break;
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_AMP],
                                this.results[AMPLITUDE]);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_VOL],
                                this.results[AMPLITUDE]);
                        break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                }   
                
                //background
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    // Background comes from the background image for maximum and sum, and from the
                    // processed image's fitted offset for the Gauss methods. For example, with
                    // sum, an original SUM of 500, a processed SUM of 380 and a background SUM of
                    // 120, the results are total 500, amplitude 380 and background 120.
                    case "maximum":
                        copyArray(trackSpotProperties[IMAGE_BIMG][MAX],
                                this.results[BACKGROUND]);
                        break;
                    case "sum":
                        copyArray(trackSpotProperties[IMAGE_BIMG][SUM],
                                this.results[BACKGROUND]);
                        break;
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_OFFSET],
                                this.results[BACKGROUND]);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_VOLOFF],
                                this.results[BACKGROUND]);
                        break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                }
                
                //width
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    // Mosaic widths come from the processed image: WX and WY for maximum and sum,
                    // the fitted widths for the Gauss methods.
                    case "maximum":
                        copyArray(trackSpotProperties[IMAGE_NIMG][WX],
                                wx);
                        break;
                    case "sum":
                        copyArray(trackSpotProperties[IMAGE_NIMG][WX],
                                wx);
                        break;
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WX],
                                wx);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WX],
                                wx);
                        break;
                    default:
                }
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        copyArray(trackSpotProperties[IMAGE_NIMG][WY],
                                wy);
                        break;
                    case "sum":
                        copyArray(trackSpotProperties[IMAGE_NIMG][WY],
                                wy);
                        break;
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WY],
                                wy);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WY],
                                wy);
                        break;
                    default:
                }
                
                break;
            // Gauss correction only accepts gauss.amplitude or gauss.volume; any other amplitude
            // method reaches an error call in each switch below. Amplitude and background come
            // from the original image's fit, while the widths come from the processed image's fit.
            case "gauss": //gauss based background correction
                //amplitudeTotal
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    // The total adds the fitted offset back. For example, under gauss.volume with
                    // GAUSS_VOL 800 and GAUSS_VOLOFF 150, the total is 950, the amplitude 800 and
                    // the background 150.
                    case "gauss.amplitude":
                        addArrays(trackSpotProperties[IMAGE_IMG][GAUSS_AMP],
                                trackSpotProperties[IMAGE_IMG][GAUSS_OFFSET],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    case "gauss.volume":
                        addArrays(trackSpotProperties[IMAGE_IMG][GAUSS_VOL],
                                trackSpotProperties[IMAGE_IMG][GAUSS_VOLOFF],
                                this.results[AMPLITUDE_TOTAL]);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                }
                
                //amplitude
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_IMG][GAUSS_AMP],
                                this.results[AMPLITUDE]);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_IMG][GAUSS_VOL],
                                this.results[AMPLITUDE]);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                }   
                
                //background
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_IMG][GAUSS_OFFSET],
                                this.results[BACKGROUND]);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_IMG][GAUSS_VOLOFF],
                                this.results[BACKGROUND]);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                }   
   

                //width
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WX],
                                wx);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WX],
                                wx);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                }
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WY],
                                wy);
                        break;
                    case "gauss.volume":
                        copyArray(trackSpotProperties[IMAGE_NIMG][GAUSS_WY],
                                wy);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                }
                break;
            default:
                // Only "none", "mosaic" and "gauss" are matched, in any letter case.
                FNTDprogress.error("Please choose correct background method.");
        }
        
        //width
        // The width combines wx and wy. With wx = 2.0 and wy = 3.0, "average" gives 2.5 and "min"
        // gives 2.0.
        switch (fo.processingOptions.widthMethod.toLowerCase()) {
            case "average":
                avgArray(wx, wy, this.results[WIDTH]);
                break;
            // "x" and "y" take one axis only and ignore the other.
            case "x":
                copyArray(wx, this.results[WIDTH]);
                break;
            case "y":
                copyArray(wy, this.results[WIDTH]);
                break;
            case "min":
                minArray(wx, wy, this.results[WIDTH]);
                break;
            default:
                FNTDprogress.error("Please choose correct width method.");
        }
        
        //sph abberation correction factor
        Arrays.fill(this.results[SPH_ABBERATION_CORR_FACTOR], 1);
    }
    
    /**
     * Builds the 76 header names in column order from getColumnName; saveToCSV writes them as the
     * first line.
     */
    public String[] getColumnNames() {
        String[] colNames = new String[NCOLS];
        for (int i = 0; i < NCOLS; i++) {
            colNames[i] = getColumnName(i);
        }
        return colNames;
    }
    
    /**
     * Resolves a name by the block the index falls in. Indices below 20 use
     * FNTDtrackSpots.columnNames directly, the three image blocks reuse its names from index 20
     * onward with suffix .total, .net or .bkg, and 71 to 75 use deriveColumnNames. For example, 40
     * gives columnNames[23] + ".net", 73 gives "background", and out-of-range indices give an
     * empty string.
     */
    public String getColumnName(int colIndex) {
        if (colIndex < 0 || colIndex >= TrackspotResults.NCOLS) return "";
        if (colIndex < TrackspotResults.NCOLS_OFFSET_IMG) return FNTDtrackSpots.columnNames[colIndex];
        if (colIndex >= TrackspotResults.NCOLS_OFFSET_IMG && colIndex < TrackspotResults.NCOLS_OFFSET_NIMG) 
            return FNTDtrackSpots.columnNames[colIndex - TrackspotResults.NCOLS_OFFSET_IMG + TrackspotResults.NCOLS_OFFSET_IMG]
                  + "." + imageColumnSuffix[IMAGE_IMG];
        if (colIndex >= TrackspotResults.NCOLS_OFFSET_NIMG && colIndex < TrackspotResults.NCOLS_OFFSET_BIMG) 
            return FNTDtrackSpots.columnNames[colIndex - TrackspotResults.NCOLS_OFFSET_NIMG + TrackspotResults.NCOLS_OFFSET_IMG]
                  + "." + imageColumnSuffix[IMAGE_NIMG];
        if (colIndex >= TrackspotResults.NCOLS_OFFSET_BIMG && colIndex < TrackspotResults.NCOLS_OFFSET_DERIVED) 
            return FNTDtrackSpots.columnNames[colIndex - TrackspotResults.NCOLS_OFFSET_BIMG + TrackspotResults.NCOLS_OFFSET_IMG]
                  + "." + imageColumnSuffix[IMAGE_BIMG];
        if (colIndex >= TrackspotResults.NCOLS_OFFSET_DERIVED)
            return deriveColumnNames[colIndex - TrackspotResults.NCOLS_OFFSET_DERIVED];  
        return "";
    }
    
    /**
     * Writes the header, then one line per spot, transposing the column-major table. Names are
     * separated by ", ", and each value is followed by a space and, except the last, a comma, so a
     * row reads like "1.0 , 2.0 , 3.0 " and the file constructor can split it on commas.
     * FileWriter replaces any existing file, try-with-resources closes it, and IOException reaches
     * the caller.
     */
    public void saveToCSV(String filename) throws IOException {
        StringBuilder builder = new StringBuilder();
        String[] columnNames = getColumnNames();
        String colRow = "";
        for (int i = 0; i < columnNames.length - 1; i++) colRow += columnNames[i] + ", ";
        colRow += columnNames[columnNames.length - 1] + "\n";
        builder.append(colRow);
        for (int j = 0; j < results[0].length; j++) {
            for (int i = 0; i < results.length; i++) {
                builder.append(results[i][j]).append(" ");
                if (i < results.length - 1) 
                    builder.append(", ");
            }
            builder.append("\n");
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            writer.write(builder.toString());
        }
    }
    
    /**
     * Obtain the number of track points for a specific channel and frame
     * @param channelIdx channel index number
     * @param frameIdx frame index number
     * @return number of trackspots at specific channel and frame
     */
    public int getNTrackSpots(int channelIdx, int frameIdx) {
        // The count is the length of the CHANNEL_NO values selected for the pair. The 0-based
        // indices are passed shifted by one, as in getColumnForChannelFrame.
        return getColumnForChannelFrame(CHANNEL_NO, channelIdx, frameIdx).length;
    }
    
    public int getNTrackSpots() {
        // Counts every row, including rows outside valid tracks unless this instance was built
        // with filter true.
        return results[0].length;
    }
    
    /**
     * Return number of molecules (unique traceNo's)
     * @return number of molecules
     */
    public int getNTracks() {
        // Sums the per channel-and-frame counts over the channel and frame totals stored in the
        // first row. A track number that appears in two frames therefore counts once per frame.
        int nTracks = 0;
        for (int i = 0; i < getNChannels(); i++) {
            for (int j = 0; j < getNFrames(); j++) {
                nTracks += getNTracks(i, j);
            }
        }
        return nTracks;
    }
    
    /**
     * Return number of molecules (unique traceNo's) at specific chanel channelIdx and frame
     * @param channelIdx channel index number
     * @param frameIdx frame index number
     * @return number of molecules at specified channel and frame
     */
    public int getNTracks(int channelIdx, int frameIdx) {
        // Counts distinct nonzero track numbers only, so spots whose track number is 0 never add
        // to it.
        return getUniqueValidTrackNos(channelIdx, frameIdx).length;    
    }
    
    /**
     * Obtain all traceNos in column 3
     * @return array of the traceNos
     */
    private int[] getTrackNos(int channelIdx, int frameIdx) {
        // Track numbers are stored as doubles and cast to int here before comparison.
        return arrayCastToInt(
                getColumnForChannelFrame(TRACK_NO, channelIdx, frameIdx)
                );
    }
    
    /**
     * Returns distinct nonzero track numbers in order of first appearance; for example, the column
     * [3, 0, 3, 5] gives [3, 5]. Vector.contains scans the list, so the cost grows with the square
     * of the spot count for the pair.
     */
    public int[] getUniqueValidTrackNos(int channelIdx, int frameIdx) {
        int[] trackNoColumn = getTrackNos(channelIdx, frameIdx);
        Vector<Integer> trackNosVector = new Vector<>();
        for (int i = 0; i < trackNoColumn.length; i++) {
            int trackNo = trackNoColumn[i];
            if (!trackNosVector.contains(trackNo) && trackNo != 0) {
                trackNosVector.add(trackNo);
            }
        }
        int[] trackNos = new int[trackNosVector.size()];
        for (int i = 0; i < trackNos.length; i++) trackNos[i] = trackNosVector.get(i);
        return trackNos;
    }
    
    // Get the actual results array
    public double[][] getResults() {
        // Returns the field itself, so writes into the returned array change this object's
        // results.
        return results;
    }
    
    // Get the rows of the results array for spceific tracjNo; channel and frame must be specified
    public double[][] getResultsForTrackNo(int channelIdx, int frameIdx, int trackNo) {
        // Channel and frame are passed shifted by one as doubles, while the track number is passed
        // unshifted, so trackNo is the stored value as returned by getUniqueValidTrackNos. All
        // columns of the matching rows are returned.
        int[] indices = get3Indices(channelIdx + 1.0, this.results[CHANNEL_NO], true, 
                                    frameIdx + 1.0, this.results[FRAME_NO], true, 
                                    trackNo, this.results[TRACK_NO], true);
        
        return get2DSubArray(this.results, indices);
    }
    
    public int getNPixelsX () {
        // Like the other dimension getters, this reads the first row only; with zero rows it
        // throws ArrayIndexOutOfBoundsException.
        return (int) this.results[N_PIXELS_X][0];
    }
    
    public int getNPixelsY () {
        return (int) this.results[N_PIXELS_Y][0];
    }
    
    public int getNChannels () {
        return (int) this.results[N_CHANNELS][0];
    }
    
    public int getNFrames () {
        return (int) this.results[N_FRAMES][0];
    }
    
    public int getNSlices () {
        return (int) this.results[N_SLICES][0];
    }
    
    public int getFirstSliceNo () {
        return (int) this.results[FIRST_SLICE_NO][0];
    }
    
    /**
     * Channel, frame and slice indices are all 0-based and shifted by one before matching, in the
     * same way as in getColumnForChannelFrame.
     */
    public double[] getColumnForChannelFrameSlice (int colIndex, int channelIdx, int frameIdx, int sliceIdx) {
        int[] indices = get3Indices(channelIdx + 1, this.results[CHANNEL_NO], true, 
                                    frameIdx + 1, this.results[FRAME_NO], true, 
                                    sliceIdx + 1, this.results[SLICE_NO], true);
        
        return getSubArray(this.results[colIndex], indices);
    }
    
    public double[] getColumnForChannelFrame (int colIndex, int channelIdx, int frameIdx) {
        int[] indices = get2Indices(channelIdx + 1, this.results[CHANNEL_NO], true, 
                                    frameIdx + 1, this.results[FRAME_NO], true);
        
        return getSubArray(this.results[colIndex], indices);
    }
    
    public double[] getColumnForSlice (int colIndex, int sliceIdx) {
        // The slice index is shifted by one; channel and frame are not used, so rows from every
        // channel and frame with that slice number are included.
        int[] indices = getIndices(sliceIdx + 1, this.results[SLICE_NO], true);
        
        return getSubArray(this.results[colIndex], indices);
    }
    
    public boolean setColumn (int colIndex, double[] values) {
        // A length mismatch returns false and leaves the column unchanged. Otherwise the values
        // are copied into the existing column array, so arrays obtained earlier from getResults
        // see the change.
        if (values.length != this.results[colIndex].length) return false;
        
        System.arraycopy(values, 0, this.results[colIndex], 0, values.length);
        return true;
    }
    
    public void setColumnForSlice (int colIndex, int sliceIdx, double[] values) {
        // The rows are chosen the same way as in getColumnForSlice, so values should be ordered as
        // that method returns them for the same slice.
        int[] indices = getIndices(sliceIdx + 1, this.results[SLICE_NO], true);
        
        setSubColumn(this.results, colIndex, indices, values);
    }

}
