// Stand-in for MosaicSuite's mosaic.core.detection.MyFrame, which no registry here serves: the
// particles detected in one image plane, handed back as they were given.
package mosaic.core.detection;

import java.util.List;

public class MyFrame {

	private final List<Particle> particles;

	public MyFrame(List<Particle> particles) {
		this.particles = particles;
	}

	public List<Particle> getParticles() {
		return particles;
	}

}
