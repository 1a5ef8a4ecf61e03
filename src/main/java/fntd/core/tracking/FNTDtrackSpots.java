/*
 * Keeps the spots detected in a multi-channel, multi-frame, multi-slice stack in a channel × frame
 * × slice grid of vectors. It builds them from particle detections and flags spots that lie closer
 * than a critical distance to another spot in the same slice. It groups spots into tracks by their
 * trackNo on demand. findFilteredTracks marks spots whose track spans too few slices or holds too
 * few spots. getProperties runs one PropertiesUnit per slice on a thread pool, each filling
 * per-spot columns and, when an image is given, ROI statistics, intensity moments and a radial
 * Gaussian fit, then joins the results into one table indexed by the constants and columnNames at
 * the end. Tracks are never cached, so every track query reflects the trackNo values the spots
 * hold at call time.
 */
package fntd.core.tracking;

import Commons.ArrayCalc;

import fntd.core.display.FNTDprogress;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

public final class FNTDtrackSpots
{
	/**
	 * Indexed [channel][frame][slice]; each cell lists that slice's spots in detection order.
	 * Dimensions are read from the first channel and first frame, so the grid must be rectangular
	 * with at least one channel and one frame.
	 */
	public Vector<FNTDtrackSpot>[][][] trackspots;
	
	public FNTDtrackSpots( )
	{
		// A null grid means uninitialized: counts return 0, toROIs(radius) returns null and
		// getProperties returns null.
		trackspots = null;
	}
	
	public FNTDtrackSpots( final FNTDtrackSpots ft )
	{
		// Same dimensions as the source, but each cell gets its own new vector.
		trackspots = ( Vector<FNTDtrackSpot>[][][] ) new Vector[ ft.getNChannels( ) ][ ft.getNFrames( ) ][ ft.getNSlices( ) ];
		for ( int channelIdx = 0; channelIdx < ft.getNChannels( ); channelIdx++ )
			for ( int frameIdx = 0; frameIdx < ft.getNFrames( ); frameIdx++ )
				for ( int sliceIdx = 0; sliceIdx < ft.getNSlices( ); sliceIdx++ ) {
					trackspots[channelIdx][frameIdx][sliceIdx] = new Vector<FNTDtrackSpot>( );
					// Only the vectors are new; the spot objects themselves are shared with the
					// source, so changes to a spot's fields show in both instances.
					for ( int l = 0; l < ft.trackspots[channelIdx][frameIdx][sliceIdx].size( ); l++ )
						trackspots[channelIdx][frameIdx][sliceIdx].add( ft.trackspots[channelIdx][frameIdx][sliceIdx].get( l ) );
				}
	}
	
	public FNTDtrackSpots( MyFrame[][][] myFrames, final FNTDoptions options )
	{
		int nChannels = myFrames.length;
		int nFrames = myFrames[0].length;
		int nSlices = myFrames[0][0].length;
		trackspots = ( Vector<FNTDtrackSpot>[][][] ) new Vector[nChannels][nFrames][nSlices];
		int channelIdx = 0, frameIdx = 0, sliceIdx = 0;
		
		for ( channelIdx = 0; channelIdx < nChannels; channelIdx++ )
			for ( frameIdx = 0; frameIdx < nFrames; frameIdx++ )
				for ( sliceIdx = 0; sliceIdx < nSlices; sliceIdx++ ) {
					trackspots[channelIdx][frameIdx][sliceIdx] = new Vector<FNTDtrackSpot>( );
					for ( Particle p : myFrames[channelIdx][frameIdx][sliceIdx].getParticles( ) )
					{
						// Each detected particle becomes one spot, in the order the frame returns
						// them.
						trackspots[channelIdx][frameIdx][sliceIdx].add( new FNTDtrackSpot( p ) );
						// The index is set right after add, so size() - 1 is exactly this spot's
						// position in its slice vector.
						trackspots[channelIdx][frameIdx][sliceIdx].lastElement( ).setIndex( channelIdx, frameIdx, sliceIdx, trackspots[channelIdx][frameIdx][sliceIdx].size( ) - 1 );
					}
					// Runs once per slice, after the slice's vector is complete, because the check
					// compares every pair within that slice.
					findBelowCriticalDistance( channelIdx, frameIdx, sliceIdx, options.processingOptions.criticalDistance );
				}
	}
	
	/**
	 * Marks every spot in every channel and frame from the track sizes at call time; the minimum
	 * counts come from the processing options.
	 */
	public void findFilteredTracks( final FNTDoptions options )
	{
		for ( int channelIdx = 0; channelIdx < getNChannels( ); channelIdx++ )
			for ( int frameIdx = 0; frameIdx < getNFrames( ); frameIdx++ )
				findFilteredTracks( channelIdx, frameIdx, options.processingOptions.minNoTrackspots, options.processingOptions.minNoSlices );
	}
	
