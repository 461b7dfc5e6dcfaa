/*
 * STAND-IN for the sound card of the tape interface, which this machine lacks.
 * It offers one TargetDataLine (the tape played in) and one SourceDataLine
 * (the tape recorded to). Compiled for the tests and the start command with
 * stand-ins only, never into the program's jar.
 */
package standin;

import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class TapeStandInMixer extends StandInLine implements Mixer {

	private static final Line.Info SOURCE = new Line.Info(SourceDataLine.class);
	private static final Line.Info TARGET = new Line.Info(TargetDataLine.class);

	@Override
	public Mixer.Info getMixerInfo() {
		return TapeStandInProvider.INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { TARGET };
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return getSourceLineInfo();
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return getTargetLineInfo();
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass() == SourceDataLine.class || info.getLineClass() == TargetDataLine.class;
	}

	@Override
	public Line getLine(Line.Info info) {
		if (!isLineSupported(info)) {
			throw new IllegalArgumentException("Not supported: " + info);
		}
		return new TapeStandInLine(info.getLineClass() == TargetDataLine.class);
	}

	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? -1 : 0;
	}

	@Override
	public Line[] getSourceLines() {
		return new Line[0];
	}

	@Override
	public Line[] getTargetLines() {
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isOpen() {
		return true;
	}
}
