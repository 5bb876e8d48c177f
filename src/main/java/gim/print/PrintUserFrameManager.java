/*
 * Keeps the print frames of the frame definition file available to the printout dialog: it builds
 * a sorted combo box model of frames for a scale, tracks the selected frame and its chosen clause
 * symbol, and shows the frame's visible descriptions as an editable two-column table. Values the
 * user changed are saved to and restored from PrintUserConfiguration. Frame variables and symbol
 * definitions are resolved through the FrameVariablesResolver members and the map view.
 * selectCurrentFrame must run first, since it sets the frame read by the symbol, clause, variable
 * and save methods. setSelectedClause and updateSelectedFrameSymbols keep the name-to-SymbolParsed
 * map in step with the chosen clause.
 */
package gim.print;

import gim.GimDefaultImpl;
import gim.graph.Description;
import gim.graph.PrintUserFrame;
import gim.graph.SymbolParsed;
import gim.raster.RasterFrameItem;
import gim.tools.IPrintItem;
import gim.tools.PrintSettingsEvent;
import gim.tools.Toolkit;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Odpowiedzialna za obsługę ramek wydruku oraz plików konfiguracji ramek.
 * 
 */
public class PrintUserFrameManager extends FrameVariablesResolver
{
	private static final Logger log = Logger.getLogger(PrintUserFrameManager.class.getPackage().getName());
    /**
     * Name of default symbols definition file
     */
    public static final String DEFAULT_SYMBOL_DEF_FILENAME = "Symbols.def";
    /**
     * The parent form
     */
    private PrintoutDialog printoutDialog = null;

    /**
     * Frame chosen by selectCurrentFrame; while null, saveConfiguration and
     * updateSelectedFrameVariables do nothing.
     */
    private PrintUserFrame selectedPrintUserFrame = null;

	/**
	 * Built on the first request and then returned unchanged.
	 */
	private DefaultComboBoxModel printFramesComboBoxModel = null;

    /**
     * Read by getCurrentClause; while null the current clause is the empty string.
     */
    private Element framesElement = null;

    /**
     * Maps the name of each symbol item of the selected frame, plus the clause, to its definition;
     * the same instance is cleared and refilled by each update, so a caller holding it sees the
     * change.
     */
    private Map<String,SymbolParsed> selectedSymbols = null;

    /**
     * One of the selected frame's selected items, added to its symbols whenever they are
     * collected; null when no clause is chosen.
     */
    private IPrintItem selectedClause = null;

    private PrintUserConfiguration userConfiguration = null;

    /**
     * Creates print frames manager object.
     * 
     * @param mapView
     * @param printoutDialog
     */
    public PrintUserFrameManager(IAppPrintoutControl mapView,PrintoutDialog printoutDialog) throws IOException
    {
        // The inherited resolver keeps the map view; the frame file is loaded from the dialog's
        // location before anything else reads it.
        super(mapView);
        this.printoutDialog = printoutDialog;
        userConfiguration = printoutDialog.getPrintUserConfiguration();
        initializePrintUserFrameFile(printoutDialog.getFramesFileLocation());
        // Without a frame file nothing is restored and the combo model is built later, empty apart
        // from its blank entry, on first request.
        if ( printUserFrameFile != null)
        {
            restorePrevoiusValues();
            // Builds and caches the model now for the application's current scale; later calls
            // with any other scale return this same model.
            getPrintFramesComboBoxModel(GimDefaultImpl.getInstance().getScale());
        }
    }

    /**
     * Restore previous values
     */
    private void restorePrevoiusValues()
    {
        // Each stored entry names a frame and a description whose value the user set earlier.
        List<PrintUserConfigurationEntry> userDataList = userConfiguration.getFrameData();
        if ( userDataList != null )
        {
            for ( int index = 0; index < userDataList.size(); index++ )
            {
                PrintUserConfigurationEntry userData = userDataList.get(index);
                Description description = getDescription(userData.getFrameName(), userData.getDescriptionName());
                // Only descriptions with an empty predefined value take the stored value;
                // descriptions with predefined text keep it, and those, like missing descriptions,
                // only produce the log line.
                if ( description != null && description.getPredefinedValue().equals("") )
                {
                    description.setValue(userData.getValue());
                }
                else
                {
                	log.finest("Nie znaleziono opisu o nazwie '" + 
                            userData.getDescriptionName() + " w ramce '" + 
                            userData.getFrameName() + "'. Opis taki występuje w pliku konfiguracyjnym");
                }
            }
        }
    }

