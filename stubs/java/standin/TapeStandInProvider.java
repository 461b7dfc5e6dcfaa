/*
 * STAND-IN for the audio input and output of the tape interface, which this
 * machine lacks (no sound card): Java Sound finds it through META-INF/services
 * and the program's J106Decoder and J106Encoder get their lines from it.
 * Compiled for the tests and the start command with stand-ins only, never into
 * the program's jar.
 */
package standin;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class TapeStandInProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Tape interface stand-in", "stand-in", "Audio input and output of the tape interface", "1.0") {
	};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		return new TapeStandInMixer();
	}
}