	private void findBelowCriticalDistance( final int channelIdx, final int frameIdx, final int sliceIdx, final double minDistance )
	{
		// The null check comes first so an uninitialized grid short-circuits before any indexing.
		if ( arrayInitilized( ) && memberInitilized( channelIdx, frameIdx, sliceIdx ) && withinBounds( channelIdx, frameIdx, sliceIdx ) )
		{
			Vector<FNTDtrackSpot> p = trackspots[channelIdx][frameIdx][sliceIdx];
			boolean[] res = new boolean[p.size( )];
			double minDistanceSq = minDistance * minDistance;
			// Each unordered pair (j < i) is visited once and flags both spots. For example, with
			// a critical distance of 2 (square 4) and distanceSq values of 1 between spots 0 and 1
			// and 16 and 25 for the other pairs, the flags come out 1, 1, 0.
			for ( int i = 1; i < p.size( ); i++ )
			{
				FNTDtrackSpot pp = p.get( i );
				for ( int j = 0; j < i; j++ )
				{
					boolean below = pp.distanceSq( p.get( j ) ) < minDistanceSq;
					res[j] = res[j] || below;
					res[i] = res[i] || below;
				}
			}
			// The comparison is strict, so a pair at exactly the critical distance is not flagged;
			// a slice with zero or one spot gets no flags at all.
			for ( int i = 0; i < p.size( ); i++ )
			{
				if ( res[i] )
					trackspots[channelIdx][frameIdx][sliceIdx].get( i ).belowCriticalDistance = 1;
				else
					trackspots[channelIdx][frameIdx][sliceIdx].get( i ).belowCriticalDistance = 0;
			}
		}
	}
	
	private void findFilteredTracks( final int channelIdx, final int frameIdx, final int minNoTrackspots, final int minNoSlices )
	{
		// The two calls regroup the same spots in the same traversal order, so tracks and trackNos
		// line up index by index.
		Vector<FNTDtrack> tracks = getTracks( channelIdx, frameIdx );
		Vector<Integer> trackNos = getTrackNos( channelIdx, frameIdx );
		int sliceIdx = 0;
		
		for ( sliceIdx = 0; sliceIdx < getNSlices( ); sliceIdx++ )
		{
			Vector<FNTDtrackSpot> trackspots = getTrackSpots( channelIdx, frameIdx, sliceIdx );
			for ( FNTDtrackSpot trackSpot : trackspots )
				if ( trackSpot.trackNo > 0 )
				{
					// Never -1: every trackNo > 0 seen here was also collected by the toTracks
					// calls above for this channel and frame.
					int trackIdx = trackNos.indexOf( trackSpot.trackNo );
					int noSlices = tracks.get( trackIdx ).getNoSlices( );
					int noTrackspots = tracks.get( trackIdx ).getNoTrackspots( );
					// The result is a bit mask: 1 for too few slices, 2 for too few spots, 3 for
					// both, 0 for neither. For example, a track over 2 slices with 5 spots,
					// checked against minimums of 3 slices and 4 spots, gets 1. Spots with trackNo
					// ≤ 0 keep their previous value.
					trackSpot.filteredTrack = 0;
					if ( noSlices < minNoSlices )
						trackSpot.filteredTrack++;
					if ( noTrackspots < minNoTrackspots )
						trackSpot.filteredTrack += 2;
				}
		}
	}
	
	private boolean arrayInitilized( )
	{
		return ( trackspots != null );
	}
	
	private boolean memberInitilized( final int channelIdx, final int frameIdx, final int sliceIdx )
	{
		// Bounds are checked before indexing, so out-of-range indices give false instead of an
		// exception.
		if ( withinBounds( channelIdx, frameIdx, sliceIdx ) )
			return ( trackspots[channelIdx][frameIdx][sliceIdx] != null );
		else
			return false;
	}
	
	private boolean withinBounds( final int channelIdx, final int frameIdx, final int sliceIdx )
	{
		// Limits come from the first channel and first frame, which matches every cell only if the
		// grid is rectangular.
		int nSlices = getNSlices( );
		int nFrames = getNFrames( );
		int nChannels = getNChannels( );
		return sliceIdx >= 0 && sliceIdx < nSlices && frameIdx >= 0 && frameIdx < nFrames && channelIdx >= 0 && channelIdx < nChannels;
	}
	
	public int getNTrackSpots( )
	{
		int channelIdx = 0, frameIdx = 0;
		int totalNumberOfTrackSpots = 0;
		if ( arrayInitilized( ) )
			for ( channelIdx = 0; channelIdx < getNChannels( ); channelIdx++ )
				for ( frameIdx = 0; frameIdx < getNFrames( ); frameIdx++ )
					totalNumberOfTrackSpots += getNTrackSpots( channelIdx, frameIdx );
		return totalNumberOfTrackSpots;
	}
	
	public int getNTrackSpots( final int channelIdx, final int frameIdx )
	{
		int sliceIdx = 0;
		int numberOfTrackSpots = 0;
		if ( arrayInitilized( ) && withinBounds( channelIdx, frameIdx, 0 ) )
			for ( sliceIdx = 0; sliceIdx < getNSlices( ); sliceIdx++ )
				numberOfTrackSpots += getNTrackSpots( channelIdx, frameIdx, sliceIdx );
		return numberOfTrackSpots;
	}
	
