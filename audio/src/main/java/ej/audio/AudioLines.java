/*
 * Finds the audio lines used for playback and capture. The mixer for each direction is named by a
 * system property, and the result is cached so the lookup runs once per direction. loadLine asks
 * the named mixer for a line of the requested class. If that fails, it stores an error message
 * that lists every mixer supporting that line class. From then on, getLine throws an IOException
 * carrying that message.
 */
package ej.audio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class AudioLines {

	private static final String OUTPUT_DEVICE_PROPERTY = "s3.audio.output.device";

	private static final String INPUT_DEVICE_PROPERTY = "s3.audio.input.device";

	private static LoadedLine sourceLine;

	private static LoadedLine targetLine;

	/**
	 * Holds either a line or, when line is null, the message to report instead.
	 */
	private static class LoadedLine {

		private final Line line;

		private final String errorMessage;

		private LoadedLine(Line line, String errorMessage) {
			this.line = line;
			this.errorMessage = errorMessage;
		}

		private Line getLine() throws IOException {
			if (line == null) {
				throw new IOException(errorMessage);
			}
			return line;
		}
	}

	private AudioLines() {
		// Prevents instantiation.
	}

	public static SourceDataLine getSourceLine() throws IOException {
		if (sourceLine == null) {
			// A failed load is cached too, so a property change after the first call has no
			// effect.
			sourceLine = loadLine(OUTPUT_DEVICE_PROPERTY, SourceDataLine.class);
		}
		return (SourceDataLine) sourceLine.getLine();
	}

	public static TargetDataLine getTargetLine() throws IOException {
		if (targetLine == null) {
			targetLine = loadLine(INPUT_DEVICE_PROPERTY, TargetDataLine.class);
		}
		return (TargetDataLine) targetLine.getLine();
	}

	private static LoadedLine loadLine(String mixerProperty, Class<?> lineClass) throws IOException {
		// The null format matches any format; the real format is given later when the caller opens
		// the line.
		Line.Info info = new DataLine.Info(lineClass, null);
		// If the property is unset this is null; equals(null) is false, so no mixer matches and
		// the error path runs.
		String mixerName = System.getProperty(mixerProperty);
		Mixer mixer = getMixerByName(mixerName);
		if (mixer != null) {
			try {
				return new LoadedLine(mixer.getLine(info), null);
			} catch (LineUnavailableException | IllegalArgumentException e) {
				// Continue
			}
		}
		// Store all supported devices
		List<String> availableDevices = new ArrayList<>();
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			Mixer candidateMixer = AudioSystem.getMixer(mixerInfo);
			if (candidateMixer.isLineSupported(info)) {
				availableDevices.add("\"" + candidateMixer.getMixerInfo().getName() + "\"");
			}
		}

		// Build an error message listing all supported devices
		StringBuilder message = new StringBuilder();
		// With the property unset, the message reads "\"null\" in s3.audio.output.device: should
		// be one of [...]".
		message.append("\"").append(mixerName).append("\" in ").append(mixerProperty).append(": should be one of ")
				.append(Arrays.toString(availableDevices.toArray()));
		return new LoadedLine(null, message.toString());
	}

	private static Mixer getMixerByName(String name) {
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			if (info.getName().equals(name)) {
				return AudioSystem.getMixer(info);
			}
		}
		return null;
	}

}
