package gim.tools;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;

/**
 * Klasa umo¿liwiaj¹ca propagacjê wydarzeÅ„ zwi¹zanych ze zmian¹ parametrów
 * wydruku.
 */
public class PrintSettingsEvent extends AWTEvent {
	
	private static final long serialVersionUID = -89435112772570526L;
	
	/**
	 * Corner indices into the point arrays this event carries.
	 */
	public static final int LEFT_BOTTOM_POINT_INDEX = 0;
	public static final int LEFT_TOP_POINT_INDEX = 1;
	public static final int RIGHT_TOP_POINT_INDEX = 2;
	public static final int RIGHT_BOTTOM_POINT_INDEX = 3;
	
	/**
	 * Tablica punktów z wspó³rzêdnymi obszaru ramki u¿ytkownika.
	 */
	private Point2D[] frameArea;
	
	/**
	 * Zawiera wspó³rzêdne prostok¹ta formatu arkusza wydruków.
	 */
	private Point2D[] pageRectangle;

	/**
	 * Zawiera wspó³rzêdne lewego dolnego krzy¿yka osnowy.
	 */
	private Point2D leftBottomCross;
	
	/**
	 * Zawiera wspó³rzêdne prawego górnego krzy¿yka osnowy.
	 */
	private Point2D rightTopCross;
	

	public PrintSettingsEvent(Object source) {
		this(source, null);
	}
	
	public PrintSettingsEvent(Object source, Point2D[] frameArea) {
		// Page rectangle and both crosses stay null here, so their getters can return null.
		this(source, frameArea, null, null, null);
	}
	
	public PrintSettingsEvent(Object source, Point2D[] frameArea, Point2D[] pageRectangle, Point2D leftBottomCross, Point2D rightTopCross) {
		// Every event has the ACTION_PERFORMED id whatever changed; listeners tell changes apart
		// only by the carried points and the isViewModified flag.
		super(source, ActionEvent.ACTION_PERFORMED);
		
		// Arrays are kept by reference, so later changes by the sender show through the getters.
		this.frameArea = frameArea;
		this.pageRectangle = pageRectangle;
		this.leftBottomCross = leftBottomCross;
		this.rightTopCross = rightTopCross;
	}
	
	public Point2D[] getFrameArea() {
		return frameArea;
	}
	
	public Point2D[] getPageRectangle() {
		return pageRectangle;
	}
	
	/**
	 * Metoda zwraca wspó³rzêdne lewego, dolnego znacznika rozmiaru arkusza
	 * wydruku.
	 * 
	 * @return Obiekt typu {@link Point2D} z podanymi wspó³rzêdnymi lewego,
	 * dolnego krzy¿yka rozmiaru arkusza.
	 */
	public Point2D getLeftBottomCross() {
		return leftBottomCross;
	}
	
	/**
	 * Metoda zwraca wspó³rzêdne prawego, górnego znacznika rozmiaru arkusza
	 * wydruku.
	 * 
	 * @return Obiekt typu {@link Point2D} z podanymi wspó³rzêdnymi prawego,
	 * górnego krzy¿yka rozmiaru arkusza.
	 */
	public Point2D getRightTopCross() {
		return rightTopCross;
	}
	
	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		result.append(getClass().getSimpleName());
		
		// frame area
		result.append("[frameArea=["); 
		// A null frameArea prints as empty brackets; pageRectangle is never printed. Two points
		// give "[frameArea=[p0,p1], leftBottomCross=...".
		if (frameArea != null) {
			for (int i = 0; i < frameArea.length; i++) {
				result.append(frameArea[i]);
				if (i < frameArea.length - 1) {
					result.append(",");
				}
			}
		}
		result.append("], leftBottomCross=" + leftBottomCross + ", rightTopCross=" + rightTopCross + "]");
		
		return result.toString();
	}

}