    /**
     * Zwraca dane do selektora ramek
     * @param scale
     * @return 
     */
    private DefaultComboBoxModel getPrintFramesComboBoxModel(int scale)
    {
        // The scale argument matters only on this first build.
        if ( printFramesComboBoxModel == null )
        {
            printFramesComboBoxModel = new DefaultComboBoxModel();
            // Index 0 is a blank entry with id 0 standing for no frame; every real frame gets id
            // 1.
            printFramesComboBoxModel.addElement(new IdentifiableObject(0, ""));
            if ( printUserFrameFile != null)
            {
                List<PrintUserFrame> frames = printUserFrameFile.getFramesList(scale);
                // Sorts by name ignoring case, so 'b', 'A', 'c' become 'A', 'b', 'c'.
                Collections.sort(frames,new Comparator<PrintUserFrame>()
                {
                    public int compare(PrintUserFrame o1,PrintUserFrame o2)
                    {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
                for ( int index = 0; index < frames.size(); index++ )
                {
                    String name = frames.get(index).getName();
                    printFramesComboBoxModel.addElement(new IdentifiableObject(1, name));
                }
            }
        }
        return printFramesComboBoxModel;
    }

    /**
     * Last scale given to selectCurrentFrame or setScale.
     */
    private double scale;

    /**
     * Sets print settings from the <code>PrintSettingsEvent</code> and
     * optionally updates the frame variables.
     */
    public void setPrintSettings(PrintSettingsEvent printSettingsEvent,boolean doUpdate)
    {
        setPrintSettings(printSettingsEvent);
        if ( doUpdate )
            printoutDialog.updateFrameVariables(true);
    }

    /**
     * Sets print settings from the frame area rectangle.
     */
    protected void setPrintSettings(Rectangle2D rectangle)
    {
        // Corners go in the order x,y+h; x,y; x+w,y; x+w,y+h: for x=0, y=0, w=10, h=20 that is
        // (0,20), (0,0), (10,0), (10,20).
        Point2D[] frameArea = new Point2D[4];
        frameArea[1] = new Point2D.Double(rectangle.getX(), rectangle.getY());
        frameArea[0] = new Point2D.Double(rectangle.getX(),
            rectangle.getY() + rectangle.getHeight());
        frameArea[3] = new Point2D.Double(rectangle.getX() + rectangle.getWidth(),
            rectangle.getY() + rectangle.getHeight());
        frameArea[2] = new Point2D.Double(rectangle.getX() + rectangle.getWidth(), rectangle.getY());
        // The rectangle's center, here (5,10), is passed as both cross points of the event.
        Point2D cross = new Point2D.Double(rectangle.getCenterX(), rectangle.getCenterY());
        setPrintSettings(
            new PrintSettingsEvent(this, frameArea, null, cross, cross));
    }

    /**
     * Zwraca opis odpowiadający zadanej nazwie oraz nazwie ramki
     * @param frameName
     * @param descriptionName
     * @return 
     */
    private Description getDescription(String frameName, String descriptionName)
    {
        Description result = null;
        // Searches only frames for the application's current scale and stops at the first exact
        // name match; null if no frame has that name.
        List<PrintUserFrame> list = printUserFrameFile.getFramesList(GimDefaultImpl.getInstance().getScale());
        for (int index = 0; index < list.size(); index++)
        {
            PrintUserFrame frame = list.get(index);
            if ( frame.getName().equals(frameName) )
            {
                result = frame.getDescription(descriptionName, true);
                break;
            }
        }
        return result;
    }

    /**
     * Ustawia bieżącą ramkę i zwraca model tabeli jej widocznych opisów.
     */
    public TableModel selectCurrentFrame(String frameName,DefaultComboBoxModel comboBoxModel,double scale)
    {
        // Stored even when the frame name is null.
        this.scale = scale;
        // Refresh the components
        TableModel result = null;
        if ( (printUserFrameFile != null) && (frameName != null) )
        {
            // Set current frame
            selectedPrintUserFrame = printUserFrameFile.getFrame(frameName);
            // Set result table model
            result = new PrintFrameAttributesTableModel(selectedPrintUserFrame.getVisibleDescriptions());

            // Rebuilds the symbol map with the old clause; setSelectedClause below rebuilds it
            // again with the new one.
            updateSelectedFrameSymbols();

            for (int index = 0; index < selectedPrintUserFrame.getDescriptions().size(); index++)
            {
                Description desc = selectedPrintUserFrame.getDescriptions().get(index);
                log.finest(desc.getName() + "=" + desc.getValue());
            }
            // A blank entry comes first so the user can pick no clause, then the names of the
            // frame's selected items; the passed model is appended to, not cleared.
            comboBoxModel.addElement("");
            if ( selectedPrintUserFrame != null )
            {
                List<IPrintItem> selSymbols = selectedPrintUserFrame.getSelectedItems();
                for ( int i = 0; i < selSymbols.size(); i++ )
                {
                    IPrintItem symbol = selSymbols.get(i);
                    comboBoxModel.addElement(symbol.getName());
                }
            }
            // The clause stored in framesElement for this frame, or the empty string, which leaves
            // no clause selected.
            String clause = getCurrentClause();
            comboBoxModel.setSelectedItem(clause);
            // set selected clause
            setSelectedClause(clause);
        }
        else
        {
            // A missing file or name clears both frame and clause and returns a null table model.
            selectedPrintUserFrame = null;
            selectedClause = null;
        }

        return result;
    }

    /**
     * Zwraca nowy lub dotychczasowy model listy ramek
     * @return ComboBoxModel
     */
	public ComboBoxModel getFramesList(int scale) 
	{
		return getPrintFramesComboBoxModel(scale);
	}
    
    /**
     * Zwraca referencję do wybranej ramki
     * @return PrintUserFrame
     */
    public PrintUserFrame getSelectedUserFrame()
    {
        return selectedPrintUserFrame;
    }

    /**
     * Zapisuje konfigurację.
     */
    public void saveConfiguration()
    {
        // add current frame to configuration
        if ( selectedPrintUserFrame != null )
        {
            // Only visible descriptions whose value differs from the predefined one are saved,
            // then one entry with the clause name or null; this list replaces the frame's stored
            // data.
            List<PrintUserConfigurationEntry> userData = new ArrayList<PrintUserConfigurationEntry>();
            String frameName = selectedPrintUserFrame.getName();
            List<Description> visibleDescription = selectedPrintUserFrame.getVisibleDescriptions();
            for ( int index = 0; index < visibleDescription.size(); index++ )
            {
                Description description = visibleDescription.get(index);
                if ( !description.getPredefinedValue().equals(description.getValue()) )
                {
                    userData.add(new PrintUserConfigurationEntry(frameName, description
                            .getName(), description.getPredefinedValue(), description
                            .getValue()));
                }
            }
            if ( selectedClause != null )
                userData.add(new PrintUserConfigurationEntry(frameName, selectedClause.getName()));
            else
                userData.add(new PrintUserConfigurationEntry(frameName, null));
            userConfiguration.setFrameData(frameName, userData);
        }
    }

    public boolean hasObjectAttributes()
    {
        boolean result = false;
        // Scans the frame's format variable names for object-related ones.
        List<String> variables = selectedPrintUserFrame.getFromatVariables();
        for ( int i = 0; i < variables.size(); i++ )
        {
            String variable = variables.get(i);
            // && binds tighter than ||, so a name matches by the '_obj' prefix alone or by both
            // '_atr_' and '_k_': '_atr_x_k_' matches, '_atr_x' does not.
            if ( variable.startsWith("_obj") || 
                 variable.startsWith("_atr_") && variable.endsWith("_k_") )
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Aktualizuje stan zmiennych frame variables.
     */
    public void updateSelectedFrameVariables(boolean cropValues,Point2D.Double[] choosenArea,
    		boolean onlyLocalVariables)
    {
        if ( selectedPrintUserFrame != null )
        {
            List<String> variables = selectedPrintUserFrame.getFromatVariables();
            // Values are computed for the dialog's scale and reference object; cropValues, the
            // area and onlyLocalVariables are passed through unchanged.
            Map<String, String> values = getValuesForFrameVariables(variables, 
            		cropValues,choosenArea,printoutDialog.getScale(),
            		printoutDialog.getReferenceObject(),onlyLocalVariables);
            selectedPrintUserFrame.setFromatVariables(values);
        }
    }

    /**
     * Wybiera jednoznacznie zaznaczone symbole na ramce.
     */
    @SuppressWarnings("unchecked")
    public void updateSelectedFrameSymbols()
    {
        // The items are copied into a new list so adding the clause does not change the frame's
        // own item list.
        List<IPrintItem> onlySelectedFrameSymbols = selectedPrintUserFrame.getItems();
        List<IPrintItem> selectedFrameSymbols = new ArrayList<IPrintItem>(); 
        for (int i = 0; i < onlySelectedFrameSymbols.size(); i++) {
			selectedFrameSymbols.add(onlySelectedFrameSymbols.get(i));
		}
        if ( selectedClause != null )
        {
            selectedFrameSymbols.add(selectedClause);
        }
        if ( selectedSymbols == null )
        {
            selectedSymbols = new HashMap<String,SymbolParsed>();
        }
        else
        {
            selectedSymbols.clear();
        }
        // The map is rebuilt from the copied items plus the clause, keyed by item name.
        for ( int index = 0; index < selectedFrameSymbols.size(); index++ )
        {
            IPrintItem printItem = selectedFrameSymbols.get(index);
            // ignore not associated with a symbol
            if ( printItem == null || printItem instanceof RasterFrameItem || printItem instanceof Description )
                continue;
            String name = printItem.getName();
            // The document's graphics definition is searched first with the upper-cased name; the
            // map view is the fallback.
            SymbolParsed p = GimDefaultImpl.getInstance().getDocument().mapObjectBag.getGraphicsDef().getSymbolDef(name.toUpperCase());
            // The key keeps the item's own case while lookups use upper case; the value is null
            // when neither source knows the name.
            selectedSymbols.put(name, p != null ? p : mapView.getSymbolForFrame(name.toUpperCase()));
        }
    }

    public Map<String, SymbolParsed> getSelectedFrameSymbolsParsed()
    {
        // Null until the first update; otherwise the live map that later updates clear and refill.
        return selectedSymbols;
    }

    /**
     * Ustawia klauzulę (symbol) o zadanej nazwie jako wybraną.
     * Zwraca true, gdy w bieżącej ramce istnieje symbol o tej nazwie
     * posiadający definicję, albo gdy nazwa jest pusta (wówczas wybór
     * klauzuli jest czyszczony).
     * @param clauseName
     * @return 
     */
    public boolean setSelectedClause(String clauseName)
    {
        boolean result = false;
        // The previous clause is dropped first, so a name with no match leaves no clause selected
        // and returns false.
        selectedClause = null;
        if ( clauseName.length() > 0 )
        {
            if ( selectedPrintUserFrame != null )
            {
                List<IPrintItem> selSymbols = selectedPrintUserFrame.getSelectedItems();
                for (int i = 0; i < selSymbols.size(); i++)
                {
                    IPrintItem symbol = selSymbols.get(i);
                    // Matching ignores case and the loop does not stop, so with several matches
                    // the last one that has a definition stays selected.
                    if (symbol.getName().equalsIgnoreCase(clauseName)
                            && !(symbol instanceof RasterFrameItem)
                            && !(symbol instanceof Description) )
                    {
                    	SymbolParsed p = GimDefaultImpl.getInstance().getDocument().mapObjectBag.getGraphicsDef().getSymbolDef(clauseName.toUpperCase());
                        SymbolParsed symbolParsed = p != null ? p : mapView.getSymbolForFrame(clauseName.toUpperCase());
                        if (symbolParsed != null)
                        {
                            selectedClause = symbol;
                            result = true;
                            updateSelectedFrameSymbols();
                        }
                    }
                }
            }
        }
        else
        {
            // An empty name only clears the clause and counts as success.
            result = true;
        }
        // Rebuilt in every case, so a cleared or unmatched clause is also removed from the symbol
        // map.
        if ( selectedPrintUserFrame != null )
            updateSelectedFrameSymbols();
        return result;
    }

    public List<IPrintItem> getAllSelectedSymbols(PrintUserFrame frame)
    {
    	// Returns a new sorted list of the frame's items plus the current clause; the clause is
    	// added whatever frame is passed, and the list is empty for a null frame.
    	List<IPrintItem> newList = new ArrayList<IPrintItem>();
        if ( frame != null )
        {
            @SuppressWarnings("unchecked")
            List<IPrintItem> list = frame.getItems();
            for (int i = 0; i < list.size(); i++) {
				newList.add(list.get(i));
			}
            if ( selectedClause != null )
            {
            	newList.add(selectedClause);
            }
        }
        Toolkit.sortIPrintItems(newList);
        return newList;
    }

    /**
     * Odczytuje klauzulę symbolu z bieżącej ramki.
     * @return 
     */
    private String getCurrentClause()
    {
        String result = "";
        if ( framesElement != null )
        {
            if ( selectedPrintUserFrame != null )
            {
                // For each user-frame element whose name attribute equals the selected frame's
                // name, takes the name of its first symbol element; a later matching element
                // overrides an earlier one.
                NodeList elements = framesElement.getElementsByTagName("user-frame");
                for (int index = 0; index < elements.getLength(); index++)
                {
                    Element frameElement = (Element)elements.item(index);
                    String frameName = frameElement.getAttribute("name");
                    if (frameName.equals(selectedPrintUserFrame.getName()) )
                    {
                        NodeList symbols = frameElement.getElementsByTagName("symbol");
                        if ( symbols.getLength() > 0 )
                        {
                            Element symbolElement = (Element)symbols.item(0);
                            result = symbolElement.getAttribute("name");
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Two-column table over the visible descriptions: name, then value, with only the value column
     * editable.
     */
    public static class PrintFrameAttributesTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = -8459323158688379228L;

        private static final int COLUMN_ATTR_NAME = 0;

        private static final int COLUMN_ATTR_VALUE = 1;

        private static final int COLUMNS_COUNT = 2;

        private List<Description> visibleDescriptionsList = null;

        public PrintFrameAttributesTableModel(List<Description> visibleDescriptionsList)
        {
            this.visibleDescriptionsList = visibleDescriptionsList;
        }

        public int getColumnCount()
        {
            return COLUMNS_COUNT;
        }

        public String getColumnName(int columnIndex)
        {
            String result = "";
            switch (columnIndex)
            {
                case COLUMN_ATTR_NAME:
                    result = "Nazwa";
                    break;
                case COLUMN_ATTR_VALUE:
                    result = "Wartość";
                    break;
            }
            return result;
        }

        public int getRowCount()
        {
            // One row per visible description, in the list's order.
            return visibleDescriptionsList.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Returned for a column other than name or value.
            Object result = "<?>";
            Description description = visibleDescriptionsList.get(rowIndex);
            String descriptionName = description.getName();

            switch (columnIndex)
            {
                case COLUMN_ATTR_NAME:
                    result = descriptionName;
                    break;
                case COLUMN_ATTR_VALUE:
                    result = description.getValue();
                    break;
            }
            return result;
        }

        public void setValueAt(Object object, int rowIndex, int columnIndex)
        {
            Description description = visibleDescriptionsList.get(rowIndex);
            // Stores the text form of the edited value in the row's Description, then notifies
            // listeners of that single cell.
            description.setValue(object.toString());
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Names stay read-only; only values can be edited.
            return columnIndex == COLUMN_ATTR_VALUE;
        }

        public void tableDataChangedNotify()
        {
            // Lets callers refresh the whole table after descriptions change outside setValueAt.
            fireTableDataChanged();
        }
    }

	/**
	 * Overwrites the scale otherwise set by selectCurrentFrame.
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}
	
}
