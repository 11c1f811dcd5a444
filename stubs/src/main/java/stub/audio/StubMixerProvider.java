package stub.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, since this machine has no sound card: registers the single
 * {@link StubMixer} with Java Sound.
 */
public class StubMixerProvider extends MixerProvider {

	// Java Sound creates providers again on each lookup, so the device itself is shared.
	private static final StubMixer MIXER = new StubMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(MIXER.getMixerInfo())) {
			return MIXER;
		}
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}
}