	public int getNTrackSpots( final int channelIdx, final int frameIdx, final int sliceIdx )
	{
		int numberOfTrackSpots = 0;
		if ( arrayInitilized( ) && withinBounds( channelIdx, frameIdx, sliceIdx ) )
			numberOfTrackSpots += trackspots[channelIdx][frameIdx][sliceIdx].size( );
		return numberOfTrackSpots;
	}
	
	public int getNSlices( )
	{
		// Reads trackspots[0][0], so it assumes at least one channel and one frame.
		if ( arrayInitilized( ) )
			return trackspots[0][0].length;
		else
			return 0;
	}
	
	public int getNFrames( )
	{
		if ( arrayInitilized( ) )
			return trackspots[0].length;
		else
			return 0;
	}
	
	public int getNChannels( )
	{
		if ( arrayInitilized( ) )
			return trackspots.length;
		else
			return 0;
	}
	
	private Vector<FNTDtrackSpot> getTrackSpots( int channelIdx, int frameIdx, int sliceIdx )
	{
		// Returns the live vector held in the grid, not a copy; null for an uninitialized grid or
		// bad indices.
		if ( arrayInitilized( ) && withinBounds( channelIdx, frameIdx, sliceIdx ) )
			return trackspots[channelIdx][frameIdx][sliceIdx];
		else
			return null;
	}
	
	/**
	 * The two vectors are parallel: trackNos.get(i) is the number of tracks.get(i).
	 */
	private class TrackReturnValues
	{
		Vector<FNTDtrack> tracks = new Vector<FNTDtrack>( );
		Vector<Integer> trackNos = new Vector<Integer>( );
	}
	
	/**
	 * Indexes the grid without a bounds check, so callers must pass a valid channel and frame.
	 * Spots with trackNo ≤ 0 belong to no track.
	 */
	private TrackReturnValues toTracks( final int channelIdx, final int frameIdx )
	{
		int sliceIdx = 0;
		TrackReturnValues trv = new TrackReturnValues( );
		for ( sliceIdx = 0; sliceIdx < getNSlices( ); sliceIdx++ )
		{
			for ( FNTDtrackSpot p : trackspots[channelIdx][frameIdx][sliceIdx] )
			{
				if ( p.trackNo > 0 )
				{
					// Tracks are created in the order their number first appears, scanning slices
					// from first to last; contains and indexOf are linear searches.
					if ( ! trv.trackNos.contains( p.trackNo ) )
					{
						trv.trackNos.add( p.trackNo );
						trv.tracks.add( new FNTDtrack( p.trackNo ) );
					}
					trv.tracks.elementAt( trv.trackNos.indexOf( p.trackNo ) ).addParticle( p );
				}
			}
		}
		return trv;
	}
	
	/**
	 * Rebuilds the grouping on every call, as do getNTracks and getTrackNos.
	 */
	public Vector<FNTDtrack> getTracks( final int channelIdx, final int frameIdx )
	{
		return toTracks( channelIdx, frameIdx ).tracks;
	}
	
	public int getNTracks( )
	{
		int totalNumberOfTracks = 0;
		if ( arrayInitilized( ) )
			for ( int channelIdx = 0; channelIdx < getNChannels( ); channelIdx++ )
				for ( int frameIdx = 0; frameIdx < getNFrames( ); frameIdx++ )
					totalNumberOfTracks += getNTracks( channelIdx, frameIdx );
		return totalNumberOfTracks;
	}
	
	public int getNTracks( final int channelIdx, final int frameIdx )
	{
		return toTracks( channelIdx, frameIdx ).tracks.size( );
	}
	
	public Vector<Integer> getTrackNos( final int channelIdx, final int frameIdx )
	{
		return toTracks( channelIdx, frameIdx ).trackNos;
	}

	/**
	 * Get a matrix of Ovals to mark tracks in an image.
	 * 
	 * @param radius
	 *            Radius of the markings.
	 * @return A three-dimensional matrix with all Rois.
	 */
	public Vector[][][] toROIs( final double radius )
	{
		if ( ! arrayInitilized( ) )
			return null;
		
		int channelIdx = 0, frameIdx = 0, sliceIdx = 0;
		int nSlices = getNSlices( );
		int nFrames = getNFrames( );
		int nChannels = getNChannels( );
		// Same shape as the spot grid, one ROI vector per slice.
		Vector[][][] rois = new Vector[nChannels][nFrames][nSlices];
		
		for ( channelIdx = 0; channelIdx < nChannels; channelIdx++ )
			for ( frameIdx = 0; frameIdx < nFrames; frameIdx++ )
				for ( sliceIdx = 0; sliceIdx < nSlices; sliceIdx++ )
					rois[channelIdx][frameIdx][sliceIdx] = toROIs( channelIdx, frameIdx, sliceIdx, radius );
		
		return rois;
	}

