package lanvalia;

/** The class uses SourceId interface for an event source identification. 
 *  All potential event sources shoud have their id inherit from JCustomEvent.SourceId interface.
 *  Id values can be retrieved by getSourceId() method. 
 */
public class JCustomEvent {
    public static enum EventType{CLICK, RELEASE};
    public static interface SourceId{};
	private final SourceId sourceid;  
	private final int value;
	/**
	 * The constructor leaves this null; senders call setType only when they need a type.
	 */
	private EventType type;
	
	public EventType getType() {
		return type;
	}

	public JCustomEvent(SourceId aSourceid, int aValue){
		sourceid=aSourceid;
		value=aValue;
	}
	
	public void setType(EventType aType){
		type=aType;
	}

	public SourceId getSourceId() {
		return sourceid;
	}

	public int getValue() {
		return value;
	}
}
