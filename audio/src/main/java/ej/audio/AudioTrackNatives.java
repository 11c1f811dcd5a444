package ej.audio;

import com.is2t.hil.HIL;

import ej.sni.NativeException;
import ej.sni.NativeIOException;
import ej.sni.NativeResource;
import ej.sni.SNI;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Simulated natives for audio playback; same open and close lifecycle as AudioRecordNatives, plus
 * volume and drain waiting.
 */
public class AudioTrackNatives {

	private static class AudioTrack {

		private final int resourceId;

		private final int bufferSize;

		private final SourceDataLine line;

		private AudioTrack(int resourceId, int bufferSize, SourceDataLine line) {
			this.resourceId = resourceId;
			this.bufferSize = bufferSize;
			this.line = line;
		}
	}

	private static final Map<Integer, AudioTrack> TRACKS = new HashMap<>();

	private static int nextTrackHandle = 0;

	private AudioTrackNatives() {
		// Prevents instantiation.
	}

	/**
	 * Native for open.
	 */
	public static int open(byte[] encodingAddress, int[] parametersFormatAddress, int bufferSize)
			throws NativeIOException {
		// Just one track at a time.
		if (!TRACKS.isEmpty()) {
			// AudioLines hands out one shared output line, so a second track would reuse a line
			// already in use.
			throw new NativeIOException(AudioException.UNAVAILABLE_DEVICE, "A track is already open");
		}
		// Encoding
		HIL.getInstance().refreshContent(encodingAddress);
		String encoding = SNI.toJavaString(encodingAddress);
		if (!encoding.equals("PCM")) {
			throw new NativeIOException(AudioException.UNSUPPORTED_FORMAT, "Encoding not supported");
		}

		// Get the params
		HIL.getInstance().refreshContent(parametersFormatAddress);
		// Check the parameters
		if (parametersFormatAddress.length != 5) {
			throw new NativeIOException(AudioException.UNSUPPORTED_FORMAT, "Number of parameters invalid");
		}
		// Parameter order is sampling rate, channels, bit depth, big-endian flag, signed flag; a
		// flag is true only when it is exactly 1.
		float samplingRate = parametersFormatAddress[0];
		int channels = parametersFormatAddress[1];
		int depth = parametersFormatAddress[2];
		boolean bigEndian = parametersFormatAddress[3] == 1;
		boolean signed = parametersFormatAddress[4] == 1;

		// Check buffer size corresponds to a multiple of a frame
		int frameSize = channels * depth / 8;
		// Example: mono 8-bit gives 1-byte frames and any size passes; stereo 16-bit needs a
		// multiple of 4.
		if (bufferSize % frameSize != 0) {
			throw new NativeIOException(AudioException.UNSPECIFIED_OPEN_ERROR,
					"Buffer size not supported (not a multiplier of frame size)");
		}

		// Create the format
		AudioFormat format = new AudioFormat(samplingRate, depth, channels, signed, bigEndian);

		// Get the line
		SourceDataLine line;
		try {
			line = AudioLines.getSourceLine();
		} catch (IOException e) {
			// Unavailable line
			throw new NativeIOException(AudioException.UNAVAILABLE_DEVICE,
					"Invalid audio output device " + e.getMessage());
		}

		// Open the line
		try {
			// The line is opened before the heap check, so a refused reservation must close it
			// again.
			line.open(format, bufferSize);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			throw new NativeIOException(AudioException.UNSUPPORTED_FORMAT, "Format not supported");
		}

		// Check buffer size
		if (!AudioHeap.checkAllocate(bufferSize)) {
			// Free the line already allocated
			line.close();
			throw new NativeIOException(AudioException.OUT_OF_MEMORY, "Not enough memory in audio heap");
		}

		// Create the audio track
		final int trackHandle = nextTrackHandle++;
		// The registered closeable calls close with this handle, so releasing the resource stops
		// the line and returns its heap share.
		NativeResource resource = HIL.getInstance().registerNativeResource(new Closeable() {
			@Override
			public void close() throws IOException {
				AudioTrackNatives.close(trackHandle);
			}
		});
		AudioTrack audioTrack = new AudioTrack(resource.getResourceId(), bufferSize, line);

		// Store the audio track
		TRACKS.put(trackHandle, audioTrack);

		// Start the line
		line.start();

		return trackHandle;
	}