	/**
	 * Get a vector of Ovals to mark tracks in an image.
	 * 
	 * @param radius
	 *            Radius of the markings.
	 * @return A vector with all Rois.
	 */
	public Vector<Roi> toROIs( final int channelIdx, final int frameIdx, final int sliceIdx, final double radius )
	{
		int n = 0;
		double x = 0, y = 0;
		Vector<Roi> rois = new Vector<Roi>( );
		// Out-of-range indices or an uninitialized grid give an empty vector, never null.
		if ( arrayInitilized( ) && withinBounds( channelIdx, frameIdx, sliceIdx ) )
		{
			Vector<FNTDtrackSpot> pp = getTrackSpots( channelIdx, frameIdx, sliceIdx );
			for ( n = 0; n < pp.size( ); n++ )
			{
				FNTDtrackSpot p = pp.get( n );
				x = p.iX;
				y = p.iY;
				// A spot at x or y equal to 0 still gets a zero-sized oval, so the ROI list keeps
				// exactly one entry per spot in spot order. PropertiesUnit relies on this to match
				// ROIs to spots.
				if ( x == 0 || y == 0 )
					rois.add( new OvalRoi( 0, 0, 0, 0 ) );
				else
					rois.add( new OvalRoi( x - radius, y - radius, 2 * radius, 2 * radius ) );
			}
		}
		return rois;
	}
	
	/**
	 * Inner class, so getTrackSpots, getNChannels and toROIs act on the enclosing instance.
	 * Computes all columns for one slice's spots; run must finish with the latch count-down that
	 * getProperties waits for.
	 */
	public class PropertiesUnit implements Runnable
	{
		private final int channelIdx;
		private final int frameIdx;
		private final int sliceIdx;
		private final FNTDtrackSpots ft;
		private final FNTDoptions fo;
		/**
		 * A duplicate of the processor is kept, so setRoi here does not reach other units, and
		 * later setPosition calls on the image leave this unit's pixels unchanged.
		 */
		private ImageProcessor ip = null;
		private CountDownLatch latch;
		/**
		 * Stored column-wise: curProperties[column][spot], one array per property, each as long as
		 * the slice's spot count.
		 */
		double[][] curProperties = null;
		
		public PropertiesUnit( final int orgChannelIdx, final int orgFrameIdx, final int orgSliceIdx, final ImageProcessor orgIp, final FNTDtrackSpots orgFt, final FNTDoptions orgFo )
		{
			channelIdx = orgChannelIdx;
			frameIdx = orgFrameIdx;
			sliceIdx = orgSliceIdx;
			if ( orgIp != null )
				ip = orgIp.duplicate( );
			ft = orgFt;
			fo = orgFo;
			// Sized from the spot count when the unit is built, so spots must not be added to this
			// slice before run.
			curProperties = new double[FNTDtrackSpots.NCOLS_TOTAL][getNTrackSpots( channelIdx, frameIdx, sliceIdx )];
		}
		
		public double[][] getResultingProperties( )
		{
			return curProperties;
		}
		
		public void setLatch( CountDownLatch latch )
		{
			this.latch = latch;
		}
		
