package gim;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.dynamic.ObjectLayers;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.meta.GiDocument;
import gim.tools.DescriptionControlListener;
import gim.tools.DescriptionVisibility;
import gim.tools.ItemTransformControl;
import gim.tools.SelectionItemsListener;
import gim.tools.SelectionTerminatedListener;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.ZoomInControl;
import gim.tools.ZoomOutControl;
import gim.util.JavaToCError;
import gim.util.TagStackControlGIM;
import gim.util.Tools;
import gim.wms.dialog.WMSDialog;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Every JavaToCError method returns null on success and a JavaToCError on failure, code 1 for
 * errors and code 3 only when loadLayerData finds no layer. Caught exceptions are logged at CONFIG
 * level and never rethrown, so callers must check the return value.
 */
public class GimDefaultImpl implements GimCommonInterface
{
  private final static Logger log = Logger.getLogger(GimDefaultImpl.class.getPackage().getName());

  protected GiDocument                  giDocument;

  private WMSDialog           wmsDialog = null;

  
  /**
   * Usunięcie ze wszystkich warstw dociąganych obiektów graficznych
   * 
   * @return JavaToCError
   */
  public JavaToCError deleteItemsFromObjectLayers()
  {
    JavaToCError error = null;
    
    try
    {
      if (giDocument != null)
      {
        // The boxes of every group are cleared before the layers themselves.
        Collection<ObjectLayers.ObjectLayersGroup> groups = giDocument.getObjectLayers().getObjectLayersGroupsMap().values();
        if (groups != null)
          for (ObjectLayers.ObjectLayersGroup group : groups)
            group.clearBoxes();
        giDocument.clearLayers(null);
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        // A new Throwable records where the error was reported, since there is no exception to
        // attach.
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd usuwania dociąganych obiektów!";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg, e);
    }
    
    return error;
  }

  /**
   * Usunięcie z warstw wskazanej grupy dociąganych obiektów graficznych
   * 
   * @param layerObjectGroupId IN id grupy warstw obiektowych
   * @return JavaToCError
   */
  public JavaToCError deleteItemsFromObjectLayers(short layerObjectGroupId)
  {
    JavaToCError error = null;
    
    try
    {
      if (giDocument != null)
      {
        ObjectLayers.ObjectLayersGroup group = giDocument.getObjectLayers().getObjectLayersGroupsMap().get(layerObjectGroupId);
        // An unknown group id does nothing and still returns null, the same as success.
        if (group != null)
        {
          // Only the basic layer names of this group are cleared, and the group's boxes are
          // cleared after them.
          String[] layers = ObjectLayers.getAllBasicLayerNames(group.getObjectLayers());
          giDocument.clearLayers(layers);
          group.clearBoxes();
        }
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd usuwania dociąganych obiektów";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Przemalowanie mapy w bieżącym oknie widoku
   * 
   * @return JavaToCError
   */
  public JavaToCError repaint()
  {
    JavaToCError error = null;
    
    Holder<FlaggedBoundary> boundary = new Holder<FlaggedBoundary>();
    try
    {
      if (giDocument != null)
      {
        // The current screen window is read back and applied again as the view. Together with
        // Renew mode, this forces a full repaint of an unchanged view.
        giDocument.mapEventAdapter.getScreenWindow(boundary);
        giDocument.mapEventAdapter.setViewToBoundary(boundary.value, false);
    
        // setMode is a static call, so the paint mode is set on the class and not on this
        // document.
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
        
        if (giDocument != null)
          giDocument.requestRepaint();
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd przemalowania mapy";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }
    
    return error;
  }

  /**
   * Ustawienie skali mapy.
   * 
   * @param scale IN skala mapy
   * @return JavaToCError
   */
  public JavaToCError setMapScale(int scale)
  {
    JavaToCError error = null;

    try
    {
      if (giDocument != null)
      {
        // The scale is stored without any range check, so zero or a negative value is accepted.
        if (giDocument.header != null)
          giDocument.header.scale = scale;
        else
        {
          String errorMsg = "Błąd, brak nagłówka dla dokumentu";
          error = new JavaToCError(1, errorMsg, "", new Throwable());
          log.log(Level.CONFIG, errorMsg);
        }
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd ustawiania skali mapy";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Pobranie skali mapy.
   * 
   * @param foundScale OUT skala mapy
   * @return JavaToCError
   */
  public JavaToCError getMapScale(Holder<Integer> foundScale)
  {
    JavaToCError error = null;

    try
    {
      if (giDocument != null)
      {
        // The holder must not be null. On any error path its value is left unchanged.
        if (giDocument.header != null)
          foundScale.value = giDocument.header.scale;
        else
        {
          String errorMsg = "Błąd, brak nagłówka dla dokumentu";
          error = new JavaToCError(1, errorMsg, "", new Throwable());
          log.log(Level.CONFIG, errorMsg);
        }
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobrania skali mapy";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Ustawienie flagi modyfikacji dokumentu
   * 
   * @param isModified IN
   */
  public void setIsModified(boolean isModified)
  {
    // This method has no return value, so a missing document or a failure is only logged.
    try
    {
      if (giDocument != null)
        giDocument.setModified(isModified);
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd ustawiania flagi modyfikacji dokumentu";
      log.log(Level.CONFIG, errorMsg);
    }
  }

  /**
   * Pobranie handentów obiektów graficznych w wielokącie
   * 
   * @param points IN wielokąt
   * @param layers IN warstwy
   * @param typeMask IN maska typów obiektów
   * @param items OUT handenty
   * @return JavaToCError
   */
  public JavaToCError getHandentsInPolygon(PointExt2D[] points, Layer[] layers, int typeMask, Holder<GraphicsItem[]> items)
  {
    JavaToCError error = null;
    
    try
    {
      Shape shape = null;
      int tagSize = points.length;
      // At least three points are needed to enclose an area. With fewer points, shape stays null
      // and null is passed to findItems.
      if (tagSize > 2)
      {
        Path2D.Double gp = new Path2D.Double(Path2D.WIND_NON_ZERO);
        Point2D.Double ptNext = points[0];
        gp.moveTo(ptNext.x, ptNext.y);
        for (int tagIdx = 1; tagIdx < points.length; tagIdx++)
        {
          ptNext = points[tagIdx];
          gp.lineTo(ptNext.x, ptNext.y);
        }
        // The path returns to the first point before closePath. For example,
        // (0,0),(10,0),(10,10),(0,10) is drawn back to (0,0) and closed into a 10x10 square.
        gp.lineTo(points[0].x, points[0].y);
        gp.closePath();
        // Wrapping the path in an Area applies the non-zero winding rule when the path crosses
        // itself.
        shape = new Area(gp);
      }
      
      List<GraphicsItem> foundItems = new ArrayList<GraphicsItem>();

      giDocument.mapObjectBag.findItems(shape, Tools.layersArrayToMap(layers), typeMask, foundItems);
      
      // The found items are copied into an array sized exactly to the result, and the array
      // replaces the holder's value.
      GraphicsItem[] array = new GraphicsItem[foundItems.size()];
      
      foundItems.toArray(array);

      items.value = array;
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania handentów z prostokąta";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }
    
    return error;  
  }

  /**
   * Pobranie handentów obiektów graficznych w prostokącie
   * 
   * @param leftX IN lewa koordynata X
   * @param bottomY IN dolna koordynata Y
   * @param rightX IN prawa koordynata X
   * @param topY IN górna koordynata Y
   * @param layers IN warstwy
   * @param typeMask IN maska typów obiektów
   * @param items OUT handenty
   * @return JavaToCError
   */
  public JavaToCError getHandentsInRectangle(double leftX, double bottomY,
    double rightX, double topY, Layer[] layers, int typeMask,
    Holder<GraphicsItem[]> items)
  {
    JavaToCError error = null;

    try
    {
      // If any coordinate is unset, rect stays null and null is passed to findItems.
      Rectangle2D.Double rect = null;
      // Double.MIN_VALUE oznacza nieustawioną współrzędną
      if (leftX != Double.MIN_VALUE && rightX != Double.MIN_VALUE &&
          bottomY != Double.MIN_VALUE && topY != Double.MIN_VALUE)
        rect = new Rectangle2D.Double(leftX, bottomY, rightX - leftX, topY - bottomY);
      
      List<GraphicsItem> foundItems = new ArrayList<GraphicsItem>();

      giDocument.mapObjectBag.findItems(rect, Tools.layersArrayToMap(layers), typeMask, foundItems);
      
      GraphicsItem[] array = new GraphicsItem[foundItems.size()];
      
      foundItems.toArray(array);

      items.value = array;
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania handentów z prostokąta";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Deaktywacja narzędzia do wyboru handentu.
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivatePickSelectionGIMTool()
  {
    // These delegations have no try block and no null check. The tag stack control must be a
    // TagStackControlGIM, otherwise a ClassCastException reaches the caller instead of a
    // JavaToCError.
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivatePickSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia do selekcji prymitywów wchodzących w skład handentu
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivatePrimitiveSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivatePrimitiveSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia selekcji prostokątem
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivateRectangleSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivateRectangleSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia selekcji kołem
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivateCircleSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivateCircleSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia do grupowej selekcji prymitywów
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivatePrimitivesSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivatePrimitivesSelectionGIMTool();
  }

  /**
   * Przesunięcie lub skopiowanie handentów o wektor
   * 
   * @param handents IN tablica handentów
   * @param moveVector IN wektor przesunięcia
   * @param handentsCopies OUT skopiowane handenty
   * @param doCreateCopies IN czy tworzyć kopie (true), czy przesunąć (false) handenty
   * @param doCopyMetaInfo IN czy kopiować metainformacje do kopii
   * @return JavaToCError
   */
  public JavaToCError translate(Long[] handents, PointExt2D moveVector,
      Holder handentsCopies, boolean doCreateCopies,
      boolean doCopyMetaInfo)
  {
    JavaToCError error = null;
    
    try
    {
      GraphicsItem item;
      if (doCreateCopies)
        handentsCopies.value = new Long[handents.length];
      // A handent that is not found leaves item null, and the resulting exception ends the loop.
      // Handents processed before it stay moved or copied, so a failed call can leave partial
      // changes.
      for(int i = 0; i < handents.length; i++)
      {
        item = giDocument.findHandent(handents[i], false);
        if (!doCreateCopies)
        {
          // In move mode the clone keeps the original handent. The translated clone then replaces
          // the original through update, so the handent the caller holds stays valid.
          GraphicsItem cloned = item.clone(giDocument, item.handent);
          cloned.translate(giDocument, moveVector);

          giDocument.update(item, cloned);
        }
        else
        {
          // In copy mode the clone gets a fresh handent from the graphics definition. That handent
          // goes into handentsCopies at the same index as its source, so both arrays keep one
          // order.
          GraphicsItem cloned = item.clone(giDocument, giDocument.mapObjectBag.getGraphicsDef().getHandent());
          if (cloned != null)
          {
            // Without doCopyMetaInfo the copy is stored with its meta information cleared. The
            // translation happens only after this step.
            if (!doCopyMetaInfo)
              cloned.setMetaInfo(null);

            cloned.translate(giDocument, moveVector);
            
            giDocument.insert(cloned);
          }
          ((Long[])handentsCopies.value)[i] = cloned.handent;
        }
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia do translacji";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg, e);
    }

    return error;
  }

  /**
   * Aktywacja trybu przesuwania podanych obiektów
   * 
   * @param handents IN tablica handentów
   * @param referencePoint IN punkt zaczepienia
   * @param isModificationEnabled IN czy modyfikować prymitywy obiektów
   * @param moveVectorPointer IN wskaźnik do ewentualnego zapisania wektora przesunięcia obiektu
   * @return JavaToCError
   */
  public JavaToCError activateMoveItemsTool(Long[] handents, PointExt2D referencePoint,
    boolean isModificationEnabled, long moveVectorPointer)
  {
    JavaToCError error = null;

    try
    {
      // The array keeps the length and order of handents. Slots for handents that are not found
      // stay null and are still passed to the transform control.
      GraphicsItem[] graphicsItems = new GraphicsItem[handents.length];
      GraphicsItem item;
      for(int i = 0; i < handents.length; i++)
      {
        item = giDocument.findHandent(handents[i], false);
           //dla zmienionego opisu szukamy w changedDescriptionsMap oryginalnego obiektu sprzed zmiany
        if(item != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
        {
          DescriptionControlListener.GlyphInfo itemTemp = giDocument.mapObjectBag.changedDescriptionsMap.get(DescriptionVisibility.getKey(item, ((GraphicsItem.Text)item).text));
          if(itemTemp != null)
           item = itemTemp.item; //ustawiamy oryginalny obiekt
        }

        if (item != null)
          graphicsItems[i] = item;
      }
      
      // The move tool is installed as the tag control with the collected items and the caller's
      // pointer for the move vector.
      giDocument.mapEventAdapter.getTagControl().set(
        new ItemTransformControl(giDocument, ItemTransformControl.TransformType.MOVE, graphicsItems, 
          referencePoint, isModificationEnabled, false, false, moveVectorPointer));
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia do przesuwania";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }
  
    return error;
  }

  /**
   * Dezaktywacja edycji handentów.
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivateTransformItemsTool()
  {
    JavaToCError error = null;

    try
    {
      // The transform control is removed by its class, so any ItemTransformControl instance is
      // removed whatever transform type it has.
      giDocument.mapEventAdapter.getTagControl().remove(ItemTransformControl.class);
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia do edycji";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }
    
    return error;
  }

  /**
   * Utworzenie okna WMS
   * 
   * @param predefinedURLs IN predefiniowane adresy usług WMS
   * @return JavaToCError
   */
  public JavaToCError activateWMSDialog(String[] predefinedURLs)
  {
    JavaToCError error = null;
    
    try
    {
      if (giDocument != null)
      {
        // Each call creates a new dialog and replaces the reference held here.
        wmsDialog = new WMSDialog(this, predefinedURLs);
      }
      else
      {
        String errorMsg = "Błąd okna WMS, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd okna WMS";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Pokazanie utworzonego okna WMS jako niemodalnego
   */
  public void showWMSDialog()
  {
    // Does nothing until activateWMSDialog has created a dialog.
    if (wmsDialog != null)
    {
      wmsDialog.makeVisible(true);
      wmsDialog.setModal(false);
    }
  }

  /**
   * Aktywacja narzędzia do grupowej selekcji prymitywów
   * 
   * @param toolId IN identyfikator narzędzia
   * @param doHighlightObjects IN czy kolorować obiekty
   * @param selectionShape IN kształt selekcji
   * @param inputPoint IN punkt wejściowy
   * @param handentsList IN wskaźnik na listę handentów
   * @param layers IN warstwy
   * @param typeMask IN maska typów
   * @param outputAction IN 
   * @param outputData IN 
   * @param selectionItemsListener IN
   * @param selectionTerminatedListener IN
   * @return JavaToCError
   */
  protected JavaToCError activatePrimitivesSelectionGIMTool(Holder<Integer> toolId,
    boolean doHighlightObjects, int selectionShape, PointExt2D inputPoint,
    long handentsList, Layer[] layers, int typeMask,
    SelectionTerminatedNotification.OutputAction outputAction, SelectionTerminatedNotification.OutputData outputData,
    SelectionItemsListener selectionItemsListener,
    SelectionTerminatedListener selectionTerminatedListener)
  {
    // The arguments are passed through unchanged, and the result of the tag stack control is
    // returned as is.
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activatePrimitivesSelectionGIMTool(
      toolId, doHighlightObjects, selectionShape, inputPoint, handentsList, 
      layers, typeMask, outputAction, outputData, selectionItemsListener, selectionTerminatedListener);
  }

  /**
   * Aktywacja narzędzia do pojedynczej selekcji obiektu
   * 
   * @param x IN współrzędna X punktu zaczepienia
   * @param y IN współrzędna Y punktu zaczepienia
   * @param cPointer IN
   * @param handent IN
   * @param doHighLight IN
   * @param layers IN warstwy
   * @param listener IN
   * @param outputAction IN
   * @param typeMask IN
   * @param baseLength IN
   * @param toolId OUT identyfikator narzędzia
   * 
   * @return JavaToCError
   */
  public JavaToCError activatePickSelectionGIMTool(double x, double y,
    long cPointer, long handent, boolean doHighLight, Layer[] layers,
    SelectionTerminatedListener listener, SelectionTerminatedNotification.OutputAction outputAction,
    int typeMask, double baseLength, Holder<Integer> toolId)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activatePickSelectionGIMTool(x, y, 
      cPointer, handent, doHighLight, layers, typeMask, outputAction, listener, baseLength, toolId);
  }

  /**
   * Aktywacja narzędzia do wyboru prymitywów grupy handentów
   * 
   * @param outputAction IN sposób powiadomienia o wyniku zakończenia selekcji
   * @param cPointer IN
   * @param handent IN
   * @param baseLength IN długość odcinka bazowego
   * @param toolId OUT identyfikator narzędzia
   * @param doHighlight IN czy kolorować obiekty
   * @param layers IN warstwy
   * @param typeMask IN maska typów
   * @param listener IN obiekt powiadamiany o wybranych obiektach
   * @return JavaToCError
   */
  public JavaToCError activatePrimitiveSelectionGIMTool(
    SelectionTerminatedNotification.OutputAction outputAction, long cPointer, long handent, double baseLength,
    Holder<Integer> toolId, boolean doHighlight, Layer[] layers, int typeMask, SelectionItemsListener listener)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activatePrimitiveSelectionGIMTool(
      outputAction, cPointer, handent, baseLength, toolId, doHighlight, layers, typeMask, listener);
  }

  /**
   * Aktywacja narzędzia prostokąta
   * 
   * @param x IN współrzędna X punktu zaczepienia
   * @param y IN współrzędna Y punktu zaczepienia
   * @param cPointer IN wskaźnik na komponent narzędzia prostokąta
   * @param javaBridge IN referencja na most pomiędzy GIM a Javą
   * @param toolId OUT zwracany identyfikator narzędzia
   * @param doHighlightObjects IN czy kolorować obiekty z selekcji
   * @return JavaToCError
   */
  public JavaToCError activateRectangleSelectionGIMTool(double x, double y,
    long cPointer, long javaBridge, Holder<Integer> toolId, boolean doHighlightObjects)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activateRectangleSelectionGIMTool(x, y, cPointer,
      javaBridge, toolId, doHighlightObjects);
  }

  /**
   * Aktywacja narzędzia koła
   * 
   * @param x IN współrzędna X punktu zaczepienia
   * @param y IN współrzędna Y punktu zaczepienia
   * @param cCenterPointer IN wskaźnik na środek obszaru
   * @param cRadius IN wskaźnik na promień obszaru
   * @param doHighlightObjects IN czy kolorować obiekty z selekcji
   * @return JavaToCError
   */
  public JavaToCError activateCircleSelectionGIMTool(double x, double y,
    long cCenterPointer, long cRadius, boolean doHighlightObjects)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activateCircleSelectionGIMTool(x, y, cCenterPointer, cRadius,
      doHighlightObjects);
  }

  /**
   * Utworzenie lub aktualizacja warstwy
   * 
   * @param name
   * @param desc
   * @param color
   * @param lineWidth
   * @param lineName
   * @param zoomTo
   * @param status
   * @return JavaToCError
   */
  public JavaToCError insertOrUpdateLayer(String name, String desc,
    int color, double lineWidth, String lineName, int zoomTo, int status)
  {
    JavaToCError error = null;

    try
    {
      if (giDocument != null)
      {
        // The name is used exactly as given, while loadLayerData upper-cases it before the lookup.
        Layer layer = giDocument.mapObjectBag.layers.get(name);

        int statusBefore = -1;
        // A layer that does not exist yet keeps statusBefore at -1. It is then created without
        // marking the document modified, because the check below also requires an existing layer.
        if (layer != null)
          statusBefore = layer.state;

        giDocument.insertOrUpdateLayer(name, desc, color, lineWidth, lineName, zoomTo, status);
        // zmiana stanu istniejącej warstwy modyfikuje dokument
        if (layer != null && statusBefore != status)
        {
          giDocument.setModified(true);
          giDocument.invalidateBoundary();
        }
      }
      else
      {
        String errorMsg = "Błąd tworzenia warstwy, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd tworzenia warstwy: " + name +
        " giDocument.mapObjectBag: " + (giDocument.mapObjectBag != null ? "" + giDocument.mapObjectBag : "NULL") +
        " layers: " + (giDocument.mapObjectBag != null && giDocument.mapObjectBag.layers != null ? "" + giDocument.mapObjectBag.layers : "NULL");
      error = new JavaToCError(1, errorMsg, e.getMessage(), new Throwable());
      log.log(Level.CONFIG, errorMsg);
    }

    // The repaint below runs after the try block, so it happens even when the insert or update
    // failed.
    MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    
    if (giDocument != null)
      giDocument.requestRepaint();

    return error;
  }

  /**
   * 
   * @return Boundary
   */
  public Boundary getMapBoundary()
  {
    return giDocument.getMapBoundary();
  }

  /**
   * Przybliżenie zoom-in
   * 
   * @param x IN współrzędna X
   * @param y IN współrzędna Y
   * @return JavaToCError
   */
  public JavaToCError zoomIn(int x, int y)
  {
    JavaToCError error = null;

    try
    {
      // The zoom is applied only while the matching control is in the tag stack. Otherwise an
      // exception turns into error code 1 and the view is left unchanged.
      if (!giDocument.getTagStackControl().hasInStack(ZoomInControl.class))
        throw new Exception("Narzędzie zoom in jest nieaktywne");

      // Zoom in passes -1.0 and zoom out passes 1.0. The sign is the only difference between the
      // two transforms.
      giDocument.mapObjectBag.coordinateSystem.calcRawZoomTransform(-1.0, x, y);
      MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia zoom in";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Oddalenie zoom-out
   * 
   * @param x IN współrzędna X
   * @param y IN współrzędna Y
   * @return JavaToCError
   */
  public JavaToCError zoomOut(int x, int y)
  {
    JavaToCError error = null;

    try
    {
      if (!giDocument.getTagStackControl().hasInStack(ZoomOutControl.class))
        throw new Exception("Narzędzie zoom out jest nieaktywne");

      giDocument.mapObjectBag.coordinateSystem.calcRawZoomTransform(1.0, x, y);
      MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia zoom out";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Pobranie warstwy o podanej nazwie
   * 
   * @param layerName warstwa
   * @param layerHolder informacje o warstwie
   * @return czy doszło do błędu
   */
  public JavaToCError loadLayerData(String layerName, Holder<Layer> layerHolder)
  {
    JavaToCError error = null;
    
    try
    {
      // The lookup upper-cases the name, so "roads" and "ROADS" find the same layer. A null name
      // fails here and returns code 1, not code 3.
      Layer layer = giDocument.mapObjectBag.layers.get(layerName.toUpperCase());
      if (layer == null)
      {
        String errorMsg = "Nie znaleziono warstwy: " + layerName;
        // Code 3 marks a missing layer, so callers can tell it apart from code 1 failures. On this
        // path layerHolder is left unchanged.
        error = new JavaToCError(3, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
      else
      {
        layerHolder.value = layer;
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania warstwy: " + layerName;
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Informacja, czy bieżący dokument MD został zmodyfikowany.
   * 
   * @return true, jeżeli dokument został zmodyfikowany, w przeciwnym razie false
   */
  public boolean isCurrentDocumentModified()
  {
    boolean result = false;

    // Returns false when no document is open, the same as an unmodified document.
    if (giDocument != null)
    {
      result = giDocument.isDocumentModified();
    }

    return result;
  }

  /**
   * Ścieżka do bieżącego dokumentu MD.
   * 
   * @param holderName ścieżka do bieżącego dokumentu MD
   * @return kod błędu
   */
  public JavaToCError getCurrentDocumentName(Holder<String> holderName)
  {
    JavaToCError error = null;
    try
    {
      if (giDocument != null)
        holderName.value = giDocument.getAbsoluteLocation();
      else
      {
        String errorMsg = "Brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania ścieżki do aktualnego dokumentu";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg, e);
    }

    return error;
  }
}
