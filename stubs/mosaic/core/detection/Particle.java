// Stand-in for MosaicSuite's mosaic.core.detection.Particle, which no registry here serves: only
// what FNTDtrackSpot(Particle) reads, filled by the caller that detected the particle.
package mosaic.core.detection;

public class Particle {

	public double x, y;
	public double m0, m2;
	public double nonParticleDiscriminationScore;

	public Particle(double x, double y, double m0, double m2, double nonParticleDiscriminationScore) {
		this.x = x;
		this.y = y;
		this.m0 = m0;
		this.m2 = m2;
		this.nonParticleDiscriminationScore = nonParticleDiscriminationScore;
	}

}