		@Override
		public void run( )
		{
			// Counts spots, not tracks: it is the spot's position in the slice, shared by both
			// loops.
			int trackIdx = 0;
			
			Vector<FNTDtrackSpot> pp = getTrackSpots( channelIdx, frameIdx, sliceIdx );
			for ( int l = 0; l < pp.size( ); l++ )
			{
				FNTDtrackSpot p = pp.get( l );
				// Indices are stored 1-based for output.
				curProperties[FNTDtrackSpots.CHANNEL_NO][trackIdx] = p.channelIdx + 1;
				curProperties[FNTDtrackSpots.FRAME_NO][trackIdx] = p.frameIdx + 1;
				curProperties[FNTDtrackSpots.SLICE_NO][trackIdx] = p.sliceIdx + 1;
				curProperties[FNTDtrackSpots.TRACK_NO][trackIdx] = p.trackNo;
				curProperties[FNTDtrackSpots.TRACKSPOT_NO][trackIdx] = p.trackSpotNo;
				curProperties[FNTDtrackSpots.BELOW_DIST][trackIdx] = p.belowCriticalDistance;
				curProperties[FNTDtrackSpots.FILTERED_TRACK][trackIdx] = p.filteredTrack;
				curProperties[FNTDtrackSpots.IN_VALID_TRACK][trackIdx] = ( p.isInValidTrack( ) ? 1 : 0 );
				curProperties[FNTDtrackSpots.X][trackIdx] = p.iX;
				curProperties[FNTDtrackSpots.Y][trackIdx] = p.iY;
				curProperties[FNTDtrackSpots.M0][trackIdx] = p.m0;
				curProperties[FNTDtrackSpots.M2][trackIdx] = p.m2;
				curProperties[FNTDtrackSpots.NP][trackIdx] = p.nonParticleDiscriminationScore;
				curProperties[FNTDtrackSpots.N_CHANNELS][trackIdx] = getNChannels( );
				curProperties[FNTDtrackSpots.N_FRAMES][trackIdx] = getNFrames( );
				curProperties[FNTDtrackSpots.N_SLICES][trackIdx] = getNSlices( );
				// 2 when the first slice is removed by the options, so stored slice numbers can be
				// related to the original stack.
				curProperties[FNTDtrackSpots.FIRST_SLICE_NO][trackIdx] = ( fo.processingOptions.removeFirstSlice ? 2 : 1 );
				trackIdx++;
			}
			
			if ( ip != null )
			{
				// Image properties are available
				trackIdx = 0;
				// One ROI per spot, in spot order, so ROI l belongs to spot l.
				Vector<Roi> rois = toROIs( channelIdx, frameIdx, sliceIdx, fo.processingOptions.evaluationRadius );
				int nFits = 0;
				int nFitFails = 0;
				
				if ( ! rois.isEmpty( ) )
				{
					for ( int l = 0; l < rois.size( ); l++ )
					{
						Roi r = rois.get( l );
						ip.setRoi( r );
						
						// These hold the full image size, not the ROI size.
						curProperties[FNTDtrackSpots.N_PIXELS_X][trackIdx] = ip.getWidth( );
						curProperties[FNTDtrackSpots.N_PIXELS_Y][trackIdx] = ip.getHeight( );
						
						// With an ROI set, the statistics cover only the pixels inside the oval.
						ImageStatistics s = ip.getStatistics( );
						curProperties[FNTDtrackSpots.SUM][trackIdx] = s.mean;
						curProperties[FNTDtrackSpots.MAX][trackIdx] = s.max;
						curProperties[FNTDtrackSpots.MIN][trackIdx] = s.min;
						
						Rectangle rr = r.getBounds( );
						int[] center = { (int) Math.round( rr.getCenterX( ) ), (int) Math.round( rr.getCenterY( ) ) };
						// Pixel value at the rounded centre of the ROI's bounding box.
						curProperties[FNTDtrackSpots.CENTER][trackIdx] = ip.getPixelValue( center[0], center[1] );
						
						curProperties[FNTDtrackSpots.AREA][trackIdx] = s.area;
						// Mean times area gives the summed intensity inside the ROI.
						curProperties[FNTDtrackSpots.SUM][trackIdx] *= curProperties[FNTDtrackSpots.AREA][trackIdx];
						
						// Find center of 2d gaussian.
						ImageProcessor mask = r.getMask( );
						double[] xFit;
						double[] yFit;
						double[] valueFit;
						// Sized for the whole bounding box; nValues counts the entries actually
						// used.
						xFit = new double[rr.height*rr.width];
						yFit = new double[rr.height*rr.width];
						valueFit = new double[rr.height*rr.width];
						int nValues = 0;
						double M00 = 0, M10 = 0, M01 = 0, m11 = 0, m20 = 0, m02 = 0;
						// Pixel offsets are measured from the box centre. For a box at x = 7 of
						// width 6, rel_center_x = 3, so m = 0 gives xFit = -2.5 and m = 5 gives
						// 2.5 after the half-pixel shift.
						double rel_center_x = rr.getCenterX( ) - rr.x;
						double rel_center_y = rr.getCenterY( ) - rr.y;
						// m steps along x and n along y, both over the box's sides, which are
						// equal for the circles built by toROIs. Pixels outside the mask or the
						// image are skipped.
						for ( int m = 0; m < rr.height; m++ )
							for ( int n = 0; n < rr.width; n++ )
								if ( mask.getPixel( m, n ) != 0 && m + rr.x >= 0 && m + rr.x < ip.getWidth( ) && n + rr.y >= 0 && n + rr.y < ip.getHeight( ) ) {
									xFit[nValues] = m - rel_center_x + 0.5; // distance to the center, some corrections for the center estimation (which is pixel center)
									yFit[nValues] = n - rel_center_y + 0.5; // distance to the center, some corrections for the center estimation (which is pixel center) 
									valueFit[nValues] = ip.getPixelValue( m + rr.x, n + rr.y ); // image value
									M00 += valueFit[nValues];
									M10 += xFit[nValues] * valueFit[nValues];
									M01 += yFit[nValues] * valueFit[nValues];
									nValues++;
								}
						// The division turns the first moments into the intensity-weighted
						// centroid offset from the box centre. If no pixel is used, or the values
						// sum to zero, the result is NaN or infinite and carries into the widths
						// below.
						M10 /= M00;
						M01 /= M00;
						curProperties[FNTDtrackSpots.X0][trackIdx] = M10;
						curProperties[FNTDtrackSpots.Y0][trackIdx] = M01;
						
						// Second moment
						for ( int m = 0; m < nValues; m++ )
						{
							// Central second moments about the weighted centroid, normalized by
							// the same total intensity.
							m11 += ( xFit[m] - M10 ) * ( yFit[m] - M01 ) * valueFit[m];
							m20 += ( xFit[m] - M10 ) * ( xFit[m] - M10 ) * valueFit[m];
							m02 += ( yFit[m] - M01 ) * ( yFit[m] - M01 ) * valueFit[m];
						}
						m20 /= M00;
						m02 /= M00;
						m11 /= M00;
						curProperties[FNTDtrackSpots.WX][trackIdx] = Math.sqrt( m20 );
						curProperties[FNTDtrackSpots.WY][trackIdx] = Math.sqrt( m02 );
						// The root keeps the sign of the covariance, so a negative one gives no NaN.
						curProperties[FNTDtrackSpots.COVXY][trackIdx] = Math.signum( m11 ) * Math.sqrt( Math.abs( m11 ) );
						
						// The fit has three parameters, so at least four pixels are required.
						if ( nValues >= 4 ) // at least 4 degrees of freedom
						{
							// Prepare image window for Gaussian fit in 2d.
							xFit = new double[rr.height * rr.width];
							yFit = new double[rr.height * rr.width];
							// Second pass: xFit now holds r², the squared distance from each pixel
							// centre to the spot position in columns X and Y, and yFit holds the
							// pixel value.
							int count = 0;
							for ( int m = 0; m < rr.height; m++ )
								for ( int n = 0; n < rr.width; n++ )
									if ( mask.getPixel( m, n ) != 0 && m + rr.x >= 0 && n + rr.y >= 0 && m + rr.x < ip.getWidth( ) && n + rr.y < ip.getHeight( ) ) {
										// r^2 where r is the distance to the curProperties center
										xFit[count] = ( m + 0.5 + ( rr.x - curProperties[FNTDtrackSpots.X][trackIdx] ) ) * ( m + 0.5 + ( rr.x - curProperties[FNTDtrackSpots.X][trackIdx] ) ) + ( n + 0.5 + ( rr.y - curProperties[FNTDtrackSpots.Y][trackIdx] ) ) * ( n + 0.5 + ( rr.y - curProperties[FNTDtrackSpots.Y][trackIdx] ) );
										yFit[count] = ip.getPixelValue( m + rr.x, n + rr.y );
										count++;
									}
							
							if ( count >= 4 )
							{
								// Only the filled part of the buffers is passed to the fitter.
								CurveFitter curveFitter = new CurveFitter( Arrays.copyOfRange( xFit, 0, count ), Arrays.copyOfRange( yFit, 0, count ) );
								// The starting sigma is taken as half the evaluation radius. For
								// example, a radius of 4 gives ((4/2)·4)/2 = 4 = 2². EXP_WITH_OFFSET
								// is a·exp(-b·r²) + c, so a decaying start has b > 0 and offset 0.
								double sigma2_approx = fo.processingOptions.evaluationRadius / 2 * fo.processingOptions.evaluationRadius / 2;
								// The start amplitude scales the ROI maximum by 1/(2πσ²), and the
								// decay is 1/(2σ²).
								curveFitter.setInitialParameters( new double[] { s.max / ( 2 * Math.PI * sigma2_approx ), 1 / ( 2 * sigma2_approx ), 0 } );
								// The model is fitted against r², so the exponential is a Gaussian
								// in the distance from the spot.
								curveFitter.doFit( CurveFitter.EXP_WITH_OFFSET );
								nFits++;
								double[] bestParams = curveFitter.getParams( );
								// After the absolute value, the failure branch below is taken only
								// when the decay is exactly zero or NaN.
								bestParams[1] = Math.abs( bestParams[1] );
								curProperties[FNTDtrackSpots.GAUSS_OFFSET][trackIdx] = bestParams[2];
								/*
								 * f( r ) = c_amp * exp( c_exp * r )
								 * => \int^\infty_0 f( x ) dx = - c_amp * pi / c_exp
								 */
								if ( bestParams[1] > 0 )
								{
									// Amplitude times π over the decay is the volume of
									// a·exp(-b·r²) over the plane; width σ = 1/√(2b), e.g. b =
									// 0.125 gives σ = 2.
									curProperties[FNTDtrackSpots.GAUSS_AMP][trackIdx] = bestParams[0] * Math.PI / bestParams[1];
									curProperties[FNTDtrackSpots.GAUSS_WX][trackIdx] = 1 / Math.sqrt( 2 * bestParams[1] );
								} else {
									nFitFails++;
									curProperties[FNTDtrackSpots.GAUSS_AMP][trackIdx] = 0;
									curProperties[FNTDtrackSpots.GAUSS_WX][trackIdx] = 0;
								}
							} else {
								curProperties[FNTDtrackSpots.GAUSS_AMP][trackIdx] = 0;
								curProperties[FNTDtrackSpots.GAUSS_WX][trackIdx] = 0;
								curProperties[FNTDtrackSpots.GAUSS_OFFSET][trackIdx] = 0;
							}
							// The fit is radial around the spot position, so no centre shift is
							// found and the width is the same in x and y.
							curProperties[FNTDtrackSpots.GAUSS_X0][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_Y0][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_WY][trackIdx] = curProperties[FNTDtrackSpots.GAUSS_WX][trackIdx];
							// The volume column multiplies the stored amplitude column by
							// 2π·wx·wy; it is 0 whenever the fit columns are 0.
							curProperties[FNTDtrackSpots.GAUSS_VOL][trackIdx] = curProperties[FNTDtrackSpots.GAUSS_AMP][trackIdx] * 2 * Math.PI * curProperties[FNTDtrackSpots.GAUSS_WX][trackIdx] * curProperties[FNTDtrackSpots.GAUSS_WY][trackIdx];
							// Offset spread over the ROI area gives the background volume.
							curProperties[FNTDtrackSpots.GAUSS_VOLOFF][trackIdx] = curProperties[FNTDtrackSpots.GAUSS_OFFSET][trackIdx] * curProperties[FNTDtrackSpots.AREA][trackIdx];
						} else {
							// With fewer than four usable pixels, every Gaussian column is zeroed.
							curProperties[FNTDtrackSpots.GAUSS_AMP][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_WX][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_OFFSET][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_X0][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_Y0][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_WY][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_VOL][trackIdx] = 0;
							curProperties[FNTDtrackSpots.GAUSS_VOLOFF][trackIdx] = 0;
						}
						trackIdx++;
					}
					// One warning per slice, counting the fits in this slice whose decay came out
					// zero or NaN.
					if ( nFits > 0 && nFitFails > 0 )
						FNTDprogress.warning( "Warning: " + nFitFails + " out of " + nFits + " Gaussian fit failed for frame." );
				}
			}
			
			FNTDprogress.message( "Properties done for (C " + ( channelIdx + 1 ) + " | F " + ( frameIdx + 1 ) + " | S " + ( sliceIdx + 1 ) + ")." );
			// Must stay the last step and must be reached: getProperties waits for one count-down
			// per unit.
			latch.countDown( );
		}
	}
	
