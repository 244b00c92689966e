/*
 * Mutable settings passed to native init, with timeLimit 10 and framesPerFaceLimit 5 unless a
 * constructor sets them.
 */
package ai.icenter.face3d.native_lib;

public class Face3DConfig {
	public int timeLimit = 10;
	public int framesPerFaceLimit = 5;

	public Face3DConfig() {}

	public Face3DConfig(int timeLimit) {
		this.timeLimit = timeLimit;
	}

	public Face3DConfig(int timeLimit, int frameCountLimitPerPerson) {
		this.timeLimit = timeLimit;
		this.framesPerFaceLimit = frameCountLimitPerPerson;
	}
}
