/*
 * Collects the trackspots that carry one track number and reports how many there are and over how
 * many distinct slices they spread.
 */
package fntd.core.tracking;

import java.util.HashSet;
import java.util.Vector;

/**
 * The trackspots that share one track number within a channel and frame.
 */
public class FNTDtrack
{
	public final int trackNo;
	private final Vector<FNTDtrackSpot> trackspots = new Vector<FNTDtrackSpot>( );
	
	public FNTDtrack( final int trackNo )
	{
		this.trackNo = trackNo;
	}
	
	public void addParticle( final FNTDtrackSpot p )
	{
		trackspots.add( p );
	}
	
	public int getNoTrackspots( )
	{
		return trackspots.size( );
	}
	
	/**
	 * Counts distinct sliceIdx values, so spots in slices 3, 3 and 5 give 2.
	 */
	public int getNoSlices( )
	{
		HashSet<Integer> slices = new HashSet<Integer>( );
		for ( FNTDtrackSpot p : trackspots )
			slices.add( p.sliceIdx );
		return slices.size( );
	}
}