	public double[][] getProperties( final FNTDoptions options, final ImagePlus img ) throws InterruptedException
	{
		double[][] properties = null;
		
		if ( arrayInitilized( ) )
		{
			int nFrames = getNFrames( );
			int nChannels = getNChannels( );
			int nSlices = getNSlices( );
			// One unit per (channel, frame, slice) combination.
			int totalSlices = nFrames * nChannels * nSlices;
			double[][][] allResultingProperties = new double[totalSlices][][];
			
			boolean parallel = true;
			
			/* Create properties for every single particle in every single track. */
			if ( parallel )
			{
				// PARALLEL EXECUTION
				ExecutorService exec = Executors.newFixedThreadPool( totalSlices );
				// The pool has one thread per unit, and the latch counts them all.
				CountDownLatch latch = new CountDownLatch( totalSlices );
				PropertiesUnit[] runnables = new PropertiesUnit[totalSlices];
				int rIndex = 0;
				
				for ( int channelIdx = 0; channelIdx < nChannels; channelIdx++ )
					for ( int frameIdx = 0; frameIdx < nFrames; frameIdx++ )
						for ( int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++ ) {
							ImageProcessor ip = null;
							
							if ( img != null )
							{
								// ImageJ's order here is channel, slice, frame, all 1-based.
								img.setPosition( channelIdx + 1, sliceIdx + 1, frameIdx + 1 );
								ip = img.getProcessor( );
							}
							// Units are built one after another on this thread because setPosition
							// and getProcessor change the shared image; each constructor
							// duplicates the processor while it shows the right position.
							runnables[rIndex++] = new PropertiesUnit( channelIdx, frameIdx, sliceIdx, ip, this, options );
						}
				
				FNTDprogress fp = new FNTDprogress( );
				// The progress thread watches the same latch that gates completion.
				fp.startProgressThread( latch, totalSlices );
				for ( PropertiesUnit r : runnables )
				{
					r.setLatch( latch );
					exec.execute( r );
				}
				// Each unit counts down as the last step of run, so this returns only after every
				// unit has finished filling its array. An interrupt still stops the pool and the
				// progress thread.
				try {
					latch.await( );
				} finally {
					exec.shutdown( );
					fp.stopProgressThread( );
				}
				
				rIndex = 0;
				// Units are read back in the same channel, frame, slice order they were created
				// in, so block rIndex = (c·nFrames + f)·nSlices + s.
				for ( int i = 0; i < nChannels; i++ )
					for ( int j = 0; j < nFrames; j++ )
						for ( int k = 0; k < nSlices; k++ )
							allResultingProperties[rIndex] = runnables[rIndex++].getResultingProperties( );
			} else {
				// SERIAL EXECUTION
				int rIndex = 0;
				for ( int channelIdx = 0; channelIdx < nChannels; channelIdx++ )
					for ( int frameIdx = 0; frameIdx < nFrames; frameIdx++ )
						for ( int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++ ) {
							Executor exec = Executors.newSingleThreadExecutor( );
							ImageProcessor ip = null;
							
							if ( img != null )
							{
								img.setPosition( channelIdx + 1, sliceIdx + 1, frameIdx + 1 );
								ip = img.getProcessor( );
							}
							PropertiesUnit runnable = new PropertiesUnit( channelIdx, frameIdx, sliceIdx, ip, this, options );
							CountDownLatch latch = new CountDownLatch( 1 );
							runnable.setLatch( latch );
							exec.execute( runnable );
							latch.await( );
							
							allResultingProperties[rIndex++] = runnable.getResultingProperties( );
						}
			}
			
			// Collect resulting properties
			int[] arrayLengths = new int[allResultingProperties.length];
			int totalLength = 0; 
			for ( int i = 0; i < allResultingProperties.length; i++ )
			{
				// Row 0's length is the spot count of that slice, which may be 0.
				arrayLengths[i] = allResultingProperties[i][0].length;
				totalLength += arrayLengths[i];
			}
			// The table has one row per column constant and one entry per spot across all slices.
			properties = new double[allResultingProperties[0].length][totalLength];
			
			int arrayIdx = 0;
			for ( int i = 0; i < allResultingProperties.length; i++ )
			{
				// Each slice's block goes at the running offset, e.g. slices with 3, 0 and 2 spots
				// land at offsets 0, 3 and 3, for 5 in total.
				ArrayCalc.copy2DArrayByRow( allResultingProperties[i], 0, arrayLengths[i], properties, arrayIdx );
				arrayIdx += arrayLengths[i];
			}
		}
		return properties;
	}
	
