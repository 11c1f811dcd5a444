package stub.audio;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

/**
 * Stand-in for a sound device, since this machine has no sound card: a mixer named "Stub Audio"
 * with one output line and one input line, handed out the same each time. It mixes nothing and
 * synchronizes nothing.
 */
public class StubMixer implements Mixer {

	private final Mixer.Info mixerInfo = new Mixer.Info("Stub Audio", "stub", "Stand-in sound device", "1.0") {
		// Mixer.Info can only be created by a subclass.
	};

	private final StubLine source = new StubLine(true);

	private final StubLine target = new StubLine(false);

	@Override
	public Mixer.Info getMixerInfo() {
		return mixerInfo;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { source.getLineInfo() };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { target.getLineInfo() };
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return info.matches(source.getLineInfo()) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return info.matches(target.getLineInfo()) ? getTargetLineInfo() : new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		return info.matches(source.getLineInfo()) || info.matches(target.getLineInfo());
	}

	@Override
	public Line getLine(Line.Info info) {
		if (info.matches(source.getLineInfo())) {
			return source;
		}
		if (info.matches(target.getLineInfo())) {
			return target;
		}
		throw new IllegalArgumentException("Line not supported: " + info);
	}

	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? 1 : 0;
	}

	@Override
	public Line[] getSourceLines() {
		return source.isOpen() ? new Line[] { source } : new Line[0];
	}

	@Override
	public Line[] getTargetLines() {
		return target.isOpen() ? new Line[] { target } : new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	/**
	 * open() does nothing in this stub, so isOpen() stays false until a line is opened, unlike the
	 * Line contract, where isOpen() is true once open() returns.
	 */
	@Override
	public void open() {
		// The lines are opened one by one.
	}

	@Override
	public void close() {
		// The lines are closed one by one.
	}

	@Override
	public boolean isOpen() {
		return source.isOpen() || target.isOpen();
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Control not supported: " + control);
	}

	@Override
	public void addLineListener(LineListener listener) {
		// No events.
	}

	@Override
	public void removeLineListener(LineListener listener) {
		// No events.
	}
}
