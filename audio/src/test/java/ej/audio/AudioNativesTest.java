/*
 * Drives the track and record natives directly on the "Stub Audio" device. The playback and record
 * tests push a known byte pattern through a 3200-byte buffer and compare it with the files named
 * by stub.audio.output.file and stub.audio.input.file. The remaining tests check the error code
 * open reports for each bad request, that a partial frame is refused, and how volume maps onto the
 * line's master gain. Each test closes what it opened in a finally block, because a track still
 * held makes the next open fail with UNAVAILABLE_DEVICE.
 */
package ej.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.sni.NativeException;
import ej.sni.NativeIOException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.FloatControl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the natives as the host does, on the stand-in device "Stub Audio" with a 65536-byte audio
 * heap (set by the build).
 */
class AudioNativesTest {

	/**
	 * Encoding name as a zero-terminated byte string, the form the natives take.
	 */
	private static final byte[] PCM = { 'P', 'C', 'M', 0 };

	// 16 kHz, mono, 16 bits, little-endian, signed: 32000 bytes a second.
	private static final int[] FORMAT = { 16000, 1, 16, 0, 1 };

	/**
	 * Fills bytes with i * 7 truncated to a byte, e.g. index 37 gives 259, stored as 3, so dropped
	 * or reordered bytes change the comparison.
	 */
	private static byte[] knownBytes(int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (i * 7);
		}
		return bytes;
	}

	@Test
	void playsWrittenBytes(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("out.pcm");
		System.setProperty("stub.audio.output.file", file.toString());
		// 9600 bytes is 0.3 s, three times the buffer, so several writes are needed.
		byte[] data = knownBytes(9600);
		int track = AudioTrackNatives.open(PCM, FORMAT, 3200);
		try {
			int offset = 0;
			while (offset < data.length) {
				// Each call returns how many bytes it took, which can be fewer than asked, so the
				// offset advances by that until all are accepted.
				offset += AudioTrackNatives.writeBuffer(track, data, offset, data.length - offset, 100);
			}
			// The file holds every byte only once the queue has played out.
			assertTrue(AudioTrackNatives.waitForBufferFlushed(track, 1000));
		} finally {
			AudioTrackNatives.close(track);
			System.clearProperty("stub.audio.output.file");
		}
		assertArrayEquals(data, Files.readAllBytes(file));
	}

	@Test
	void recordsInputBytes(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("in.pcm");
		byte[] data = knownBytes(6400);
		Files.write(file, data);
		// Set before open, since the line reads the property when it opens.
		System.setProperty("stub.audio.input.file", file.toString());
		byte[] read = new byte[data.length];
		int record = AudioRecordNatives.open(PCM, FORMAT, 3200);
		try {
			int offset = 0;
			while (offset < read.length) {
				offset += AudioRecordNatives.readBuffer(record, read, offset, read.length - offset, 100);
			}
		} finally {
			AudioRecordNatives.close(record);
			System.clearProperty("stub.audio.input.file");
		}
		assertArrayEquals(data, read);
	}

	@Test
	void openBeyondHeapFailsAndLeavesHeapFree() throws IOException {
		assertOpenFails(AudioException.OUT_OF_MEMORY, PCM, FORMAT, 65538);
		// 65536 is the whole heap, so any bytes left in use would make either open fail.
		for (int i = 0; i < 2; i++) {
			// The whole heap is free after the refused open, then after close.
			AudioTrackNatives.close(AudioTrackNatives.open(PCM, FORMAT, 65536));
		}
	}

	@Test
	void openRejectsInvalidRequests() throws IOException {
		assertOpenFails(AudioException.UNSUPPORTED_FORMAT, new byte[] { 'M', 'P', '3', 0 }, FORMAT, 3200);
		// Only four parameters, with no signedness value.
		assertOpenFails(AudioException.UNSUPPORTED_FORMAT, PCM, new int[] { 16000, 1, 16, 0 }, 3200);
		// A stereo 16-bit frame is 4 bytes and 3202 % 4 is 2, so the size is not whole frames.
		assertOpenFails(AudioException.UNSPECIFIED_OPEN_ERROR, PCM, new int[] { 16000, 2, 16, 0, 1 }, 3202);
		// 12 bits is not a whole number of bytes.
		assertOpenFails(AudioException.UNSUPPORTED_FORMAT, PCM, new int[] { 16000, 1, 12, 0, 1 }, 3200);
		int track = AudioTrackNatives.open(PCM, FORMAT, 3200);
		try {
			assertOpenFails(AudioException.UNAVAILABLE_DEVICE, PCM, FORMAT, 3200);
		} finally {
			AudioTrackNatives.close(track);
		}
	}

	@Test
	void writeBufferRejectsPartialFrames() throws IOException {
		int track = AudioTrackNatives.open(PCM, FORMAT, 3200);
		try {
			// Three bytes is not a whole 2-byte frame; this fails with the unchecked
			// NativeException, not NativeIOException.
			assertThrows(NativeException.class, () -> AudioTrackNatives.writeBuffer(track, new byte[3], 0, 3, 0));
		} finally {
			AudioTrackNatives.close(track);
		}
	}

	@Test
	void setVolumeMapsOntoGain() throws IOException {
		int track = AudioTrackNatives.open(PCM, FORMAT, 3200);
		try {
			FloatControl gain = (FloatControl) AudioLines.getSourceLine().getControl(FloatControl.Type.MASTER_GAIN);
			// Half volume must give -15 dB, full 0 dB, and zero the control's lowest gain.
			AudioTrackNatives.setVolume(track, 0.5f);
			assertEquals(-15f, gain.getValue(), 0.001f);
			AudioTrackNatives.setVolume(track, 1f);
			assertEquals(0f, gain.getValue(), 0.001f);
			AudioTrackNatives.setVolume(track, 0f);
			assertEquals(gain.getMinimum(), gain.getValue(), 0.001f);
		} finally {
			AudioTrackNatives.close(track);
		}
	}

	/**
	 * Requires open to throw NativeIOException carrying exactly errorCode.
	 */
	private static void assertOpenFails(int errorCode, byte[] encoding, int[] parameters, int bufferSize) {
		NativeIOException e = assertThrows(NativeIOException.class,
				() -> AudioTrackNatives.open(encoding, parameters, bufferSize));
		assertEquals(errorCode, e.getErrorCode());
	}
}
