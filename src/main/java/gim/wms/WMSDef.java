/*
 * Holds one configured WMS server with its layer lists, and converts between that model and
 * numbered name=value configuration lines. loadData parses the lines through parseList into
 * WMSPrototype objects. Each prototype is then resolved against the server's capabilities for the
 * document SRS to build the layer lists, and wmsConfigToList writes the same keys back. The static
 * merge methods copy a current list and combine it with servers read from configuration, matching
 * servers by name and URL without regard to case.
 */
package gim.wms;

import gim.GimDefaultImpl;
import gim.core.Boundary;
import gim.tools.Toolkit;
import gim.util.LineDescription;
import gim.wms.dialog.LayerDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSDef implements Comparable<WMSDef> {
    private static final Logger log = Logger.getLogger(WMSDef.class.getPackage().getName());
    
    /**
     * Chooses how addAndMergeLayersForTheSame treats a configured server whose name is new or
     * whose URL differs; a server matching by both name and URL is merged the same way under every
     * value.
     */
    public static enum Action {
        ADD, LEAVE, OVERRIDE;
    }
    
    /**
     * Intermediate result of parseList: parsedList maps each line name to its value, wmsCount
     * counts consecutive WMS<n> keys from 1, and numberOfLayers maps each 1-based server number to
     * its count of consecutive Layers_Item<n>_<k> keys.
     */
    public static class ParsedWMSList {
        public Map<String, String> parsedList = new HashMap<String, String>();
        public int wmsCount = 0;
        public Map<Integer, Integer> numberOfLayers = new HashMap<Integer, Integer>();
    }
    
    public static enum State {
        WMS_OFF (0),
        WMS_ON (1);

        private final int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value other than 1, including 3 or a negative number, maps to WMS_OFF, so a status
         * value that carries extra bits reads as off.
         */
        public static State getState(int v) {
            switch (v) {
            case 0:
                return WMS_OFF;
            case 1:
                return WMS_ON;
            default:
                return WMS_OFF;
            }
        }
    }

    /**
     * Configuration of one server as read from lines, before any capabilities are fetched; the
     * WMSDef(WMSPrototype, int) constructor turns it into full layer lists.
     */
    public static class WMSPrototype {
        public String name;
        public boolean isActive;
        public String url;
        public String version;
        public String format;
        public List<LayerPrototype> layers = new ArrayList<>();
        public int zoomFrom = 0;
        public int zoomTo = 0;
        public boolean printable = false;
        
        public static class LayerPrototype {
            public String name;
            /**
             * Bit value 2 marks the layer as queryable; wmsConfigToList writes 1 for active plus 2
             * for queryable, so an active queryable layer is stored as 3.
             */
            public int flags;
        }
    }
    
    public String name;
    public String coordinateSystem;
    public String url;
    public State status;
    public boolean printable;
    /**
     * Position of the server in the configuration list; compareTo sorts on it.
     */
    public int hierarchy;
    
    /**
     * Layers selected in configuration, in configured order, with consecutive 1-based index
     * values; wmsConfigToList writes exactly this list back.
     */
    public List<LayerDescription> activeLayers = new ArrayList<>();
    public List<LayerDescription> activeQueryableLayers = new ArrayList<>();

    public List<LayerDescription> allLayers = new ArrayList<>();
    public Boundary boundary;
    public int maxWidth;
    public int maxHeight;
    public String wmsVersion;
    public String wmsMapURL;
    public String wmsFeatureInfoURL;
    public String wmsFeatureInfoFormat;
    public String allQueryableLayers; //wszystkie warstwy z dostępnych, które sa querowalne
    public String imageFormat;
    /**
     * Zoom range checked by isDistanceValid, where 0 leaves that side open.
     */
    public int zoomFrom = 0;
    public int zoomTo = 0;

    public WMSDef(String name, String coordinateSystem, String wmsVersion,
    		String wmsMapURL, String wmsFeatureInfoURL, String wmsFeatureInfoFormat, String allQueryableLayers, String imageFormat,
    		String url, State status, int hierarchy, List<LayerDescription> activeLayers,
    		List<LayerDescription> allLayers, List<LayerDescription> activeQueryableLayers,
    		Boundary boundary, int maxWidth, int maxHeight, int zoomFrom, int zoomTo, boolean printable) {
        set(name, coordinateSystem, wmsVersion, wmsMapURL, wmsFeatureInfoURL, wmsFeatureInfoFormat, allQueryableLayers, imageFormat, url, status, hierarchy, activeLayers,
        		allLayers, activeQueryableLayers, boundary, maxWidth, maxHeight, zoomFrom, zoomTo, printable);
    }

    /**
     * Stores the given references directly, so lists passed in are from then on shared by this
     * object; the copy constructor wraps them in new ArrayLists first.
     */
    private void set(String name, String coordinateSystem, String wmsVersion,
    		String wmsMapURL, String wmsFeatureInfoURL, String wmsFeatureInfoFormat, String allQueryableLayers,
    		String imageFormat, String url, State status, int hierarchy, List<LayerDescription> activeLayers,
    		List<LayerDescription> allLayers, List<LayerDescription> activeQueryableLayers,
    		Boundary boundary, int maxWidth, int maxHeight, int zoomFrom, int zoomTo, boolean printable) {
        this.name = name;
        this.coordinateSystem = coordinateSystem;
        this.url = url;
        this.status = status;
        this.hierarchy = hierarchy;
        this.allLayers = allLayers;
        this.boundary = boundary;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.wmsVersion = wmsVersion;
        this.wmsMapURL = wmsMapURL;
        this.wmsFeatureInfoURL = wmsFeatureInfoURL;
        this.wmsFeatureInfoFormat = wmsFeatureInfoFormat;
        this.allQueryableLayers = allQueryableLayers;
        this.activeQueryableLayers = activeQueryableLayers;
        this.imageFormat = imageFormat;
        this.activeLayers = activeLayers;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        this.printable = printable;
    }
    
    /**
     * 
     * @param prototype
     * @param position - indeks wpisu na liście WMS, zapisywany jako hierarchy
     * @throws Exception 
     */
    public WMSDef(WMSPrototype prototype, int position) throws Exception {
        // Passed to getLayersComplete and not read again in this constructor.
        final List<String> formats = new ArrayList<String>();
        
        // coordinateSystem becomes this document SRS; an exception raised while fetching
        // capabilities leaves the constructor and, from loadData, is logged and the server
        // skipped.
        String srs = GimDefaultImpl.getInstance().getDocument().getSRS();
        WMSProvider.LayersInfo layersComplete = WMSProvider.getLayersComplete (prototype.url, srs, formats, prototype.version);
        List<String> queryableLayers = new ArrayList<String>();
        // The names of every queryable capability layer are joined with commas into one string
        // that is stored on the server and on each LayerDescription built below.
        for (int i = 0; i < layersComplete.layers.size(); i++) {
            WMSProvider.WMSLayerCapability layer = layersComplete.layers.get(i);
            if (layer.m_bQueryable) {
                queryableLayers.add (layer.m_csName);
            }
        }
        String queryableLayersValue = Toolkit.concate(queryableLayers, ",", true);
        
        // WMS wszystkie warstwy
        List<LayerDescription> all = new ArrayList<LayerDescription>();
        WMSProvider.setFullTitles(layersComplete.layers);
        for (int i = 0; i < layersComplete.layers.size(); i++) {
            WMSProvider.WMSLayerCapability l2 = layersComplete.layers.get(i);
            // A layer is offered only when its m_iParent is not -1 and it lists the document SRS;
            // the active loop below uses the same test, so each active layer also appears in all.
            if (l2.m_iParent != -1 && WMSProvider.containsCRS(l2, srs)) {
            	boolean isActive = false;
            	boolean isQueryableActive = false;
            	// Layers missing from the configuration keep Integer.MAX_VALUE, so the sort below
            	// places them after every configured layer.
            	int layerIndex = Integer.MAX_VALUE;
            	for (int j = 0; j < prototype.layers.size(); j++) {
            		WMSPrototype.LayerPrototype l1 = prototype.layers.get(j);
	                if (l2.m_csName.equals(l1.name)) {
	                	isActive = true;
	                	// A matching name makes the layer active whatever bit 1 of its flags
	                	// holds; only bit 2 is tested.
	                	isQueryableActive = (l1.flags & 2) > 0;
	                	// Counts configured layers the server does not offer too: for configured
	                	// layers A, B and C where B is absent, A gets 1 and C gets 3.
	                	layerIndex = j + 1; // na liście warstw WMS
	                    break;
	                }
                }

                all.add(new LayerDescription(l2.m_csName, l2.m_csTitle, layersComplete.wmsMapURL, layersComplete.wmsFeatureInfoURL, layersComplete.wmsFeatureInfoFormat, queryableLayersValue, layersComplete.imageFormat, isActive, isQueryableActive,
                        WMSProvider.getBoundary(l2.m_boundingBoxArr, srs), l2.m_iMaxWidth, l2.m_iMaxHeight, layerIndex));
            }
        }
        // Ascending index puts configured layers first in configuration order, followed by the
        // unconfigured ones.
        Collections.sort(all, new Comparator<LayerDescription>() {
            @Override
            public int compare(LayerDescription o1, LayerDescription o2) {
                return ((int) o1.index - (int) o2.index);
            }
        });
        
        // Starts from Boundary.extreme() and is widened by each active layer's box; maxWidth and
        // maxHeight stay 0 when no configured layer is offered.
        Boundary boundary = Boundary.extreme();
        int maxWidth = 0;
        int maxHeight = 0;
        
        List<LayerDescription> actives = new ArrayList<LayerDescription>();
        List<LayerDescription> activeQueryable = new ArrayList<LayerDescription>();
        // Advances only when a configured layer is found, so with A, B and C configured and B
        // absent the active indexes are A=1 and C=2, unlike 1 and 3 in all.
        int counter = 1; // licznik dla aktywnych.
        for (int i = 0; i < prototype.layers.size(); i++) {
            WMSPrototype.LayerPrototype l1 = prototype.layers.get(i);
            for (int j = 0; j < layersComplete.layers.size(); j++) {
                WMSProvider.WMSLayerCapability l2 = layersComplete.layers.get(j);
                // The break keeps only the first capability layer matching each configured name,
                // and the outer loop makes configured order the order of actives.
                if (l2.m_iParent != -1 && l2.m_csName.equals(l1.name) && WMSProvider.containsCRS(l2, srs)) {
                    Boundary lBoundary = WMSProvider.getBoundary(l2.m_boundingBoxArr, srs);
                    actives.add(new LayerDescription(l2.m_csName, l2.m_csTitle, layersComplete.wmsMapURL, layersComplete.wmsFeatureInfoURL, layersComplete.wmsFeatureInfoFormat, queryableLayersValue, layersComplete.imageFormat, true, ((l1.flags & 2) > 0), lBoundary, l2.m_iMaxWidth, l2.m_iMaxHeight, counter));
                    if ((l1.flags & 2) > 0) {
                        // Queryable entries get index 0, so their order carries no rank.
                        activeQueryable.add(new LayerDescription(l2.m_csName, l2.m_csTitle, layersComplete.wmsMapURL, layersComplete.wmsFeatureInfoURL, layersComplete.wmsFeatureInfoFormat, queryableLayersValue, layersComplete.imageFormat, true, ((l1.flags & 2) > 0), lBoundary, l2.m_iMaxWidth, l2.m_iMaxHeight, 0L));
                    }
                    
                    boundary.aggregate(lBoundary);
                    maxWidth = Math.max(l2.m_iMaxWidth, maxWidth);
                    maxHeight = Math.max(l2.m_iMaxHeight, maxHeight);
                    counter++;
                    break;
                }
            }
        }

        // When the capabilities list no layers, the server keeps its configured name, url and
        // status with empty layer lists, as when none of its configured layers is offered.
        set(prototype.name, srs, prototype.version, layersComplete.wmsMapURL, layersComplete.wmsFeatureInfoURL, layersComplete.wmsFeatureInfoFormat, queryableLayersValue, prototype.format, prototype.url, prototype.isActive ? State.WMS_ON : State.WMS_OFF,
                position, actives, all, activeQueryable, boundary, maxWidth, maxHeight, prototype.zoomFrom, prototype.zoomTo, prototype.printable);
    }

    /**
     * The three lists are new ArrayLists holding the same LayerDescription objects, and boundary
     * is the same reference; adding or removing layers on the copy leaves the source lists
     * unchanged, which lets the merge methods edit copies.
     */
    public WMSDef(WMSDef wmsDef) {
        set(wmsDef.name, wmsDef.coordinateSystem, wmsDef.wmsVersion, wmsDef.wmsMapURL, wmsDef.wmsFeatureInfoURL, wmsDef.wmsFeatureInfoFormat, wmsDef.allQueryableLayers, wmsDef.imageFormat,
                wmsDef.url, wmsDef.status, wmsDef.hierarchy, new ArrayList<LayerDescription>(wmsDef.activeLayers), new ArrayList<LayerDescription>(wmsDef.allLayers), new ArrayList<LayerDescription>(wmsDef.activeQueryableLayers),
                wmsDef.boundary, wmsDef.maxWidth, wmsDef.maxHeight, wmsDef.zoomFrom, wmsDef.zoomTo, wmsDef.printable);
    }

    /**
     * Zwraca nazwy aktywnych warstw w bieżącej kolejności listy, a następnie
     * sortuje listę aktywnych warstw rosnąco według indeksu.
     * @return lista nazw aktywnych warstw
     */
    public List<String> getActiveLayersNames () {
        List<String> layers = new ArrayList<String>();
        for (int i = 0; i < activeLayers.size(); i++) {
            layers.add (activeLayers.get(i).getName());
        }
        Collections.sort (activeLayers, new Comparator<LayerDescription>() {
            @Override
            public int compare(LayerDescription o1, LayerDescription o2) {
                return o1.index > o2.index ? 1 : -1;
            }
        });
        
        return layers;
    }
    
    @Override
    public int compareTo(WMSDef o) {
        // Ascending by hierarchy; loadData sets it to the 0-based configuration position, so
        // sorting restores configuration order.
        return this.hierarchy - o.hierarchy;
    }

    /**
     * Zwraca elementy zapisane w postaci "WMS<index>" wraz z wartościami składowymi. Elementy
     * z sufiksem "<index>" są powtarzane dla każdego WMS-a z listy.
     * @param data - lista zawierająća elementy WMS.
     * @return - lista linii zawierających elementy WMS z preficksem indeksu WMS-a.
     */
    public static List<LineDescription> wmsConfigToList(List<WMSDef> data) {
        List<LineDescription> result = new ArrayList<LineDescription>();
        for (int i = 0; i < data.size(); i++) {
            WMSDef wms = data.get(i);
            // Keys are numbered by list position, not by hierarchy, so writing a merged list
            // renumbers servers; the second server's third layer is written as Layers_Item2_3 and
            // Layers_Flags2_3.
            int index = i + 1;
            // Printable is written as true or false, which loadData reads back.
            result.add (new LineDescription("WMS" + index, wms.name));
            result.add (new LineDescription("Printable" + index, "" + wms.printable));
            result.add (new LineDescription("Active" + index, (wms.status == State.WMS_ON ? "1" : "0")));
            result.add (new LineDescription("URL" + index, wms.url));
            result.add (new LineDescription("ZoomFrom" + index, "" + wms.zoomFrom));
            result.add (new LineDescription("ZoomTo" + index, "" + wms.zoomTo));
            result.add (new LineDescription("Version" + index, wms.wmsVersion));
            result.add (new LineDescription("Format" + index, wms.imageFormat));
            List<LayerDescription> layers = wms.activeLayers;
            for (int j = 0; j < layers.size(); j++) {
                LayerDescription layer = layers.get(j);
                int subIndex = j + 1;
                result.add (new LineDescription("Layers_Item" + index + "_" + subIndex, layer.getName()));
                // Adds 1 for an active layer and 2 for a queryable one, giving 0 to 3; loadData
                // keeps the number, and the prototype constructor reads only bit 2.
                result.add (new LineDescription("Layers_Flags" + index + "_" + subIndex, "" + ((layer.isActive() ? 1 : 0) + (layer.isQueryableActive() ? 2 : 0))));
            }
        }
        return result;
    }
    
    /**
     * Zwraca listę serwerów WMS na podstawie listy elementów zapisanych w postaci "WMS<index>" wraz z wartościami składowymi. Elementy
     * z sufiksem "<index>" są powtarzane dla każdego WMS-a z wejściowej listy.
     * @param wmsConfig - lista linii (linia musi być w formacie nazwa=wartość) do przetworzenia
     * @return rezultat  
     */
    public static List<WMSDef> loadData(List<LineDescription> wmsConfig){
        List<WMSDef> result = new ArrayList<WMSDef>();
        // parseList fixes how many servers and layers are read; numbering stops at the first gap,
        // so WMS4 lines are ignored when WMS3 is absent.
        ParsedWMSList list = parseList(wmsConfig);
        WMSPrototype prototype = null;

        // na podstawie wczesniejszego parsowania list musimy zbudowac instancje popotypów serwera WMS
        for (int i = 0; i < list.wmsCount; i++) {
            prototype = new WMSPrototype();
            
            // A missing WMS, Active, URL, Version or Format value skips the whole server through
            // continue, while ZoomFrom, ZoomTo and Printable fall back to 0, 0 and false.
            String item = list.parsedList.get("WMS" + (i + 1));
            if (item != null) {
                prototype.name = item;
            } else {
                continue;
            }
            item = list.parsedList.get("Active" + (i + 1));
            if (item != null) {
                prototype.isActive = item.equals("1");
            } else {
                continue;
            }
            item = list.parsedList.get("URL" + (i + 1));
            if (item != null) {
                prototype.url = item;
            } else {
                continue;
            }
            item = list.parsedList.get("ZoomFrom" + (i + 1));
            if (item != null) {
                // new Integer throws NumberFormatException for non-numeric text, and this happens
                // outside the try below, so it leaves loadData instead of skipping one server.
                prototype.zoomFrom = new Integer(item);
            } else {
                prototype.zoomFrom = 0;
            }
            item = list.parsedList.get("ZoomTo" + (i + 1));
            if (item != null) {
                prototype.zoomTo = new Integer(item);
            } else {
                prototype.zoomTo = 0;
            }
            item = list.parsedList.get("Printable" + (i + 1));
            if (item != null) {
                // new Boolean yields true only for the text true in any letter case.
                prototype.printable = new Boolean(item);
            } else {
                prototype.printable = false;
            }
            item = list.parsedList.get("Version" + (i + 1));
            if (item != null) {
                prototype.version = item;
            } else {
                continue;
            }
            item = list.parsedList.get("Format" + (i + 1));
            if (item != null) {
                prototype.format = item;
            } else {
                continue;
            }
            // parseList stores a count for every server up to wmsCount, so this get finds an
            // entry; a layer missing its item or flags is skipped and later layers are still read.
            for(int j = 0; j < list.numberOfLayers.get(i + 1); j++) {
                WMSPrototype.LayerPrototype layerPrototype = new WMSPrototype.LayerPrototype();
                item = list.parsedList.get("Layers_Item" + (i + 1) + "_" + (j + 1)); 
                if (item != null) {
                    layerPrototype.name = item;
                } else {
                    continue;
                }
                item = list.parsedList.get("Layers_Flags" + (i + 1) + "_" + (j + 1));
                if (item != null) {
                    layerPrototype.flags = new Integer(item);
                } else {
                    continue;
                }
                prototype.layers.add(layerPrototype);
            }
            
            try {
                // i becomes the hierarchy, so a skipped server leaves a gap in the numbering
                // instead of shifting later servers.
                result.add(new WMSDef(prototype, i));
            } catch (Exception e) {
                // A failure here drops only this server; the remaining entries are still built.
                log.log(Level.WARNING, "B\u0142\u0105d tworzenia WMS: " + prototype.url, e);
            }
        }

        return result;
    }
    
    /**
     * parses list of strings "name=value" to the classyfied elements
     * @param wmsConfig
     * @return
     */
    private static ParsedWMSList parseList(List<LineDescription> wmsConfig) {
        ParsedWMSList list = new ParsedWMSList();
        //convert list into map
        for(int i = 0; i < wmsConfig.size(); i++) {
            LineDescription line = wmsConfig.get(i);
            // When names repeat, the value of the last line is kept.
            list.parsedList.put(line.getName(), line.getDescription());
        }
        
        // find the number of registered WMSes
        boolean foundWMS = true;
        // With WMS1, WMS2 and WMS4 present, the loop stops at the missing WMS3 and wmsCount is 2.
        for(int index = 1; foundWMS; index++) {
            foundWMS = false;
            if (null != list.parsedList.get("WMS" + index)) {
                list.wmsCount++;
                foundWMS = true;
            }
        }
        
        // find the number of layers for each registered WMSes
        for(int i = 0; i < list.wmsCount; i++) {
            boolean foundLayer = true;
            list.numberOfLayers.put(i + 1, 0);
            // Each count is the highest consecutive k with a Layers_Item<n>_<k> key, or 0 when
            // Layers_Item<n>_1 is absent.
            for(int indexLayer = 1; foundLayer; indexLayer++) {
                foundLayer = false;
                if (null != list.parsedList.get("Layers_Item" + (i + 1) + "_" + indexLayer)) {
                    list.numberOfLayers.put(i + 1, indexLayer);
                    foundLayer = true;
                }
            }
        }
        return list;
    }
    
    /**
     * Przetaważanie list
     * @param wmsConfig
     * @return rezultat  
     */
    @Deprecated 
    public static List<WMSDef> loadData_old(List<LineDescription> wmsConfig){
        List<WMSDef> result = new ArrayList<WMSDef>();
        boolean isStarted = false;
        boolean isEnded = false;
        WMSPrototype prototype = null;
        int currIndex = -1;
        WMSPrototype.LayerPrototype layerPrototype = null;
        
        // Lines are matched by prefix in file order, so a server's lines must follow its WMS line
        // and each Layers_Flags line must follow the Layers_Item line it completes.
        for(int i = 0; i < wmsConfig.size(); i++){
            LineDescription line = wmsConfig.get(i);
            // A WMS line first builds the previous prototype, then starts a new one.
            if(line.getName().startsWith("WMS")){
                currIndex++;
                if(isStarted)
                    isEnded = true;

                if(isEnded) {
                    try {
                        result.add(new WMSDef(prototype, currIndex));
                    } catch (Exception e) {
                        log.log(Level.WARNING, "B\u0142\u0105d tworzenia WMS: " + prototype.url, e);
                    }
                    isEnded = false;
                }

                prototype = new WMSPrototype();
                prototype.name = line.getDescription();
                isStarted = true;
            }
            if(line.getName().startsWith("Active")){
                prototype.isActive = line.getDescription().equals("1");
            }
            if(line.getName().startsWith("URL")){
                prototype.url = line.getDescription();
            }
            if(line.getName().startsWith("ZoomFrom")){
                prototype.zoomFrom = new Integer(line.getDescription());
            }
            if(line.getName().startsWith("ZoomTo")){
                prototype.zoomTo = new Integer(line.getDescription());
            }
            if(line.getName().startsWith("Version")){
                prototype.version = line.getDescription();
            }
            if(line.getName().startsWith("Format")){
                prototype.format = line.getDescription();
            }
            if(line.getName().startsWith("Layers_Item")){
                layerPrototype = new WMSPrototype.LayerPrototype();
                layerPrototype.name = line.getDescription();
            }
            if(line.getName().startsWith("Layers_Flags")){
                layerPrototype.flags = new Integer(line.getDescription());
                // A layer is added to the prototype only when its flags line arrives.
                prototype.layers.add(layerPrototype);
            }
        }
        
        // An empty list yields no servers; otherwise the last prototype is built here.
        if(wmsConfig.size() > 0) {
            try {
                result.add(new WMSDef(prototype, ++currIndex));
            } catch (Exception e) {
                log.log(Level.WARNING, "B\u0142\u0105d tworzenia WMS: " + prototype.url, e);
            }
        }   
        
        return result;
    }

    /**
     * Returns true when a configured server shares a current server's name, ignoring case, but not
     * its URL: with current Ortho = u1, configured ORTHO = u2 gives true and ORTHO = U1 gives
     * false.
     */
    public static boolean haveSameWMSNamesWithDifURLs (List<WMSDef> wmsesStructCurrent, List<WMSDef> wmsesStructFromConfig) {
    	
    	boolean isFoundTheSame = false;
    	Map<String, String> existingWMSes = new HashMap<String, String>();
    	for (int i = 0; i < wmsesStructCurrent.size(); i++) {
            WMSDef item = wmsesStructCurrent.get(i);
            // A later current server with the same upper-case name replaces the earlier map entry.
            existingWMSes.put(item.name.toUpperCase(), item.name + " = " + item.url); 
    	}
        for (int i = 0; i < wmsesStructFromConfig.size(); i++) {
            WMSDef item = wmsesStructFromConfig.get(i);
            String value = item.name + " = " + item.url;
            String existing = existingWMSes.get(item.name.toUpperCase());
            if (existing != null && !value.equalsIgnoreCase (existing)) {
            	isFoundTheSame = true;
            }
    	}
        return isFoundTheSame;
    }
    
    /**
     * OVERRIDE replaces a current server having the same name but another URL with the configured
     * one, appended at the end; configured servers with new names are not added.
     */
    public static List<WMSDef> overrideExistingAndMerge (List<WMSDef> wmsesStructCurrent, List<WMSDef> wmsesStructFromConfig) {
		// Works on copies, so the caller's list and layer lists stay unchanged; configured servers
		// are added by reference.
		List<WMSDef> result = new ArrayList<WMSDef>();
		for (int i = 0; i < wmsesStructCurrent.size(); i++) {
			result.add (new WMSDef (wmsesStructCurrent.get(i)));
		}
		return addAndMergeLayersForTheSame (result, wmsesStructFromConfig, Action.OVERRIDE);
	}

	/**
	 * LEAVE keeps a current server whose name matches but URL differs, and adds only configured
	 * servers with new names.
	 */
	public static List<WMSDef> leaveExistingAndMerge (List<WMSDef> wmsesStructCurrent, List<WMSDef> wmsesStructFromConfig) {
		List<WMSDef> result = new ArrayList<WMSDef>();
		for (int i = 0; i < wmsesStructCurrent.size(); i++) {
			result.add (new WMSDef (wmsesStructCurrent.get(i)));
		}
		return addAndMergeLayersForTheSame (result, wmsesStructFromConfig, Action.LEAVE);
	}

	/**
	 * ADD appends every configured server not matched by name and URL, so two servers may then
	 * share a name with different URLs.
	 */
	public static List<WMSDef> addAndMerge (List<WMSDef> wmsesStructCurrent, List<WMSDef> wmsesStructFromConfig) {
		List<WMSDef> result = new ArrayList<WMSDef>();
		for (int i = 0; i < wmsesStructCurrent.size(); i++) {
			result.add (new WMSDef (wmsesStructCurrent.get(i)));
		}
		return addAndMergeLayersForTheSame (result, wmsesStructFromConfig, Action.ADD);
	}

	/**
	 * Modifies and returns the list passed in; the map is built once, so a server appended during
	 * the loop is not matched by later configured servers with the same name.
	 */
	private static List<WMSDef> addAndMergeLayersForTheSame (List<WMSDef> wmsesStructCurrent, List<WMSDef> wmsesStructFromConfig, Action action) {
    	Map<String, WMSDef> existingWMSes = new HashMap<String, WMSDef>();
    	for (int i = 0; i < wmsesStructCurrent.size(); i++) {
            WMSDef item = wmsesStructCurrent.get(i);
            existingWMSes.put(item.name.toUpperCase(), item); 
    	}
        for (int i = 0; i < wmsesStructFromConfig.size(); i++) {
            WMSDef item = wmsesStructFromConfig.get(i);
            String value2 = item.name + " = " + item.url;

            WMSDef existing = existingWMSes.get(item.name.toUpperCase());
            String value1 = "";
            if (existing != null) {
            	value1 = existing.name + " = " + existing.url;
            }
            
            // A match by both name and URL, ignoring case, merges layers under every action; only
            // the remaining cases reach the switch.
            if (existing != null && value2.equalsIgnoreCase(value1)) { 
            	mergeLayers (existing, item);
            }
            else {
            	switch (action) {
				case ADD:
					wmsesStructCurrent.add(item);
					break;
				case LEAVE:
					// Here existing is null or its URL differs, so LEAVE appends only when no
					// current server has the name.
					if (existing == null || value2.equalsIgnoreCase(value1)) {
						wmsesStructCurrent.add(item);
					}
					break;
				case OVERRIDE:
					if (existing != null && !value2.equalsIgnoreCase(value1)) {
			        	// remove uses equals, which compares name and URL case-sensitively, and
			        	// drops the first entry equal to existing.
			        	wmsesStructCurrent.remove(existing);
			        	wmsesStructCurrent.add(item);
					}
					break;
				default:
					break;
				}
            }
    	}
        return wmsesStructCurrent;
    }

    /**
     * Adds to existing each active and queryable layer of item whose upper-case name it lacks, and
     * marks the matching allLayers entry by swapping in a clone with the flag set, so the original
     * LayerDescription, possibly shared with a copy's source, is not modified.
     */
    private static void mergeLayers(WMSDef existing, WMSDef item) {
    	Map<String, Integer> layersActiveCurrent = new HashMap<String, Integer>();
    	Map<String, Integer> layersActiveQueryableCurrent = new HashMap<String, Integer>();
    	Map<String, LayerDescription> allLayersCurrent = new HashMap<String, LayerDescription>();
    	for (int i = 0; i < existing.allLayers.size(); i++) {
    		LayerDescription layer = existing.allLayers.get (i);
    		allLayersCurrent.put (layer.getName().toUpperCase(), layer);
    	}
    	for (int i = 0; i < existing.activeLayers.size(); i++) {
    		LayerDescription layer = existing.activeLayers.get (i);
    		layersActiveCurrent.put (layer.getName().toUpperCase(), 1);
    	}
    	for (int i = 0; i < existing.activeQueryableLayers.size(); i++) {
    		LayerDescription layer = existing.activeQueryableLayers.get (i);
    		layersActiveQueryableCurrent.put (layer.getName().toUpperCase(), 1);
    	}
    	
    	for (int i = 0; i < item.activeLayers.size(); i++) {
    		LayerDescription layer = item.activeLayers.get (i);
    		if (layersActiveCurrent.get (layer.getName().toUpperCase()) == null) {
    			// The added object is item's own LayerDescription, keeping the index it had in
    			// item.
    			existing.activeLayers.add (layer);
    			LayerDescription l = allLayersCurrent.get (layer.getName().toUpperCase());
    			LayerDescription clone = new LayerDescription(l);
    			clone.setActive (true);
    			existing.allLayers.remove (l);
    			// A replaced entry moves to the end of allLayers.
    			existing.allLayers.add (clone);
    			// Storing the clone lets the queryable loop below start from the updated entry
    			// instead of the one just removed.
    			allLayersCurrent.put (layer.getName().toUpperCase(), clone);
    		}
    	}
    	for (int i = 0; i < item.activeQueryableLayers.size(); i++) {
    		LayerDescription layer = item.activeQueryableLayers.get (i);
    		if (layersActiveQueryableCurrent.get (layer.getName().toUpperCase()) == null) {
    			existing.activeQueryableLayers.add (layer);
    			LayerDescription l = allLayersCurrent.get (layer.getName().toUpperCase());
    			LayerDescription clone = new LayerDescription(l);
    			clone.setQueryableActive (true);
    			existing.allLayers.remove (l);
    			existing.allLayers.add (clone);
    		}
    	}
	}

	@Override
	public int hashCode() {
		// Uses name and URL only, as equals does; both compare case-sensitively, unlike the
		// upper-case matching in the merge methods.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		WMSDef other = (WMSDef) obj;
		if (name == null) {
			if (other.name != null) return false;
		} else
			if (!name.equals(other.name)) return false;
		if (url == null) {
			if (other.url != null) return false;
		} else
			if (!url.equals(other.url)) return false;
		return true;
	}

	/**
	 * With status WMS_ON, setStatus(1, 0) gives 0 and WMS_OFF; from WMS_OFF, setStatus(1, 1) gives
	 * WMS_ON; a null status counts as 0.
	 */
	public void setStatus (int mask, int state) {
		// Bits outside mask keep the current status and bits inside mask take state. The result
		// is passed to getState, where only 1 means WMS_ON.
		status = State.getState (((status == null ? 0 : status.getValue()) & ~mask) | (state & mask));
	}
	
	public boolean isDistanceValid(long zoomExtent) {
        // Bounds are exclusive: with zoomFrom 1000 and zoomTo 5000, an extent of 3000 passes and
        // 1000 fails; with zoomFrom 0 and zoomTo 5000, 3000 passes through the last clause.
        return (zoomFrom == 0 && zoomTo == 0) ||    //jeśli oba parametry SA 0, to zawsze dostępny
        	   (zoomFrom < zoomExtent && zoomTo > zoomExtent) || //jeśli oba NIE 0, to musi być między nimi
        	   (zoomFrom > 0 && zoomFrom < zoomExtent && zoomTo == 0) || //jeśli jeden NIE 0, to aktywny od tego jednego
        	   (zoomTo > 0 && zoomTo > zoomExtent && zoomFrom == 0); //jeśli tylko zoomTo NIE 0, to aktywny tylko do niego
	}
}