	/**
	 * Row indices of the property table; columnNames must list names in exactly this order.
	 */
	public static final int CHANNEL_NO = 0;
	public static final int FRAME_NO = CHANNEL_NO + 1;
	public static final int SLICE_NO = FRAME_NO + 1;
	public static final int TRACK_NO = SLICE_NO + 1;
	public static final int TRACKSPOT_NO = TRACK_NO + 1;
	public static final int BELOW_DIST = TRACKSPOT_NO + 1;
	public static final int FILTERED_TRACK = BELOW_DIST + 1;
	public static final int IN_VALID_TRACK = FILTERED_TRACK + 1;
	public static final int X = IN_VALID_TRACK + 1;
	public static final int Y = X + 1;
	public static final int AREA = Y + 1;
	public static final int M0 = AREA + 1;
	public static final int M2 = M0 + 1;
	public static final int NP = M2 + 1;
	
	// Image dependent other properties follow:
	public static final int N_PIXELS_X = NP + 1;
	public static final int N_PIXELS_Y = N_PIXELS_X + 1;
	/**
	 * Channel, frame, slice counts and the first slice number are filled for every spot; pixel
	 * counts and AREA only when an image is given.
	 */
	public static final int N_CHANNELS = N_PIXELS_Y + 1;
	public static final int N_FRAMES = N_CHANNELS + 1;
	public static final int N_SLICES = N_FRAMES + 1;
	public static final int FIRST_SLICE_NO = N_SLICES + 1;
	
