/*
 * STAND-IN part shared by the tape interface stand-ins: a line without
 * controls or listeners. Compiled for the tests and the start command with
 * stand-ins only, never into the program's jar.
 */
package standin;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

abstract class StandInLine implements Line {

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
		throw new IllegalArgumentException("No controls");
	}

	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
