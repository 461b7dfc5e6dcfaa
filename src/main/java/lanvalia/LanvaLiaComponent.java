/*
 * Contract for components that accept listeners for their custom GUI events.
 */
package lanvalia;

public interface LanvaLiaComponent {
	/** Listener management
	 */
	abstract public void addGuiListener(JCustomListener l);
}
