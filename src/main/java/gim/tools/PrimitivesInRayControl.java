/*
 * A pick-selection tool that adds one per-instance switch. The constructor passes every other
 * argument unchanged to PickSelectionControl and keeps the last flag, and isOneHandentTool returns
 * that flag instead of the superclass answer.
 */
package gim.tools;

import gim.PickSelectionControl;
import gim.adapter.MapObjectBag;
import gim.core.Layer;
import gim.util.TagStackControlGIM;

public class PrimitivesInRayControl extends PickSelectionControl {

	/**
	 * czy jest aktywne jedno obiektowe wybieranie - wybieranie jednego obiektu najwy¿ej w podgl¹dzie, czy wybieranie wszystkich obiektów po kolei poprzez k³ik³anie myszy
	 */
	boolean doReturnOnePrimitive = true;

	public PrimitivesInRayControl(double pointx, double pointy,
			long cPointerToOutPoint, MapObjectBag mapObjectBag, TagStackControlGIM stackController,
			long handent, boolean doHighlightObjects, Layer[] layers,
			int typeMask, SelectionTerminatedNotification.OutputAction outputAction,
			SelectionTerminatedNotification.OutputData outputData, double lengthTotal, int labelTypeMask, boolean doReturnOnePrimitive) {
		super(pointx, pointy, cPointerToOutPoint, mapObjectBag, stackController, handent, doHighlightObjects, layers,
				typeMask, outputAction, outputData, lengthTotal, labelTypeMask);
		// The field initializer and this assignment both run only after the superclass constructor
		// returns, so the argument is in place only from here on.
		this.doReturnOnePrimitive = doReturnOnePrimitive;

	}

	/**
	 * Returns exactly the constructor argument, so each instance decides for itself whether the
	 * inherited one-handent behaviour applies.
	 */
	@Override
	protected boolean isOneHandentTool(){
		return doReturnOnePrimitive;
	}


}