	/**
	 * Equals 20, the first image-only index, which is SUM.
	 */
	public static final int NCOLS_GENERAL = FIRST_SLICE_NO + 1;
	
	public static final int SUM = FIRST_SLICE_NO + 1;
	public static final int MAX = SUM + 1;
	public static final int CENTER = MAX + 1;
	public static final int MIN = CENTER + 1;
	public static final int X0 = MIN + 1;
	public static final int Y0 = X0 + 1;
	public static final int WX = Y0 + 1;
	public static final int WY = WX + 1;
	public static final int COVXY = WY + 1;
	public static final int GAUSS_VOL = COVXY + 1;
	public static final int GAUSS_X0 = GAUSS_VOL + 1;
	public static final int GAUSS_Y0 = GAUSS_X0 + 1;
	public static final int GAUSS_WX = GAUSS_Y0 + 1;
	public static final int GAUSS_WY = GAUSS_WX + 1;
	public static final int GAUSS_OFFSET = GAUSS_WY + 1;
	public static final int GAUSS_AMP = GAUSS_OFFSET + 1;
	public static final int GAUSS_VOLOFF = GAUSS_AMP + 1; 
	
	/**
	 * 37 columns in all, one per entry of columnNames.
	 */
	public static final int NCOLS_TOTAL = GAUSS_VOLOFF + 1;
	public static final int NCOLS_IMAGE_RELATED = NCOLS_TOTAL - NCOLS_GENERAL;
	
	/**
	 * Entry i names row i of the property table.
	 */
	public static final String[] columnNames = {
		"channel.no", 
		"frame.no",
		"slice.no",
		"track.no",
		"trackspot.no",
		"below.crit.dist",
		"track.filtered",
		"in.valid.track",
		"x.px",
		"y.px",
		"area",
		"m0",
		"m2",
		"np",
		"n.pixel.x",
		"n.pixel.y",
		"n.channels",
		"n.frames",
		"n.slices",
		"first.slice.no",
		"sum",
		"max",
		"center",
		"min",
		"x0",
		"y0",
		"wx",
		"wy",
		"covxy",
		"Gauss.vol",
		"Gauss.x0",
		"Gauss.y0",
		"Gauss.wx",
		"Gauss.wy",
		"Gauss.offset",
		"Gauss.amp",
		"Gauss.voloff"
	};
}
