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
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Simulated natives for audio recording; handles index the open records in RECORDS.
 */
public class AudioRecordNatives {

	private static class AudioRecord {

		private final int resourceId;

		private final int bufferSize;

		private final TargetDataLine line;

		private AudioRecord(int resourceId, int bufferSize, TargetDataLine line) {
			this.resourceId = resourceId;
			this.bufferSize = bufferSize;
			this.line = line;
		}
	}

	private static final Map<Integer, AudioRecord> RECORDS = new HashMap<>();

	private static int nextRecordHandle = 0;

	private AudioRecordNatives() {
		// Prevents instantiation.
	}

	/**
	 * Native for open.
	 */
	public static int open(byte[] encodingAddress, int[] parametersFormatAddress, int bufferSize)
			throws NativeIOException {
		// Just one record at a time.
		if (!RECORDS.isEmpty()) {
			// AudioLines hands out one shared input line, so a second record would reuse a line
			// already in use.
			throw new NativeIOException(AudioException.UNAVAILABLE_DEVICE, "A record is already open");
		}
		// Encoding
		HIL.getInstance().refreshContent(encodingAddress);
		String encoding = SNI.toJavaString(encodingAddress);
		if (!encoding.equals("PCM")) {
			throw new NativeIOException(AudioException.UNSUPPORTED_FORMAT, "Encoding not supported");
		}

		// Get the params
		// Check the parameters
		HIL.getInstance().refreshContent(parametersFormatAddress);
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
		// Example: 2 channels at 16 bits give 4-byte frames, so 4096 is accepted and 4098
		// rejected.
		if (bufferSize % frameSize != 0) {
			throw new NativeIOException(AudioException.UNSPECIFIED_OPEN_ERROR,
					"Buffer size not supported (not a multiplier of frame size)");
		}

		// Create the format
		AudioFormat format = new AudioFormat(samplingRate, depth, channels, signed, bigEndian);

		// Get the line
		TargetDataLine line;
		try {
			line = AudioLines.getTargetLine();
		} catch (IOException e) {
			// Unavailable line
			throw new NativeIOException(AudioException.UNAVAILABLE_DEVICE,
					"Invalid audio input device " + e.getMessage());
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
			line.close();
			throw new NativeIOException(AudioException.OUT_OF_MEMORY, "Not enough memory in audio heap");
		}

		// Create the audio record
		final int recordHandle = nextRecordHandle++;
		// The registered closeable calls close with this handle, so releasing the resource stops
		// the line and returns its heap share.
		NativeResource resource = HIL.getInstance().registerNativeResource(new Closeable() {
			@Override
			public void close() throws IOException {
				AudioRecordNatives.close(recordHandle);
			}
		});
		AudioRecord audioRecord = new AudioRecord(resource.getResourceId(), bufferSize, line);
		RECORDS.put(recordHandle, audioRecord);

		// Start the line
		line.start();

		return recordHandle;
	}

	/**
	 * Native for close.
	 */
	public static void close(int recordHandle) {
		// Undoes everything open acquired: resource registration, line, map entry and heap
		// reservation.
		AudioRecord audioRecord = getAudioRecord(recordHandle);
		HIL.getInstance().unregisterNativeResource(audioRecord.resourceId);
		// Stop and close the line
		TargetDataLine line = audioRecord.line;
		line.stop();
		// Close the line
		line.close();
		// Deallocate the record
		RECORDS.remove(recordHandle);
		// Heap
		AudioHeap.onFree(audioRecord.bufferSize);
	}

	/**
	 * Native for read buffer.
	 */
	public static int readBuffer(int recordHandle, byte[] array, int offset, int size, int timeout) {
		AudioRecord audioRecord = getAudioRecord(recordHandle);

		// Get the line.
		TargetDataLine line = audioRecord.line;
		int frameSize = line.getFormat().getFrameSize();
		// A frame size of 1 or AudioSystem.NOT_SPECIFIED (-1) accepts any size; otherwise size
		// must hold whole frames.
		if (frameSize > 1 && size % frameSize != 0) {
			// Unsupported array size.
			throw new NativeException(-1, "Unsupported array size");
		}

		// The deadline adds the timeout in nanoseconds, 50 ms being 50,000,000. The body runs at
		// least once, so a timeout of 0 still polls once; 0 is returned if nothing arrived.
		int read = 0;

		// Timeout start
		long time = System.nanoTime() + timeout * 1000000L;

		// Loop
		do {
			// Get number of bytes available for reading in the internal line buffer
			int bytesInBuffer = line.available();
			// If data is available, read it
			if (bytesInBuffer > 0) {
				// A single read of at most the buffered bytes ends the loop, so fewer than size
				// bytes may be returned.
				read = line.read(array, offset, Math.min(size, bytesInBuffer));
			} else {
				// Wait a bit
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns what was read so far, which is 0
					// here.
					Thread.currentThread().interrupt();
					break;
				}
			}
		} while (read == 0 && System.nanoTime() < time);

		if (read > 0) {
			// Only the bytes actually read are flushed.
			HIL.getInstance().flushContent(array, offset, read);
		}

		return read;
	}

	private static AudioRecord getAudioRecord(int recordHandle) {
		return RECORDS.get(recordHandle);
	}
}
