/*
 * Gives the program one shared entry point to functions implemented in a native library.
 * getInstance creates the instance lazily, setDllLocation stores the library path in a static
 * field, and loadDll hands that path to System.load. Calling a native method before its library is
 * loaded throws UnsatisfiedLinkError, so setDllLocation and then loadDll must run before any of
 * the native methods below.
 */
package gim;

import gim.adapter.GeometryList;
import gim.dynamic.JobScheduler;
import gim.graph.PointExt2D;
import gim.graph.SymbolFile;
import gim.print.StringProperty;
import gim.util.JavaToCError;

import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;

/**
 * Every method after loadDll is native, so the Java side holds no logic beyond loading.
 */
public class MapaAccess {
	enum Direction{TOP, RIGHT, BOTTOM, LEFT};
	
	/**
	 * Stays null until the first getInstance call; the private constructor leaves getInstance as
	 * the only way to obtain an instance.
	 */
	private static MapaAccess instance = null;
	private static String dllLocation;
	
	public static MapaAccess getInstance() {
	    if(instance == null) {
	        instance = new MapaAccess();
	    }
	    return instance;
	}
	
	/**
	 * Although this is an instance method, it writes the static path that loadDll reads.
	 */
	public void setDllLocation(String dllLocation) {
		MapaAccess.dllLocation = dllLocation;
	}
	
	private MapaAccess(){
		
	}
	
	/**
	 * System.load needs an absolute path and throws NullPointerException if setDllLocation was
	 * never called.
	 */
	public void loadDll() {
		System.load(dllLocation);		
	}

	/**
	 * The void natives can only return results through mutable arguments such as this Holder,
	 * whose value field the caller reads after the call.
	 */
	public native void getWaterMark(Holder<StringBuilder> waterMark);
	
	/**
	 * The area is passed as an array of PointExt2D and the matches go into the caller's list, so
	 * the caller owns and supplies that list.
	 */
	public native void getMapEmblemArrFromArea(PointExt2D[] box, int limit, List<String> emblemsAsHexString);
	public native void getMapEmblemArrFromCurrentKERG(int limit, List<String> emblemsAsHexString);
	public native void getCurrentKERG(Holder<StringBuilder> kerg);
	public native void getAttributeForCurrentKERG(String attribName, Holder<StringBuilder> value);
	public native void getSectionNeighbour(PointExt2D[] box, int systemCode, int direction, Holder<StringBuilder> neighbour);
	
	public native void getSystematicsLevel(PointExt2D[] box, int systemCode, List<StringProperty> usl);
	
	public native void getUserLoginInfo(String link, Holder<StringBuilder> login);
	public native void getAttributeForObject(String attribName, String cObjectUUID, Holder<StringBuilder> value);
	
	public native void selectObjectId();
	
	public native boolean startProgressBar(long maxValue, long x, String mapElementName);
	public native void stopProgressBar();
	public native int setPositionInProgressBar(long posAccumulator);
	
	/**
	 * This method has both a result code and a Holder, so the caller checks the returned
	 * JavaToCError as well as reading the holder.
	 */
	public native JavaToCError loadSymbolDef(String file, Holder<SymbolFile> symbolDef);
	public native boolean showCustomPrintColorsDialog(Map<Integer, Integer> customMapping);
	
	public native void fetchObjects(JobScheduler.JobFetch[] arrJobFetch, GeometryList objectList);
	public native void fetchIdentifier(int sectionId, String identifier, GeometryList objectList);
	
	public native void getColorMappingConfigArr(List<String> configName, List<Integer> configValue);
	public native void getColorMappingArr(String configName, int option0, Map<Integer, Integer> physSymCodeToColor);
	
	public native void loadWMSConfig(List wmsConfig);
	public native void saveWMSConfig(List wmsConfig);
	public native int showWMSConfigDialog();
	
	public native boolean createFont(String file);
	public native boolean doCleanCache();
	public native boolean getAsyncKeyState(int keycode);
	
	public native void getFreeTextAttributes(String cObjectUUID, Map<String, String> freeTextAttrib);
	public native void storeFreeTextAttributes(String objectUUID, List<StringProperty> attrib);	
}