	/**
	 * Native for close.
	 */
	public static void close(int trackHandle) {
		AudioTrack audioTrack = getAudioTrack(trackHandle);
		HIL.getInstance().unregisterNativeResource(audioTrack.resourceId);

		// Stop and close the line
		SourceDataLine line = audioTrack.line;
		line.stop();
		// Close the line
		line.close();

		// Deallocate the track
		TRACKS.remove(trackHandle);

		// Heap
		AudioHeap.onFree(audioTrack.bufferSize);
	}

	/**
	 * Native for set volume.
	 */
	public static void setVolume(int trackHandle, float volume) {
		AudioTrack audioTrack = getAudioTrack(trackHandle);
		// Set the volume
		FloatControl floatControl = (FloatControl) audioTrack.line.getControl(FloatControl.Type.MASTER_GAIN);
		// Example: volume 0.5 gives -30 * 0.5 = -15 dB and volume 1 gives 0 dB.
		float valueDb;
		if (volume == 0) {
			// Volume 0 is silence, below the -30 dB floor of the mapping.
			valueDb = floatControl.getMinimum();
		} else {
			// Map the linear volume range linearly onto -30 dB to 0 dB
			valueDb = -30 * (1 - volume);
		}
		floatControl.setValue(valueDb);
	}

	/**
	 * Native for write buffer.
	 */
	public static int writeBuffer(int trackHandle, byte[] array, int offset, int size, int timeout) {
		AudioTrack audioTrack = getAudioTrack(trackHandle);

		// Get the line.
		SourceDataLine line = audioTrack.line;
		int frameSize = line.getFormat().getFrameSize();
		// A frame size of 1 or AudioSystem.NOT_SPECIFIED (-1) accepts any size; otherwise size
		// must hold whole frames.
		if (frameSize > 1 && size % frameSize != 0) {
			// Unsupported array size.
			throw new NativeException(-1, "Unsupported array size");
		}

		// Only offset to offset + size of the caller's array is refreshed before writing.
		HIL.getInstance().refreshContent(array, offset, size);

		// The body runs at least once, so a timeout of 0 still tries once; 0 is returned if the
		// line never had room before the deadline.
		int written = 0;

		// Timeout start
		long time = System.nanoTime() + timeout * 1000000L;

		// Loop
		do {
			// Get number of bytes not used in the internal line buffer
			int bytesInBuffer = line.available();
			// If the line buffer is not full, write data
			if (bytesInBuffer > 0) {
				// A single write of at most the free space ends the loop; a partial count is
				// returned and the caller must resend the rest.
				written = line.write(array, offset, Math.min(size, bytesInBuffer));
			} else {
				// Wait a bit
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns what was written so far, which is 0
					// here.
					Thread.currentThread().interrupt();
					break;
				}
			}
		} while (written == 0 && System.nanoTime() < time);

		return written;
	}

	/**
	 * Native for waitForBufferFlushed.
	 */
	public static boolean waitForBufferFlushed(int trackHandle, int timeout) {
		AudioTrack audioTrack = getAudioTrack(trackHandle);

		SourceDataLine line = audioTrack.line;
		// For a source line, available() reaches the buffer size once every queued byte has been
		// consumed, which is the drained test below.
		int bufferSize = line.getBufferSize();

		boolean flushed = false;

		// Timeout start
		long time = System.nanoTime() + timeout * 1000000L;

		// Loop
		do {
			// Get number of bytes not used in the internal line buffer
			int bytesInBuffer = line.available();
			// If the line buffer is empty, break and send response
			flushed = bytesInBuffer >= bufferSize;
			if (!flushed) {
				// Wait a bit
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		} while (!flushed && System.nanoTime() < time);

		// False when the timeout expired or the thread was interrupted before the buffer drained.
		return flushed;
	}

	private static AudioTrack getAudioTrack(int trackHandle) {
		return TRACKS.get(trackHandle);
	}
}
