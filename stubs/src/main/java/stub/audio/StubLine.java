package stub.audio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Stand-in for a sound device's data line, since this machine has no sound card. While started, an
 * output line consumes the bytes written at the format's byte rate and appends them to the file
 * named by the system property <code>stub.audio.output.file</code> (unset: discarded); an input
 * line fills its buffer at that rate with the bytes of the file named by
 * <code>stub.audio.input.file</code>, then with silence. The gain control holds its value and
 * leaves the bytes as they are. Nothing is synchronized and no event is sent.
 */
public class StubLine implements SourceDataLine, TargetDataLine {

	private final boolean output;

	private final DataLine.Info info;

	private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80, 6, 0.01f, -1, 0, "dB") {
		// FloatControl can only be created by a subclass.
	};

	private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);

	// The queued bytes are buffer[0] to buffer[count - 1], the oldest first.
	private byte[] buffer = new byte[0];

	private int count;

	private long framePosition;

	private boolean open;

	private boolean running;

	private long lastTime;

	private OutputStream outputFile;

	private InputStream inputFile;

	/**
	 * Creates an output line, or an input line when <code>output</code> is false.
	 */
	public StubLine(boolean output) {
		this.output = output;
		info = new DataLine.Info(output ? SourceDataLine.class : TargetDataLine.class, null);
	}

	@Override
	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		int bits = format.getSampleSizeInBits();
		if (!format.getEncoding().toString().startsWith("PCM") || bits % 8 != 0 || bits < 8 || bits > 32) {
			throw new IllegalArgumentException("Format not supported: " + format);
		}
		String file = System.getProperty(output ? "stub.audio.output.file" : "stub.audio.input.file");
		try {
			if (file != null && output) {
				outputFile = new FileOutputStream(file, true);
			} else if (file != null) {
				inputFile = new FileInputStream(file);
			}
		} catch (IOException e) {
			throw (LineUnavailableException) new LineUnavailableException(e.getMessage()).initCause(e);
		}
		this.format = format;
		buffer = new byte[bufferSize - bufferSize % format.getFrameSize()];
		count = 0;
		framePosition = 0;
		open = true;
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException {
		// Half a second.
		open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
	}

	@Override
	public void open() throws LineUnavailableException {
		open(format);
	}

	@Override
	public void close() {
		running = false;
		open = false;
		count = 0;
		try {
			if (outputFile != null) {
				outputFile.close();
			}
			if (inputFile != null) {
				inputFile.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			outputFile = null;
			inputFile = null;
		}
	}

	/**
	 * Moves the bytes that the device has played or captured since the last call.
	 */
	private void advance() {
		long now = System.nanoTime();
		int frameSize = format.getFrameSize();
		long frames = (long) ((now - lastTime) / 1e9 * format.getFrameRate());
		if (!running || frames == 0) {
			return;
		}
		lastTime = now;
		int size = (int) Math.min(frames * frameSize, output ? count : buffer.length - count);
		try {
			if (output) {
				if (outputFile != null) {
					outputFile.write(buffer, 0, size);
				}
				remove(size);
			} else {
				int read = 0;
				int n;
				while (inputFile != null && read < size && (n = inputFile.read(buffer, count + read, size - read)) > 0) {
					read += n;
				}
				Arrays.fill(buffer, count + read, count + size, (byte) 0);
				count += size;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		framePosition += size / frameSize;
	}

	private void remove(int size) {
		System.arraycopy(buffer, size, buffer, 0, count - size);
		count -= size;
	}

	@Override
	public int write(byte[] b, int off, int len) {
		advance();
		int size = Math.min(len, buffer.length - count);
		System.arraycopy(b, off, buffer, count, size);
		count += size;
		return size;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		advance();
		int size = Math.min(len, count);
		System.arraycopy(buffer, 0, b, off, size);
		remove(size);
		return size;
	}

	@Override
	public int available() {
		advance();
		return output ? buffer.length - count : count;
	}

	@Override
	public void drain() {
		// A stopped line returns at once with its bytes still queued, unlike Java Sound, whose
		// drain on a stopped line blocks until the line runs again and its queue empties.
		while (output && running && available() < buffer.length) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@Override
	public void flush() {
		count = 0;
	}

	@Override
	public void start() {
		if (!running) {
			lastTime = System.nanoTime();
			running = open;
		}
	}

	@Override
	public void stop() {
		advance();
		running = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return buffer.length;
	}

	@Override
	public int getFramePosition() {
		return (int) framePosition;
	}

	@Override
	public long getLongFramePosition() {
		return framePosition;
	}

	@Override
	public long getMicrosecondPosition() {
		return (long) (framePosition * 1e6 / format.getFrameRate());
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public DataLine.Info getLineInfo() {
		return info;
	}

	@Override
	public Control[] getControls() {
		return new Control[] { gain };
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return control == gain.getType();
	}

	@Override
	public Control getControl(Control.Type control) {
		if (!isControlSupported(control)) {
			throw new IllegalArgumentException("Control not supported: " + control);
		}
		return gain;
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
