package fntd.core.tracking;

import mosaic.core.detection.Particle;

/**
 * One detected spot: its position and moments, its place in the stack and, once linked, its track.
 */
public class FNTDtrackSpot
{
	public int channelIdx, frameIdx, sliceIdx, trackSpotNo;
	/**
	 * 0 means the spot is in no track; the caller that links spots into tracks sets it.
	 */
	public int trackNo = 0;
	public int belowCriticalDistance = 0;
	public int filteredTrack = 0;
	public double iX, iY;
	public double m0, m2, nonParticleDiscriminationScore;
	
	public FNTDtrackSpot( final Particle p )
	{
		iX = p.x;
		iY = p.y;
		m0 = p.m0;
		m2 = p.m2;
		nonParticleDiscriminationScore = p.nonParticleDiscriminationScore;
	}
	
	/**
	 * All indices are 0-based; trackSpotNo is the spot's place in its vector.
	 */
	public void setIndex( final int channelIdx, final int frameIdx, final int sliceIdx, final int trackSpotNo )
	{
		this.channelIdx = channelIdx;
		this.frameIdx = frameIdx;
		this.sliceIdx = sliceIdx;
		this.trackSpotNo = trackSpotNo;
	}
	
	public boolean isInValidTrack( )
	{
		return trackNo > 0 && filteredTrack == 0;
	}
	
	public double distanceSq( final FNTDtrackSpot o )
	{
		double dx = iX - o.iX;
		double dy = iY - o.iY;
		return dx * dx + dy * dy;
	}
}
