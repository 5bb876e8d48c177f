/*
 * Lazily creates one shared object that loads a native library from its own static path and offers
 * a single native entry point, translateMsgParams. That entry point takes a message object, a
 * native target pointer, a handent and one of the integer tool codes below. PickSelectionControl
 * sends a point object with GETPOINT_TOOL and a Container with PRIMITIVE_SELECTION_TOOL.
 */
package gim;

public class MessageNotifier {
    /**
     * These codes are passed as issuingTool, so each value must stay distinct.
     */
    public static final int GETPOINT_TOOL = 1;
    public static final int RECTANGLE_SELECTION_TOOL = 2;
    public static final int PRIMITIVE_SELECTION_TOOL = 3;
    public static final int HANDENTS_SELECTION_TOOL = 4;
    public static final int CHANGED_ZOOMSTACKORPOSITION_MSG = 5;
    public static final int MOVE_VECTOR_TOOL = 6;
    public static final int ROTATE_TOOL = 7;
    public static final int SCALE_TOOL = 8;
    public static final int CIRCLE_GEOMETRY_SELECTION_TOOL = 9;
    public static final int PRINTOUT_CONTROL_COMMUNICATION = 10;
    public static final int WMS_DIALOG_COMMUNICATION = 11;
    public static final int WMS_FETCHER_STARTED_COMMUNICATION = 12;
    public static final int WMS_FETCHER_FINISHED_COMMUNICATION = 13;
    public static final int WMS_LIST_CHANGED = 14;
    
	private static MessageNotifier instance = null;
	private static String dllLocation;

	public static MessageNotifier getInstance() {
		if (instance == null) {
			instance = new MessageNotifier();
		}
		return instance;
	}

	public void setDllLocation(String dllLocation) {
		MessageNotifier.dllLocation = dllLocation;
	}

	private MessageNotifier() {

	}
	
	/**
	 * This must come after setDllLocation, and it uses this class's own path rather than the one
	 * stored by MapaAccess.
	 */
	public void loadDll() {
		System.load(dllLocation);
	}

	public native void translateMsgParams(Object o, long cTargetObjectPtr,
			long cHandent, int issuingTool);
}
