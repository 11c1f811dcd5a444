/*
 * Command-line driver that plays a WAV file or records one through the natives. Playback decodes
 * the file with Java Sound, turns its format into the five values open takes, then writes every
 * byte, waits for the flush and closes. Recording opens a fixed 16 kHz mono 16-bit signed
 * little-endian input, reads SECONDS * 32000 bytes and saves them as WAV. A native error prints
 * its code and message and exits with status 1; bad arguments print the usage and exit with 2.
 */
package ej.audio.example;

import ej.audio.AudioRecordNatives;
import ej.audio.AudioTrackNatives;
import ej.sni.NativeException;
import ej.sni.NativeIOException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Does the simulator host's part, so that a user can play a WAV file or record one from the
 * command line through the natives.
 */
public class AudioExample {

	private static final byte[] PCM = { 'P', 'C', 'M', 0 };

	private AudioExample() {
		// Prevents instantiation.
	}

	/**
	 * Runs <code>play FILE.wav [VOLUME]</code> or <code>record FILE.wav SECONDS</code>.
	 */
	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
		try {
			// The volume is optional, so play takes two or three arguments; an unparseable number
			// ends in the usage message.
			if (args.length >= 2 && args.length <= 3 && args[0].equals("play")) {
				play(new File(args[1]), args.length == 3 ? Float.valueOf(args[2]) : null);
				return;
			}
			if (args.length == 3 && args[0].equals("record")) {
				record(new File(args[1]), Integer.parseInt(args[2]));
				return;
			}
		} catch (NumberFormatException e) {
			// Prints the usage.
		} catch (NativeIOException e) {
			// fail exits, so the usage line is not printed after a native error.
			fail(e.getErrorCode(), e.getMessage());
		} catch (NativeException e) {
			fail(e.getErrorCode(), e.getMessage());
		}
		System.err.println("Usage: play FILE.wav [VOLUME] | record FILE.wav SECONDS");
		System.exit(2);
	}

	private static void fail(int errorCode, String message) {
		System.err.println("Error " + errorCode + ": " + message);
		System.exit(1);
	}

	private static void play(File file, Float volume) throws IOException, UnsupportedAudioFileException {
		AudioFormat format;
		byte[] data;
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(file)) {
			format = stream.getFormat();
			data = stream.readAllBytes();
		}
		// Order is rate, channels, bits, big-endian flag, signed flag; the buffer below is a tenth
		// of a second in whole frames, e.g. 44100 Hz stereo 16-bit gives 4410 * 4 = 17640 bytes.
		int[] parameters = { (int) format.getSampleRate(), format.getChannels(), format.getSampleSizeInBits(),
				format.isBigEndian() ? 1 : 0, format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED ? 1 : 0 };
		// A tenth of a second.
		int track = AudioTrackNatives.open(PCM, parameters, (int) format.getFrameRate() / 10 * format.getFrameSize());
		// Without a volume argument the track keeps the volume it opened with.
		if (volume != null) {
			AudioTrackNatives.setVolume(track, volume);
		}
		int offset = 0;
		while (offset < data.length) {
			// writeBuffer may take fewer bytes than offered, so it is called until all are queued.
			offset += AudioTrackNatives.writeBuffer(track, data, offset, data.length - offset, 100);
		}
		AudioTrackNatives.waitForBufferFlushed(track, 1000);
		AudioTrackNatives.close(track);
		System.out.println("Played " + data.length + " bytes");
	}

	private static void record(File file, int seconds) throws IOException {
		// 16 kHz, mono, 16 bits, little-endian, signed: 32000 bytes a second.
		int record = AudioRecordNatives.open(PCM, new int[] { 16000, 1, 16, 0, 1 }, 3200);
		// At 32000 bytes a second, 5 seconds needs 160000 bytes.
		byte[] data = new byte[seconds * 32000];
		int offset = 0;
		while (offset < data.length) {
			offset += AudioRecordNatives.readBuffer(record, data, offset, data.length - offset, 100);
		}
		AudioRecordNatives.close(record);
		AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
		// Frame count is data.length / 2, as each mono 16-bit frame is two bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 2),
				AudioFileFormat.Type.WAVE, file);
		System.out.println("Recorded " + data.length + " bytes");
	}
}
