/*
 * Lets the user place and turn two rectangles in map coordinates: the paper sheet and the map view
 * printed on it. Each is kept as eight unrotated points indexed by Justify ordinal, and
 * PrintData's angle is applied about the sheet centre when they are used. Mouse callbacks form a
 * state machine: double-click cycles Mode, hover hit-tests pixel-sized Arrow handles, press starts
 * a rotation or stretch, drag moves, resizes or rotates, and drag end publishes a
 * PrintSettingsEvent. Frame items may stick out of the view, so their extent decides where the
 * sheet sits. draw paints the screen overlay, while print and printToFile render through shared
 * static helpers.
 */
package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.adapter.MapObjectBag.RenderMode;
import gim.core.Boundary;
import gim.core.CoordinateTransform;
import gim.core.FlaggedBoundary;
import gim.dynamic.JobScheduler;
import gim.graph.ArcExt2D;
import gim.graph.AreaExt2D;
import gim.graph.DefaultStroke;
import gim.graph.Description;
import gim.graph.GlyphFactory;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;
import gim.graph.Hatch;
import gim.graph.HatchDef;
import gim.graph.InsertPoint;
import gim.graph.PointExt2D;
import gim.graph.PrintUserFrame;
import gim.graph.Symbol;
import gim.graph.SymbolParsed;
import gim.graph.VectorExt2D;
import gim.meta.GiDocument;
import gim.print.FilePrinter;
import gim.print.FrameVariablesResolver;
import gim.print.IAppPrintoutControl;
import gim.print.PrintoutDialog;
import gim.print.StringProperty;
import gim.raster.RasterDrawParam;
import gim.raster.RasterFrameItem;
import gim.raster.RasterItem;
import gim.raster.ResourceConsumer;
import gim.raster.mappedimage.MappedFileBuffer;
import gim.tools.DescriptionControlListener.GlyphInfo;
import gim.util.PrintRasterProperty;
import gim.util.TagStackControlGIM;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

/**
 * Narzędzie selekcji obszaru wydruku.
 */
public class PrintoutControl extends SelectionControlListener implements DrawableSelection,
        DraggableSelection, Printable
{
  /**
   * Package-level logger; print records caught printing failures here at CONFIG level.
   */
  private final static Logger log = Logger.getLogger(PrintoutControl.class.getPackage().getName());

  /**
   * Handles dragging of frame symbols. Mouse events go to it when it holds a tag, or when the
   * pointer is not over a handle arrow. initializeSymbolMoveControl rebuilds it.
   */
  private SymbolMoveControl symbolMoveControl;

  /**
   * Last state sent through notifyApp; a repeat of the same value is dropped there, so the
   * application only hears about changes.
   */
  IAppPrintoutControl.NotifyType lastState = IAppPrintoutControl.NotifyType.NO_ACTION_ACTIVE;

  /**
   * Output file formats, each carrying a fixed integer code returned by getValue: PDF 1, PNG 2,
   * JPG 3.
   */
  public static enum PrintFileFormat
  {
    PDF(1), PNG(2), JPG(3);
    private int value;

    private PrintFileFormat(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return this.value;
    }

  }

  /**
   * Selects which rectangle mouse drags act on. shapeDoubleClicked cycles it, and draw dashes the
   * outline of the rectangle it selects.
   */
  public static enum Mode
  {
    NONE, // zdarzenie myszy nie ma wpływu na obszar wydruku
    VIEW, // zdarzenie myszy manipuluje obszarem widoku
    SHEET // zdarzenie myszy manipuluje obszarem arkusza
  }

  /**
   * Names the eight handle positions. The ordinal indexes sheetPoints, viewPoints and both Arrow
   * arrays, which are allocated with length eight and copied index by index in shapeDragged, so
   * the set and order of constants must stay as they are.
   */
  public static enum Justify
  {
    TopRight, BottomRight, BottomLeft, TopLeft, TopCenter, BottomCenter, RightCenter, LeftCenter;
  }

  /**
   * Paper size in portrait orientation: hor is the width and ver the height, in millimetres for
   * the ISO constants. All fields, including the static formats, are public and mutable.
   */
  public static class Format
  {
    public static enum Orientation
    {
      VER, HOR;
    }

    public static int INVALID_SIZE = -1;
    public static Format A4 = new Format(210, 297, "iso-a4", "A4");
    public static Format A3 = new Format(297, 420, "iso-a3", "A3");
    public static Format A2 = new Format(420, 594, "iso-a2", "A2");
    public static Format A1 = new Format(594, 841, "iso-a1", "A1");
    public static Format A0 = new Format(841, 1189, "iso-a0", "A0");
    /**
     * User-defined format. Its size starts at Integer.MIN_VALUE, so it equals no real format until
     * setUserSize or setUserFormat overwrite it. Because equals compares only sizes, a standard
     * format whose size matches AX's current size is also treated as the user format by getHor and
     * getVer.
     */
    public static Format AX = new Format(Integer.MIN_VALUE, Integer.MIN_VALUE, "", "");
    public int hor;
    public int ver;
    public String mediaName;
    public String formatName;

    public Format(int hor, int ver, String mediaName, String formatName)
    {
      this.hor = hor;
      this.ver = ver;
      this.mediaName = mediaName;
      this.formatName = formatName;
    }

    /**
     * Returns a new array holding only the five ISO formats; AX is left out.
     */
    public static Format[] values()
    {
      return new Format[] { A4, A3, A2, A1, A0 };
    }

    /**
     * Writes the size into the shared AX, not into this instance, and always reports vertical
     * orientation.
     */
    public Orientation setUserSize(int hor, int ver)
    {
      Orientation resOrientation = null;
      AX.hor = hor;
      AX.ver = ver;
      resOrientation = Orientation.VER;

      return resOrientation;
    }

    /**
     * Both setUserFormat overloads write into the shared AX, whichever instance they are called
     * on.
     */
    public void setUserFormat(int hor, int ver)
    {
      AX.hor = hor;
      AX.ver = ver;
    }

    public void setUserFormat(Format format)
    {
      AX.hor = format.hor;
      AX.ver = format.ver;
    }

    public int getHor()
    {
      return this.hor;
    }

    /**
     * Width as seen in the given orientation: horizontal swaps the two sides, but the user format
     * never swaps. For A4, VER gives 210 and HOR gives 297.
     */
    public int getHor(Orientation orientation)
    {
      return this.equals(AX) ? this.hor : orientation == Orientation.HOR ? this.ver : this.hor;
    }

    public int getVer()
    {
      return this.ver;
    }

    /**
     * Mirror of getHor: A4 gives 297 for VER and 210 for HOR.
     */
    public int getVer(Orientation orientation)
    {
      return this.equals(AX) ? this.ver : orientation == Orientation.HOR ? this.hor : this.ver;
    }

    /**
     * Tests whether a width by height printout fits on this paper after margins. A margin is
     * subtracted only on sides that do not touch the anchored corner; a centre value or null keeps
     * all four margins. Margins come from the format argument, the size from this instance.
     * Example: A4 VER, corner BottomLeft, all margins 10: only the right and top margins count, so
     * it fits when width ≤ 200 and height ≤ 287. An orientation other than VER or HOR yields
     * false.
     */
    public boolean matchesSize(Justify corner, long width, long height, Format format,
        Orientation orientation, PrintData printData)
    {
      boolean result = false;
      double verMargin = 0.0;
      double horMargin = 0.0;
      if (corner != Justify.TopLeft && corner != Justify.TopRight)
        verMargin += printData.getMarginTop(format, orientation);
      if (corner != Justify.BottomLeft && corner != Justify.BottomRight)
        verMargin += printData.getMarginBottom(format, orientation);
      if (corner != Justify.TopRight && corner != Justify.BottomRight)
        horMargin += printData.getMarginRight(format, orientation);
      if (corner != Justify.TopLeft && corner != Justify.BottomLeft)
        horMargin += printData.getMarginLeft(format, orientation);

      if (orientation == Orientation.VER)
        result = width <= this.hor - horMargin && height <= this.ver - verMargin;
      else
        if (orientation == Orientation.HOR)
          result = width <= this.ver - horMargin && height <= this.hor - verMargin;
      return result;
    }

    /**
     * Two formats are equal when their sizes match; media and display names are ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Format other = (Format) obj;
      if (hor != other.hor)
        return false;
      if (ver != other.ver)
        return false;
      return true;
    }

  }

  /**
   * Hit-testable handle drawn at a fixed 17-pixel size in device space next to one of the eight
   * area points. justPoint is the very Point2D stored in sheetPoints or viewPoints, so moving a
   * point in place moves its arrow. deltaPoint places the box relative to that point. isOver is
   * the hover flag that shapeChanged sets and the press and drag code reads.
   */
  public static class Arrow extends Area
  {
    public static enum Kind
    {
      VER, HOR, LLEA, RLEA, TLCR, TRCR, BLCR, BRCR;
    }

    private Point2D.Double justPoint;
    private Point2D.Double deltaPoint;
    public boolean isOver;

    /**
     * The kind picks the shape. HOR, VER and the two diagonals are straight double arrows rotated
     * about the box centre; the four corner kinds are curved arrows turned in quarter steps.
     */
    public Arrow(Kind type, Justify just, Point2D.Double justPoint)
    {
      super();
      Area area = null;
      switch (type)
      {
        case HOR:
          area = getSimpleArrow(Math.PI * 0.0);
          break;
        case LLEA:
          area = getSimpleArrow(Math.PI * 0.25);
          break;
        case VER:
          area = getSimpleArrow(Math.PI * 0.5);
          break;
        case RLEA:
          area = getSimpleArrow(Math.PI * 1.75);
          break;
        case TLCR:
          area = getCornerArrow(0);
          break;
        case TRCR:
          area = getCornerArrow(0.5 * Math.PI);
          break;
        case BRCR:
          area = getCornerArrow(Math.PI);
          break;
        case BLCR:
          area = getCornerArrow(1.5 * Math.PI);
          break;
      }
      add(area);
      this.justPoint = justPoint;
      // 17 is the box side, matching the extent of the shapes and the square used by contains.
      double hor = 17;
      double ver = 17;

      deltaPoint = new Point2D.Double();
      // Offset subtracted from the handle's device position to get the box origin. Device y grows
      // downward, so TopLeft (17,17) puts the box above and left of its point and BottomRight
      // (0,0) below and right. Centre handles are shifted by half a box along their edge;
      // TopCenter, for example, is centred horizontally above its point.
      switch (just)
      {
        case TopLeft:
          deltaPoint.x = hor;
          deltaPoint.y = ver;
          break;
        case TopRight:
          deltaPoint.x = 0;
          deltaPoint.y = ver;
          break;
        case BottomLeft:
          deltaPoint.x = hor;
          deltaPoint.y = 0;
          break;
        case BottomRight:
          deltaPoint.x = 0;
          deltaPoint.y = 0;
          break;
        case TopCenter:
          deltaPoint.x = hor / 2;
          deltaPoint.y = ver;
          break;
        case BottomCenter:
          deltaPoint.x = hor / 2;
          deltaPoint.y = 0;
          break;
        case LeftCenter:
          deltaPoint.x = hor;
          deltaPoint.y = ver / 2;
          break;
        case RightCenter:
          deltaPoint.x = 0;
          deltaPoint.y = ver / 2;
          break;
      }
      isOver = false;
    }

    /**
     * Double-headed arrow spanning x 1 to 17 around the line y = 9, rotated about the box centre
     * (9,9). An angle of 0 gives a horizontal arrow, π/2 a vertical one, and π/4 and 7π/4 the two
     * diagonals.
     */
    public Area getSimpleArrow(double angle)
    {
      Area area = null;
      Path2D.Double path2D = new Path2D.Double();

      path2D.moveTo(1, 9);
      path2D.lineTo(6, 4);
      path2D.lineTo(6, 6);
      path2D.lineTo(12, 6);
      path2D.lineTo(12, 4);
      path2D.lineTo(17, 9);
      path2D.lineTo(12, 14);
      path2D.lineTo(12, 12);
      path2D.lineTo(6, 12);
      path2D.lineTo(6, 14);
      path2D.closePath();
      AffineTransform rotate = new AffineTransform();
      rotate.translate(9, 9);
      rotate.rotate(angle);
      rotate.translate(-9, -9);
      area = new Area(path2D.createTransformedShape(rotate));

      return area;
    }

    /**
     * Curved arrow whose bend is an ArcExt2D segment; the angle turns it about the box centre so
     * each corner handle gets its own orientation.
     */
    public Area getCornerArrow(double angle)
    {
      Area area = null;
      Path2D.Double path2D = new Path2D.Double();

      path2D.moveTo(10, 13);
      path2D.lineTo(8, 12);
      path2D.lineTo(8, 11);
      path2D.lineTo(8, 8);
      path2D.lineTo(11, 8);
      path2D.lineTo(12, 8);
      path2D.lineTo(13, 10);
      path2D.lineTo(17, 6);
      path2D.lineTo(12, 1);
      path2D.lineTo(12, 4);
      path2D.append(new ArcExt2D(new PointExt2D(12, 4, (byte) 0), new PointExt2D(5, 5, (byte) 0),
          new PointExt2D(4, 12, (byte) 0), false), true);
      path2D.lineTo(4, 12);
      path2D.lineTo(1, 12);
      path2D.lineTo(6, 17);
      path2D.closePath();

      AffineTransform rotate = new AffineTransform();
      rotate.translate(9, 9);
      rotate.rotate(angle);
      rotate.translate(-9, -9);
      area = new Area(path2D.createTransformedShape(rotate));

      return area;
    }

    /**
     * Hit test for a map point (x,y). It builds the 17-pixel square at the same rounded device
     * position and rotation that draw uses, then maps the point to device space with transform and
     * tests it. insPoint is reused as the output of that mapping once the square is built.
     */
    boolean contains(double x, double y, AffineTransform transform, Point2D.Double midPoint,
        double alfa)
    {
      double hor = 17;
      double ver = 17;

      Path2D.Double path2D = new Path2D.Double();
      path2D.moveTo(0, 0);
      path2D.lineTo(hor, 0);
      path2D.lineTo(hor, ver);
      path2D.lineTo(0, ver);
      path2D.closePath();

      Point2D.Double insPoint = getInsPoint(transform, midPoint, alfa);
      AffineTransform rotate = AffineTransform.getTranslateInstance((int) Math.round(insPoint.x),
          (int) Math.round(insPoint.y));
      rotate.rotate(-alfa);
      Area area = new Area(path2D.createTransformedShape(rotate));

      transform.transform(new Point2D.Double(x, y), insPoint);
      return area.contains(insPoint.x, insPoint.y);
    }

    /**
     * Device position of the box origin. justPoint is first rotated by alfa about midPoint in map
     * space, the same turn the sheet gets, and then mapped to device space. The offset is turned
     * by -alfa because device y runs the other way, so the box turns with the sheet; with alfa 0
     * the offset is used unchanged.
     */
    Point2D.Double getInsPoint(AffineTransform transform, Point2D.Double midPoint, double alfa)
    {
      Point2D.Double resultPoint = new Point2D.Double();
      Point2D.Double transPoint = null;
      AffineTransform rotateArrow = new AffineTransform(transform);
      if (alfa != 0)
      {
        rotateArrow.translate(midPoint.x, midPoint.y);
        rotateArrow.rotate(alfa);
        rotateArrow.translate(-midPoint.x, -midPoint.y);

        transPoint = new Point2D.Double();
        AffineTransform.getRotateInstance(-alfa).transform(deltaPoint, transPoint);
      }
      else
        transPoint = deltaPoint;

      rotateArrow.transform(justPoint, resultPoint);
      resultPoint.x -= transPoint.x;
      resultPoint.y -= transPoint.y;
      return resultPoint;
    }

    /**
     * Paints in pixel space: the transform is replaced by a translation and rotation only, so the
     * arrow keeps its size at every zoom. It is filled red while hovered and outlined in the
     * contrast colour; all graphics state is restored afterwards.
     */
    public void draw(Graphics2D g2D, Point2D.Double midPoint, double alfa)
    {
      AffineTransform savedAT = g2D.getTransform();
      Stroke savedStroke = g2D.getStroke();
      RenderingHints savedRH = g2D.getRenderingHints();

      Point2D.Double dstPoint = getInsPoint(savedAT, midPoint, alfa);
      AffineTransform arrowAT = AffineTransform.getTranslateInstance((int) Math.round(dstPoint.x),
          (int) Math.round(dstPoint.y));

      arrowAT.rotate(-alfa);
      g2D.setTransform(arrowAT);

      g2D.setStroke(defaultStroke);
      g2D.setRenderingHints(renderingHintsNice);

      g2D.setColor(isOver ? Color.RED : getNaviItemColor(Color.BLACK));
      g2D.fill(this);
      g2D.setColor(getNaviItemColor(Color.BLACK));
      g2D.draw(this);

      g2D.setRenderingHints(savedRH);
      g2D.setStroke(savedStroke);
      g2D.setTransform(savedAT);
    }

  }

  /**
   * North arrow drawn on screen as two triangles in a 24 by 39 pixel box, the left one filled
   * black and the right one white with a black outline.
   */
  public static class NorthArrow
  {
    private Area blackPart;
    private Area whitePart;

    public NorthArrow()
    {
      super();
      Path2D.Double path2D = new Path2D.Double();

      path2D.moveTo(12, 0);
      path2D.lineTo(0, 39);
      path2D.lineTo(12, 32);
      path2D.closePath();
      blackPart = new Area(path2D);

      path2D = new Path2D.Double();
      path2D.moveTo(12, 0);
      path2D.lineTo(24, 39);
      path2D.lineTo(12, 32);
      path2D.closePath();
      whitePart = new Area(path2D);
    }

    /**
     * Device position for the arrow. The anchor is rotated with the sheet and mapped to device
     * space, then moved by 20√2 (about 28.3) pixels on both axes, an offset itself turned by
     * -alfa, and by (-11.5, -19) to roughly centre the 24 by 39 shape. With alfa 0 the arrow
     * centre sits about 28 pixels right of and below the anchor.
     */
    Point2D.Double getInsPoint(AffineTransform transform, Point2D.Double midPoint,
        Point2D.Double insPoint, double alfa)
    {
      Point2D.Double resultPoint = new Point2D.Double();
      Point2D.Double deltaPoint = new Point2D.Double(Math.sqrt(2) * 20, Math.sqrt(2) * 20);
      Point2D.Double transPoint = null;
      AffineTransform rotateArrow = new AffineTransform(transform);
      if (alfa != 0)
      {
        rotateArrow.rotate(alfa, midPoint.x, midPoint.y);

        transPoint = new Point2D.Double();
        AffineTransform.getRotateInstance(-alfa).transform(deltaPoint, transPoint);
      }
      else
        transPoint = deltaPoint;

      rotateArrow.transform(insPoint, resultPoint);
      resultPoint.x += transPoint.x - 11.5;
      resultPoint.y += transPoint.y - 19.0;
      return resultPoint;
    }

    /**
     * The transform set here is a pure translation, so the arrow always points up on screen
     * whatever the sheet angle.
     */
    public void draw(Graphics2D g2D, Point2D.Double midPoint, Point2D.Double insPoint, double alfa)
    {
      AffineTransform savedAT = g2D.getTransform();
      Stroke savedStroke = g2D.getStroke();
      RenderingHints savedRH = g2D.getRenderingHints();

      Point2D.Double dstPoint = getInsPoint(savedAT, midPoint, insPoint, alfa);
      AffineTransform arrowAT = AffineTransform.getTranslateInstance((int) Math.round(dstPoint.x),
          (int) Math.round(dstPoint.y));

      g2D.setTransform(arrowAT);

      g2D.setStroke(defaultStroke);
      g2D.setRenderingHints(renderingHintsNice);

      g2D.setColor(Color.WHITE);
      g2D.fill(whitePart);
      g2D.setColor(Color.BLACK);
      g2D.fill(blackPart);
      g2D.draw(whitePart);

      g2D.setRenderingHints(savedRH);
      g2D.setStroke(savedStroke);
      g2D.setTransform(savedAT);
    }

  }

  /**
   * Cross grid path in map coordinates. draw and refreshCrosses rebuild it through createCrosses,
   * and print and hatch drawing reuse it.
   */
  public Path2D.Double visibleCrosses = new Path2D.Double();
  /**
   * Grid cross nearest the view's lower-left corner; upperCross below is the one nearest its
   * upper-right corner, both in map coordinates. They start as NaN and stay NaN while no cross
   * centre lies inside the view, and insert points tied to them are then NaN as well.
   */
  public Point2D.Double lowerCross = new Point2D.Double(Double.NaN, Double.NaN);
  public Point2D.Double upperCross = new Point2D.Double(Double.NaN, Double.NaN);
  /**
   * Watermark glyph that draw rebuilds on every repaint. print passes whatever draw stored last,
   * so a printed watermark exists only after the overlay has been painted with a non-empty
   * watermark text.
   */
  public GlyphVectorExt2D glyphWaterMark = null;
  private Mode mode;
  /**
   * draw paints nothing until setVisible(true) is called.
   */
  private boolean isVisible = false;
  /**
   * Shared print settings: scale, angle, margins, format, orientation, selected frame and
   * permission flags. print casts it to PrintoutDialog to parent its error dialogs.
   */
  private PrintData printData;
  private SelectionTerminatedNotification.OutputAction outputAction;
  /**
   * Application callback used for state notifications, frame symbols and font creation.
   */
  private IAppPrintoutControl mapView;
  /**
   * Eight handle arrows per rectangle and the eight points they track, all indexed by Justify
   * ordinal. Points are kept in the sheet's unrotated frame and must be changed in place (x, y or
   * setLocation), because each Arrow holds the same Point2D object. Only initSheetArea and
   * initViewArea replace them, and they create new arrows at the same time.
   */
  private Arrow[] sheetRegions;
  private Point2D.Double[] sheetPoints;
  private Arrow[] viewRegions;
  private Point2D.Double[] viewPoints;
  /**
   * Raster shown in the frame. The constructor creates it when PrintData has a raster property,
   * and its position and print scale are overwritten whenever the frame boundary is measured or
   * drawn.
   */
  private RasterFrameItem rasterFrameItem;

  /* Stan obszaru widoku zapamiętany na początku przeciągania. */
  private Point2D.Double[] beforeDragViewPoints;
  /**
   * Filled lazily by getBeforeDragViewBoundsArea so the ghost of the old view stays put while the
   * sheet moves or turns. shapeDragEnd clears these two fields and the snapshot points.
   */
  private Point2D.Double beforeDragCenter;
  private Double beforeDragAngle;

  /**
   * Result of the last moveGlyphsAuto run; each run replaces it.
   */
  public DescriptionVisibility descriptionVisibility = null;
  /**
   * Shared by all instances. moveGlyphAutoTemp sets it and resetMoveGlyphAutoTemp uses it, so
   * calling the reset first throws NullPointerException.
   */
  public static DescriptionVisibility descriptionVisibilityTemp = null;

  protected EventListenerList listenerList = new EventListenerList();

  /**
   * Registers a PrintSettingsListener despite the method name; removeSelectionTerminatedListener
   * below undoes the registration.
   */
  public void addSelectionTerminatedListener(PrintSettingsListener printSettingsListener)
  {
    listenerList.add(PrintSettingsListener.class, printSettingsListener);
  }

  public void removeSelectionTerminatedListener(PrintSettingsListener printSettingsListener)
  {
    listenerList.remove(PrintSettingsListener.class, printSettingsListener);
  }

  /**
   * Notifies every registered listener in turn, passing true as the second argument.
   */
  protected void firePrintSettingsChanged(PrintSettingsEvent printSettingsEvent)
  {
    PrintSettingsListener[] listeners = listenerList
        .getListeners(PrintSettingsListener.class);

    for (int idx = 0; idx < listeners.length; idx++)
      listeners[idx].printSettingsChanged(printSettingsEvent, true);
  }

  /**
   * The sheet must be set up before the raster item, because the raster is anchored at the sheet's
   * BottomLeft point with the current angle. With a null outerBoundary the point arrays stay null,
   * so a raster property then fails with NullPointerException. The view is set up only when the
   * sheet is. The symbol controller is created last because it receives this instance.
   */
  public PrintoutControl(Boundary outerBoundary, Boundary innerBoundary, PrintData printData,
      SelectionTerminatedNotification.OutputAction outputAction,
      IAppPrintoutControl mapView)
  {
    // The base listener is bound to the tag stack of the document's map object bag.
    super(GimDefaultImpl.getInstance().getDocument().mapObjectBag.getTagStackControl());
    this.printData = printData;
    this.outputAction = outputAction;
    this.mapView = mapView;

    if (outerBoundary != null)
    {
      this.initSheetArea(outerBoundary);
      if (innerBoundary != null)
      {
        this.initViewArea(innerBoundary);
      }
    }
    else
      resetTagShape();
    this.mode = Mode.NONE;

    PrintRasterProperty rasterProperty = this.printData.getRasterProperty();
    if (rasterProperty != null)
    {
      rasterFrameItem = RasterFrameItem.create(
          0,
          null,
          null,
          0,
          0,
          0,
          sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
          sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y,
          rasterProperty.pointSizeInX,
          rasterProperty.pointSizeInY,
          this.printData.getCurrentAngle(),
          rasterProperty.rasterWidth,
          rasterProperty.rasterHeight,
          rasterProperty.rasterFileLocation,
          0,
          RasterItem.Flag.RF_VISIBLE.getValue(),
          rasterProperty.isAppDrawingRaster,
          rasterProperty.rasterX,
          rasterProperty.rasterY,
          rasterProperty.rasterJustification);
      // When the application draws the raster itself, the raster file is also registered with
      // RasterDrawParam.
      if (this.rasterFrameItem.isAppDrawingRaster)
      {
        RasterDrawParam.insertRaster(0,
            rasterProperty.rasterFileLocation);
      }
    }

    initializeSymbolMoveControl();
  }

  /**
   * Outline of the printable part of the sheet. Each unrotated sheet corner is moved inward by the
   * margins of the chosen format, converted to map units by scale, and the shape is turned by alfa
   * about the sheet centre. Example: a right margin of 10 at scale 2 moves the right edge 20 map
   * units to the left.
   */
  private Area getMarginArea(double alfa, Format.Orientation orientation, double scale)
  {
    Area marginArea;
    Point2D.Double midPoint = getSheetCenter();
    AffineTransform rotate = AffineTransform.getRotateInstance(alfa, midPoint.x, midPoint.y);

    Path2D.Double path2D = new Path2D.Double();

    path2D.moveTo(sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].x
        - printData.getMarginRight(printData.getChoosenFormat(), orientation) * scale,
        sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].y
            - printData.getMarginTop(printData.getChoosenFormat(), orientation) * scale);
    path2D.lineTo(sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()].x
        - printData.getMarginRight(printData.getChoosenFormat(), orientation) * scale,
        sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()].y
            + printData.getMarginBottom(printData.getChoosenFormat(), orientation) * scale);
    path2D.lineTo(sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x
        + printData.getMarginLeft(printData.getChoosenFormat(), orientation) * scale,
        sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y
            + printData.getMarginBottom(printData.getChoosenFormat(), orientation) * scale);
    path2D.lineTo(sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()].x
        + printData.getMarginLeft(printData.getChoosenFormat(), orientation) * scale,
        sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()].y
            - printData.getMarginTop(printData.getChoosenFormat(), orientation) * scale);
    path2D.closePath();
    marginArea = new Area(path2D.createTransformedShape(rotate));

    return marginArea;
  }

  /**
   * Creates a new SymbolMoveControl over the document's map objects, replacing any earlier one.
   */
  public void initializeSymbolMoveControl()
  {
    GiDocument doc = GimDefaultImpl.getInstance().getDocument();
    symbolMoveControl = new SymbolMoveControl(this, null, doc.mapObjectBag, 9);
  }

  /**
   * Sheet extents are read from the BottomLeft and TopRight points in the unrotated frame, so they
   * ignore the angle; width and height are in map units.
   */
  private double getSheetMinX()
  {
    return sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x;
  }

  private double getSheetMaxX()
  {
    return sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].x;
  }

  private double getSheetMinY()
  {
    return sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y;
  }

  private double getSheetMaxY()
  {
    return sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].y;
  }

  private double getSheetWidth()
  {
    return sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].x
        - sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x;
  }

  private double getSheetHeight()
  {
    return sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].y
        - sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y;
  }

  /**
   * Rotation pivot for the sheet, view, handles and frame items. The angle is applied when shapes
   * are built and never written into the points, so turning the sheet leaves this centre where it
   * is.
   */
  public Point2D.Double getSheetCenter()
  {
    return getAreaPointsCenter(sheetPoints);
  }

  private static Point2D.Double getAreaPointsCenter(Point2D.Double[] areaPoints)
  {
    return new Point2D.Double(
        (areaPoints[PrintoutControl.Justify.TopRight.ordinal()].x + areaPoints[PrintoutControl.Justify.BottomLeft
            .ordinal()].x) / 2,
        (areaPoints[PrintoutControl.Justify.TopRight.ordinal()].y + areaPoints[PrintoutControl.Justify.BottomLeft
            .ordinal()].y) / 2);
  }

  /**
   * Current sheet angle in radians, as AffineTransform rotations expect.
   */
  public double getAngle()
  {
    return this.printData.getCurrentAngle();
  }

  private double getViewMinX()
  {
    return viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x;
  }

  private double getViewMaxX()
  {
    return viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x;
  }

  private double getViewMinY()
  {
    return viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y;
  }

  private double getViewMaxY()
  {
    return viewPoints[PrintoutControl.Justify.TopRight.ordinal()].y;
  }

  /**
   * Both view-boundary getters wrap getViewArea, that is the rotated view, or the user's selected
   * area when one exists.
   */
  public FlaggedBoundary getRotatedViewBoundary()
  {
    return new FlaggedBoundary(getViewArea());
  }

  public FlaggedBoundary getSheetBoundary()
  {
    return new FlaggedBoundary(getSheetArea());
  }

  public FlaggedBoundary getViewBoundary()
  {
    return new FlaggedBoundary(getViewArea());
  }

  /**
   * Swaps the current paper width and height and reapplies them about the same centre, so 210 by
   * 297 becomes 297 by 210; changeSize then re-anchors the sheet through changeSheetPosition.
   */
  public void changeSheetOrientation(Justify corner, int shiftX, int shiftY)
  {
    long[] sheetSize = this.getSheetSize();
    changeSheetSize(corner, shiftX, shiftY, sheetSize[1], sheetSize[0]);
  }

  public void changeViewSize(Justify corner, int shiftX, int shiftY, long viewHor, long viewVer)
  {
    changeSize(viewPoints, corner, shiftX, shiftY, viewHor, viewVer);
  }

  public void changeSheetSize(Justify corner, int shiftX, int shiftY, long sheetHor, long sheetVer)
  {
    changeSize(sheetPoints, corner, shiftX, shiftY, sheetHor, sheetVer);
  }

  /**
   * Resizes an eight-point rectangle to sizeHor by sizeVer paper units about its current centre,
   * then re-anchors the sheet around the printout. Example: scale 2 and a size of 210 by 297 give
   * half sizes of 210 and 297 map units. Corners and edge ends are written first, and the
   * midpoints are derived from them afterwards, so that order must hold. The sheet is repositioned
   * even when the view is the rectangle being resized.
   */
  public void changeSize(Point2D.Double[] areaPoints, Justify corner, int shiftX, int shiftY,
      long sizeHor, long sizeVer)
  {
    double scale = printData.getScale();
    double sizeHorHalf = sizeHor / 2.0 * scale;
    double sizeVerHalf = sizeVer / 2.0 * scale;

    Point2D.Double sheetCenter = new Point2D.Double(
        (areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].x + areaPoints[PrintoutControl.Justify.LeftCenter
            .ordinal()].x) / 2,
        (areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].y + areaPoints[PrintoutControl.Justify.BottomCenter
            .ordinal()].y) / 2);

    double areaTop = sheetCenter.y + sizeVerHalf;
    double areaBtm = sheetCenter.y - sizeVerHalf;
    double areaRht = sheetCenter.x + sizeHorHalf;
    double areaLft = sheetCenter.x - sizeHorHalf;

    areaPoints[PrintoutControl.Justify.TopRight.ordinal()].y = areaTop;
    areaPoints[PrintoutControl.Justify.TopLeft.ordinal()].y = areaTop;
    areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].y = areaTop;
    areaPoints[PrintoutControl.Justify.BottomRight.ordinal()].y = areaBtm;
    areaPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y = areaBtm;
    areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y = areaBtm;

    areaPoints[PrintoutControl.Justify.TopRight.ordinal()].x = areaRht;
    areaPoints[PrintoutControl.Justify.BottomRight.ordinal()].x = areaRht;
    areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].x = areaRht;
    areaPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x = areaLft;
    areaPoints[PrintoutControl.Justify.TopLeft.ordinal()].x = areaLft;
    areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x = areaLft;

    // Midpoints are averaged from the edges just written, which keeps all eight points consistent.
    double t = 0;
    areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].y = t = (areaPoints[PrintoutControl.Justify.TopCenter
        .ordinal()].y + areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y) / 2;
    areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].y = t;

    areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].x = t = (areaPoints[PrintoutControl.Justify.RightCenter
        .ordinal()].x + areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x) / 2;
    areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].x = t;

    changeSheetPosition(corner, shiftX, shiftY);
  }

  /**
   * Smallest paper size that holds the printout (view plus frame-item overhang), with the
   * requested shifts added on the sides touching the corner; margins are not added. Example: a
   * printout of 400 by 600 map units at scale 2 gives 200 by 300, and corner BottomLeft with shift
   * (10, 15) gives 210 by 315. A null corner adds no shift.
   */
  public long[] getMinimalSheetSize(Justify corner, int shiftX, int shiftY)
  {
    double scale = printData.getScale();

    Boundary frameBox = getFrameItemsBoundary(scale);

    double printTop = frameBox != null
        && frameBox.yMax > viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y ? frameBox.yMax
        : viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y;
    double printBtm = frameBox != null
        && frameBox.yMin < viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y ? frameBox.yMin
        : viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y;
    double printRht = frameBox != null
        && frameBox.xMax > viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x ? frameBox.xMax
        : viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x;
    double printLft = frameBox != null
        && frameBox.xMin < viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x ? frameBox.xMin
        : viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x;

    double shiftTop = corner == Justify.TopLeft || corner == Justify.TopRight ? shiftY : 0;
    double shiftBtm = corner == Justify.BottomLeft || corner == Justify.BottomRight ? shiftY : 0;
    double shiftRht = corner == Justify.TopRight || corner == Justify.BottomRight ? shiftX : 0;
    double shiftLft = corner == Justify.BottomLeft || corner == Justify.TopLeft ? shiftX : 0;

    long sheetHor = Math.round((printRht - printLft) / scale + shiftRht + shiftLft);
    long sheetVer = Math.round((printTop - printBtm) / scale + shiftTop + shiftBtm);

    return new long[] { sheetHor, sheetVer };
  }

  /**
   * Moves the sheet relative to the printout. With a null corner the printout is centred in the
   * area inside the margins. Otherwise the sheet sides at the corner are placed shift paper units
   * beyond the printout, and margins are ignored. Example for BottomLeft: printout bottom 100,
   * sheet bottom 80 and shift 5 at scale 2 give w.y = 100 - 80 - 10 = 10, so the sheet bottom
   * lands at 90.
   */
  public void changeSheetPosition(Justify corner, int x, int y)
  {
    Point2D.Double w = new Point2D.Double(0, 0);

    Boundary frameBox = getFrameItemsBoundary(printData.getScale());
    double shiftX = x * printData.getScale();
    double shiftY = y * printData.getScale();

    double frameTop = frameBox != null
        && frameBox.yMax > viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y ? frameBox.yMax
        : viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y;
    double frameBtm = frameBox != null
        && frameBox.yMin < viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y ? frameBox.yMin
        : viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y;
    double frameRht = frameBox != null
        && frameBox.xMax > viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x ? frameBox.xMax
        : viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x;
    double frameLft = frameBox != null
        && frameBox.xMin < viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x ? frameBox.xMin
        : viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x;

    if (corner == null)
    {
      Point2D.Double frameCenter = new Point2D.Double((frameRht + frameLft) / 2,
          (frameTop + frameBtm) / 2);

      double marginTop = printData.getMarginTop(printData.getChoosenFormat(),
          printData.getOrientation()) * printData.getScale();
      double marginBtm = printData.getMarginBottom(printData.getChoosenFormat(),
          printData.getOrientation()) * printData.getScale();
      double marginRht = printData.getMarginRight(printData.getChoosenFormat(),
          printData.getOrientation()) * printData.getScale();
      double marginLft = printData.getMarginLeft(printData.getChoosenFormat(),
          printData.getOrientation()) * printData.getScale();

      Point2D.Double availCenter = new Point2D.Double((sheetPoints[PrintoutControl.Justify.RightCenter
          .ordinal()].x
          - marginRht + sheetPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x + marginLft) / 2,
          (sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()].y - marginTop
              + sheetPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y + marginBtm) / 2);
      w.x = frameCenter.x - availCenter.x;
      w.y = frameCenter.y - availCenter.y;
    }
    else
    {
      if (corner == Justify.BottomLeft || corner == Justify.BottomRight)
        w.y = frameBtm - sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y - shiftY;
      else
        w.y = frameTop - sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].y + shiftY;

      if (corner == Justify.BottomLeft || corner == Justify.TopLeft)
        w.x = frameLft - sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x - shiftX;
      else
        w.x = frameRht - sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()].x + shiftX;
    }

    // w is measured in the sheet's unrotated frame. Moving the sheet also moves the rotation
    // pivot, so sheet points get w rotated (v) while view points get v - w. A view point renders
    // at R(p - c) + c; with c moved by v and p by v - w it renders at R(p - w - c) + c + v, which
    // is the same place, so only the sheet moves on the map.
    Point2D.Double v = new Point2D.Double();
    AffineTransform.getRotateInstance(this.printData.getCurrentAngle()).transform(w, v);

    for (int idx = 0; idx < this.sheetPoints.length; idx++)
    {
      this.sheetPoints[idx].x += v.x;
      this.sheetPoints[idx].y += v.y;
      this.viewPoints[idx].x += v.x - w.x;
      this.viewPoints[idx].y += v.y - w.y;
    }
  }

  /**
   * Finds the scale at which the view plus its frame overhang fills the room left on the sheet. It
   * iterates because overhang, margins and sheet size all change with scale, resizing a scratch
   * copy of the sheet with changeScale on each pass. Example: a view 400 high with room 200 at
   * scale 2 gives 4; the sheet then doubles, the next pass yields 4 again and the loop stops.
   * Returns null when the first pass finds no room, and stops after 100 passes.
   */
  public Double getNewScale(Justify corner, int x, int y, double oldScale)
  {
    Double newScale = null;
    Point2D.Double[] areaPoints = new Point2D.Double[8];
    for (int idx = 0; idx < this.sheetPoints.length; idx++)
      areaPoints[idx] = new Point2D.Double(sheetPoints[idx].x, sheetPoints[idx].y);

    for (int i = 0; i < 100; i++)
    {
      Boundary frameBox = getFrameItemsBoundary(oldScale);

      double frameTop = frameBox != null
          && frameBox.yMax > viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y ? frameBox.yMax
          - viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y
          : 0.0;
      double frameBtm = frameBox != null
          && frameBox.yMin < viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y ? viewPoints[PrintoutControl.Justify.BottomCenter
          .ordinal()].y
          - frameBox.yMin
          : 0.0;
      double frameRht = frameBox != null
          && frameBox.xMax > viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x ? frameBox.xMax
          - viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x
          : 0.0;
      double frameLft = frameBox != null
          && frameBox.xMin < viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x ? viewPoints[PrintoutControl.Justify.LeftCenter
          .ordinal()].x
          - frameBox.xMin
          : 0.0;

      double marginTop = printData.getMarginTop(printData.getChoosenFormat(),
          printData.getOrientation()) * oldScale;
      double marginBtm = printData.getMarginBottom(printData.getChoosenFormat(),
          printData.getOrientation()) * oldScale;
      double marginRht = printData.getMarginRight(printData.getChoosenFormat(),
          printData.getOrientation()) * oldScale;
      double marginLft = printData.getMarginLeft(printData.getChoosenFormat(),
          printData.getOrientation()) * oldScale;

      double shiftX = x * oldScale;
      double shiftY = y * oldScale;

      double availTop = (corner == Justify.TopLeft || corner == Justify.TopRight ? areaPoints[PrintoutControl.Justify.TopCenter
          .ordinal()].y
          - shiftY
          : areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].y - marginTop)
          - frameTop;
      double availBtm = (corner == Justify.BottomLeft || corner == Justify.BottomRight ? areaPoints[PrintoutControl.Justify.BottomCenter
          .ordinal()].y
          + shiftY
          : areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y + marginBtm)
          + frameBtm;
      double availRht = (corner == Justify.TopRight || corner == Justify.BottomRight ? areaPoints[PrintoutControl.Justify.RightCenter
          .ordinal()].x
          - shiftX
          : areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].x - marginRht)
          - frameRht;
      double availLft = (corner == Justify.BottomLeft || corner == Justify.TopLeft ? areaPoints[PrintoutControl.Justify.LeftCenter
          .ordinal()].x
          + shiftX
          : areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x + marginLft)
          + frameLft;

      // Written as negations so that NaN coordinates also end the loop; the last scale found so
      // far is returned.
      if (!(availTop > availBtm) || !(availRht > availLft))
        break;

      double availVer = availTop - availBtm;
      double availHor = availRht - availLft;
      double viewVer = (viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y - viewPoints[PrintoutControl.Justify.BottomCenter
          .ordinal()].y);
      double viewHor = (viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x - viewPoints[PrintoutControl.Justify.LeftCenter
          .ordinal()].x);
      // The larger of the two ratios wins so that both directions fit.
      Double tmpScale = new Double(Math.max(viewVer / availVer, viewHor / availHor) * oldScale);
      if (newScale != null && newScale.doubleValue() == tmpScale.doubleValue())
        break;
      newScale = tmpScale;
      changeScale(areaPoints, corner, x, y, oldScale, newScale);
      oldScale = tmpScale;
    }

    return newScale;
  }

  /**
   * Zmiana skali
   * 
   */
  private boolean changeScale(Point2D.Double[] areaPoints, Justify corner, int x, int y,
      double oldScale, double newScale)
  {
    // Scales the half-extents of areaPoints by newScale/oldScale about the real sheet centre and
    // rewrites all eight points. Returns false and leaves the points unchanged when the result has
    // no positive width and height, as with a zero, negative or NaN scale.
    Point2D.Double sheetCenter = getSheetCenter();

    // wylicz współrzędne wierzhołków arkusza w nowej skali
    double halfHor = (areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].x -
        areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x)
        / 2 * newScale / oldScale;
    double halfVer = (areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].y - areaPoints[PrintoutControl.Justify.BottomCenter
        .ordinal()].y)
        / 2 * newScale / oldScale;
    double sheetTop = sheetCenter.y + halfVer;
    double sheetBtm = sheetCenter.y - halfVer;
    double sheetRht = sheetCenter.x + halfHor;
    double sheetLft = sheetCenter.x - halfHor;

    boolean isFitPossible = sheetTop > sheetBtm && sheetRht > sheetLft;
    if (isFitPossible)
    {

      areaPoints[PrintoutControl.Justify.TopRight.ordinal()].y = sheetTop;
      areaPoints[PrintoutControl.Justify.TopLeft.ordinal()].y = sheetTop;
      areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].y = sheetTop;
      areaPoints[PrintoutControl.Justify.BottomRight.ordinal()].y = sheetBtm;
      areaPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y = sheetBtm;
      areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y = sheetBtm;

      areaPoints[PrintoutControl.Justify.TopRight.ordinal()].x = sheetRht;
      areaPoints[PrintoutControl.Justify.BottomRight.ordinal()].x = sheetRht;
      areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].x = sheetRht;
      areaPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x = sheetLft;
      areaPoints[PrintoutControl.Justify.TopLeft.ordinal()].x = sheetLft;
      areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x = sheetLft;

      double t = 0;
      areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].y = t = (areaPoints[PrintoutControl.Justify.TopCenter
          .ordinal()].y + areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y) / 2;
      areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].y = t;

      areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].x = t = (areaPoints[PrintoutControl.Justify.RightCenter
          .ordinal()].x + areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x) / 2;
      areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].x = t;
    }
    return isFitPossible;
  }

  /**
   * Keeps the map display on the sheet after a scale change. The document's view boundary is
   * shifted by the movement of the sheet centre and resized about the new centre. The step count
   * mul is (newScale/oldScale - 1) / 0.2, so doubling the scale passes 5.
   */
  private void fitCoorSystemToScale(Point2D.Double oldSheetCenter, Point2D.Double newSheetCenter,
      double oldScale, double newScale)
  {
    CoordinateTransform coorSystem = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem;
    FlaggedBoundary boundary = coorSystem.getBoundary();
    boundary.shiftByVector(newSheetCenter.x - oldSheetCenter.x, newSheetCenter.y - oldSheetCenter.y);

    final double resizeFactor = 0.2;
    final double stepSize = 0.2;
    double mul = (newScale / oldScale - 1) / stepSize;
    boundary.resizeByAtPoint(resizeFactor, mul, newSheetCenter.x, newSheetCenter.y);
    GimDefaultImpl.getInstance().getDocument().mapEventAdapter.setViewToBoundary(boundary, true);
  }

  /**
   * Order matters here. The old centre is captured before changeScale, the sheet is then
   * re-anchored to the printout, and only then is the map display moved by the centre difference.
   * Nothing changes when the new size is not positive.
   */
  public boolean fitSheetToScale(Justify corner, int x, int y, double oldScale, double newScale)
  {
    Point2D.Double oldSheetCenter = getSheetCenter();
    boolean isFitPossible = changeScale(sheetPoints, corner, x, y, oldScale, newScale);
    if (isFitPossible)
    {
      changeSheetPosition(corner, x, y);
      Point2D.Double newSheetCenter = getSheetCenter();
      fitCoorSystemToScale(oldSheetCenter, newSheetCenter, oldScale, newScale);
    }
    return isFitPossible;
  }

  /**
   * Resizes the view so that view plus frame overhang fills the sheet's free area, then moves the
   * sheet around it. The free area is the sheet minus margins, except on sides touching the
   * corner, where the shift is used instead. The new view is centred on the old printout centre,
   * and the sheet then gets the same v and v - w move as in changeSheetPosition. Returns false and
   * changes nothing when either area is empty.
   */
  public boolean fitViewToSheet(Justify corner, int x, int y)
  {
    double marginTop = printData.getMarginTop(printData.getChoosenFormat(),
        printData.getOrientation()) * this.getScale();
    double marginBtm = printData.getMarginBottom(printData.getChoosenFormat(),
        printData.getOrientation()) * this.getScale();
    double marginRht = printData.getMarginRight(printData.getChoosenFormat(),
        printData.getOrientation()) * this.getScale();
    double marginLft = printData.getMarginLeft(printData.getChoosenFormat(),
        printData.getOrientation()) * this.getScale();

    double shiftX = x * printData.getScale();
    double shiftY = y * printData.getScale();

    double availTop = sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()].y
        - (corner == Justify.TopLeft || corner == Justify.TopRight ? shiftY : marginTop);
    double availBtm = sheetPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y
        + (corner == Justify.BottomLeft || corner == Justify.BottomRight ? shiftY : marginBtm);
    double availRht = sheetPoints[PrintoutControl.Justify.RightCenter.ordinal()].x
        - (corner == Justify.TopRight || corner == Justify.BottomRight ? shiftX : marginRht);
    double availLft = sheetPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x
        + (corner == Justify.BottomLeft || corner == Justify.TopLeft ? shiftX : marginLft);

    boolean isFitPossible = availTop > availBtm && availRht > availLft;
    if (isFitPossible)
    {
      Boundary frameBoundary = getFrameItemsBoundary(printData.getScale());
      Point2D.Double printoutCenter = getPrintoutCenter(frameBoundary);
      double availHalfVer = (availTop - availBtm) / 2;
      double availHalfHor = (availRht - availLft) / 2;
      Boundary printoutToView = getPrintoutToView(frameBoundary);

      double viewTop = printoutCenter.y + availHalfVer - printoutToView.yMax;
      double viewBtm = printoutCenter.y - availHalfVer + printoutToView.yMin;
      double viewRht = printoutCenter.x + availHalfHor - printoutToView.xMax;
      double viewLft = printoutCenter.x - availHalfHor + printoutToView.xMin;

      isFitPossible = viewTop > viewBtm && viewRht > viewLft;
      if (isFitPossible)
      {

        viewPoints[PrintoutControl.Justify.TopRight.ordinal()].y = viewTop;
        viewPoints[PrintoutControl.Justify.TopLeft.ordinal()].y = viewTop;
        viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y = viewTop;
        viewPoints[PrintoutControl.Justify.BottomRight.ordinal()].y = viewBtm;
        viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y = viewBtm;
        viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y = viewBtm;

        viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x = viewRht;
        viewPoints[PrintoutControl.Justify.BottomRight.ordinal()].x = viewRht;
        viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x = viewRht;
        viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x = viewLft;
        viewPoints[PrintoutControl.Justify.TopLeft.ordinal()].x = viewLft;
        viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x = viewLft;

        double t = 0;
        viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].y = t = (viewPoints[PrintoutControl.Justify.TopCenter
            .ordinal()].y + viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y) / 2;
        viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].y = t;

        viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].x = t = (viewPoints[PrintoutControl.Justify.RightCenter
            .ordinal()].x + viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x) / 2;
        viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].x = t;

        Point2D.Double w = new Point2D.Double(0, 0);

        // For a null or bottom corner the sheet's top edge is placed one margin above the new
        // printout top; for top corners its bottom edge is placed one margin below the printout.
        if (corner == null || corner == Justify.BottomLeft || corner == Justify.BottomRight)
          w.y = printoutCenter.y + availHalfVer + marginTop
              - sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()].y;
        else
          w.y = printoutCenter.y - availHalfVer - marginBtm
              - sheetPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y;

        // Likewise, for a null or left corner the right edge is placed one margin beyond the
        // printout; for right corners the left edge is.
        if (corner == null || corner == Justify.BottomLeft || corner == Justify.TopLeft)
          w.x = printoutCenter.x + availHalfHor + marginRht
              - sheetPoints[PrintoutControl.Justify.RightCenter.ordinal()].x;
        else
          w.x = printoutCenter.x - availHalfHor - marginLft
              - sheetPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x;

        Point2D.Double v = new Point2D.Double();
        AffineTransform.getRotateInstance(this.printData.getCurrentAngle()).transform(w, v);

        for (int idx = 0; idx < this.sheetPoints.length; idx++)
        {
          this.sheetPoints[idx].x += v.x;
          this.sheetPoints[idx].y += v.y;
          this.viewPoints[idx].x += v.x - w.x;
          this.viewPoints[idx].y += v.y - w.y;
        }
      }
    }
    return isFitPossible;
  }

  /**
   * Current paper size in paper units: the unrotated sheet extent divided by scale and rounded,
   * width first.
   */
  public long[] getSheetSize()
  {
    double scale = printData.getScale();

    return new long[] {
        Math.round((sheetPoints[PrintoutControl.Justify.RightCenter.ordinal()].x - sheetPoints[PrintoutControl.Justify.LeftCenter
            .ordinal()].x)
            / scale),
        Math.round((sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()].y - sheetPoints[PrintoutControl.Justify.BottomCenter
            .ordinal()].y)
            / scale) };
  }

  /**
   * Box that must fit on the paper. Each side of the unrotated view is pushed out to the
   * frame-item boundary where that reaches further; a null frame boundary gives the view itself.
   */
  public Boundary getPrintoutBoundary(Boundary frameBoundary)
  {
    double printTop = frameBoundary != null
        && frameBoundary.yMax > viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y ? frameBoundary.yMax
        : viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y;
    double printBtm = frameBoundary != null
        && frameBoundary.yMin < viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y ? frameBoundary.yMin
        : viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y;
    double printRht = frameBoundary != null
        && frameBoundary.xMax > viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x ? frameBoundary.xMax
        : viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x;
    double printLft = frameBoundary != null
        && frameBoundary.xMin < viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x ? frameBoundary.xMin
        : viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x;
    return new Boundary(printLft, printBtm, printRht, printTop);
  }

  public long[] getPrintoutSize()
  {
    double scale = printData.getScale();

    Boundary frameBoundary = getFrameItemsBoundary(scale);
    Boundary printoutBoundary = getPrintoutBoundary(frameBoundary);

    return new long[] { Math.round((printoutBoundary.xMax - printoutBoundary.xMin) / scale),
        Math.round((printoutBoundary.yMax - printoutBoundary.yMin) / scale) };
  }

  public Point2D.Double getPrintoutCenter(Boundary frameBoundary)
  {
    Boundary printoutBoundary = getPrintoutBoundary(frameBoundary);
    return new Point2D.Double((printoutBoundary.xMax + printoutBoundary.xMin) / 2,
        (printoutBoundary.yMax + printoutBoundary.yMin) / 2);
  }

  /**
   * Per-side overhang of frame items beyond the view, never negative. xMin holds the left, yMin
   * the bottom, xMax the right and yMax the top overhang. Example: a frame top of 120 over a view
   * top of 100 gives yMax 20.
   */
  public Boundary getPrintoutToView(Boundary frameBoundary)
  {
    return new Boundary(frameBoundary != null
        && frameBoundary.xMin < viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x ? viewPoints[PrintoutControl.Justify.LeftCenter
        .ordinal()].x
        - frameBoundary.xMin
        : 0, frameBoundary != null
        && frameBoundary.yMin < viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y ? viewPoints[PrintoutControl.Justify.BottomCenter
        .ordinal()].y
        - frameBoundary.yMin
        : 0, frameBoundary != null
        && frameBoundary.xMax > viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x ? frameBoundary.xMax
        - viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x
        : 0, frameBoundary != null
        && frameBoundary.yMax > viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y ? frameBoundary.yMax
        - viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y
        : 0);
  }

  /**
   * Returns six values: width and height in paper units, then lower-left x, y and upper-right x, y
   * truncated toward zero. With a user-selected area, the area's rotated bounding box is used
   * instead of the unrotated view points.
   */
  public long[] getViewSize()
  {
    double scale = printData.getScale();
    Area area = printData.getSelectedArea();
    if (area == null)
    {
      return new long[] {
          Math.round((viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x - viewPoints[PrintoutControl.Justify.LeftCenter
              .ordinal()].x)
              / scale),
          Math.round((viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y - viewPoints[PrintoutControl.Justify.BottomCenter
              .ordinal()].y)
              / scale),
          (long) viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
          (long) viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y,
          (long) viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x,
          (long) viewPoints[PrintoutControl.Justify.TopRight.ordinal()].y };
    }
    Rectangle2D rect = area.getBounds2D();

    return new long[] { Math.round(rect.getWidth() / scale),
        Math.round(rect.getHeight() / scale), (long) rect.getMinX(),
        (long) rect.getMinY(), (long) rect.getMaxX(), (long) rect.getMaxY() };
  }

  /**
   * The order is xMin, yMin, xMax, yMax, taken from the selected area's bounds when one exists.
   */
  public double[] getViewCoords()
  {
    Area area = this.printData.getSelectedArea();
    if (area == null)
    {
      return new double[] { viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
          viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y,
          viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x,
          viewPoints[PrintoutControl.Justify.TopRight.ordinal()].y };
    }
    Rectangle2D rect = area.getBounds2D();
    return new double[] { rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY() };
  }

  /**
   * Maps a map point into the sheet's unrotated frame by turning it by -angle about the sheet
   * centre. rotateVector below does the same for a displacement, without a pivot.
   */
  private Point2D.Double rotatePoint(double x, double y)
  {
    Point2D.Double resultPoint = new Point2D.Double();
    Point2D.Double midPoint = this.getSheetCenter();
    AffineTransform.getRotateInstance(-printData.getCurrentAngle(), midPoint.x, midPoint.y)
        .transform(new Point2D.Double(x, y), resultPoint);
    return resultPoint;
  }

  private Point2D.Double rotateVector(double x, double y)
  {
    Point2D.Double resultPoint = new Point2D.Double();
    AffineTransform.getRotateInstance(-printData.getCurrentAngle())
        .transform(new Point2D.Double(x, y), resultPoint);
    return resultPoint;
  }

  public Area getViewBoundsArea()
  {
    Point2D.Double midPoint = this.getSheetCenter();
    AffineTransform rotate = AffineTransform.getRotateInstance(printData.getCurrentAngle(),
        midPoint.x, midPoint.y);
    Path2D.Double path2D = new Path2D.Double();
    path2D.moveTo(viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x,
        viewPoints[PrintoutControl.Justify.TopRight.ordinal()].y);
    path2D.lineTo(viewPoints[PrintoutControl.Justify.BottomRight.ordinal()].x,
        viewPoints[PrintoutControl.Justify.BottomRight.ordinal()].y);
    path2D.lineTo(viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
        viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y);
    path2D.lineTo(viewPoints[PrintoutControl.Justify.TopLeft.ordinal()].x,
        viewPoints[PrintoutControl.Justify.TopLeft.ordinal()].y);
    path2D.closePath();
    return new Area(path2D.createTransformedShape(rotate));
  }

  /**
   * Poprzedni obszar widoku; wyliczany wg. opcjonalnie ustawionych wartości.
   */
  public Area getBeforeDragViewBoundsArea()
  {
    // Requires beforeDragViewPoints to be set, which draw checks. Centre and angle are captured on
    // the first call after a drag starts and then reused, so the old view's outline stays where it
    // was while the sheet is moved or rotated.
    Point2D.Double midPoint = null;
    if (this.beforeDragCenter == null)
    {
      Point2D.Double center = this.getSheetCenter();
      midPoint = new Point2D.Double(center.x, center.y);
      this.beforeDragCenter = midPoint;
    }
    else
      midPoint = this.beforeDragCenter;
    if (this.beforeDragAngle == null)
      this.beforeDragAngle = printData.getCurrentAngle();

    AffineTransform rotate = AffineTransform.getRotateInstance(this.beforeDragAngle, midPoint.x,
        midPoint.y);
    Path2D.Double path2D = new Path2D.Double();
    path2D.moveTo(this.beforeDragViewPoints[PrintoutControl.Justify.TopRight.ordinal()].x,
        this.beforeDragViewPoints[PrintoutControl.Justify.TopRight.ordinal()].y);
    path2D.lineTo(this.beforeDragViewPoints[PrintoutControl.Justify.BottomRight.ordinal()].x,
        this.beforeDragViewPoints[PrintoutControl.Justify.BottomRight.ordinal()].y);
    path2D.lineTo(this.beforeDragViewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
        this.beforeDragViewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y);
    path2D.lineTo(this.beforeDragViewPoints[PrintoutControl.Justify.TopLeft.ordinal()].x,
        this.beforeDragViewPoints[PrintoutControl.Justify.TopLeft.ordinal()].y);
    path2D.closePath();
    return new Area(path2D.createTransformedShape(rotate));
  }

  public Area getViewArea()
  {
    // A user-selected area, when present, replaces the rectangular view wherever this is used,
    // including clipping and printing.
    Area area = printData.getSelectedArea();
    if (area == null)
      area = getViewBoundsArea();
    return area;
  }

  public Area getPrintoutArea()
  {
    // Printout (view plus frame overhang) turned with the sheet.
    Point2D.Double midPoint = this.getSheetCenter();
    AffineTransform rotate = AffineTransform.getRotateInstance(printData.getCurrentAngle(),
        midPoint.x, midPoint.y);

    double scale = printData.getScale();

    Boundary frameBoundary = getFrameItemsBoundary(scale);
    Boundary printoutBoundary = getPrintoutBoundary(frameBoundary);

    Path2D.Double path2D = new Path2D.Double();
    path2D.moveTo(printoutBoundary.xMax, printoutBoundary.yMax);
    path2D.lineTo(printoutBoundary.xMax, printoutBoundary.yMin);
    path2D.lineTo(printoutBoundary.xMin, printoutBoundary.yMin);
    path2D.lineTo(printoutBoundary.xMin, printoutBoundary.yMax);
    path2D.closePath();
    return new Area(path2D.createTransformedShape(rotate));
  }

  public Area getSheetArea()
  {
    // Each call builds a new Area, so callers such as getShape can modify the result freely.
    Point2D.Double midPoint = this.getSheetCenter();
    AffineTransform rotate = AffineTransform.getRotateInstance(printData.getCurrentAngle(),
        midPoint.x, midPoint.y);
    Path2D.Double path2D = new Path2D.Double();
    path2D.moveTo(sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].x,
        sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].y);
    path2D.lineTo(sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()].x,
        sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()].y);
    path2D.lineTo(sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
        sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y);
    path2D.lineTo(sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()].x,
        sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()].y);
    path2D.closePath();
    return new Area(path2D.createTransformedShape(rotate));
  }

  /**
   * Snap distance in pixels: 2% of the larger screen side, set once in the static block at the
   * end. getStickWidth converts it to map units. Example: a 1920 by 1080 screen gives 38.4 pixels,
   * which is 19.2 map units at 0.5 map units per pixel.
   */
  private static double stickWidth = Double.NaN;

  /**
   * Drag distance accumulated while a printout edge is held at a margin line; reset at drag end.
   */
  private double cx = 0.0;
  private double cy = 0.0;

  private double getStickWidth()
  {
    return stickWidth * GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getOnePixelSize();
  }

  /**
   * Cycles modes. A click outside both sheet and printout gives NONE. SHEET goes to VIEW, and NONE
   * to VIEW, when the view may be moved or resized; otherwise both stay on or become SHEET. VIEW
   * goes to SHEET. The new mode is announced, and the event is always reported as handled.
   */
  @Override
  public boolean shapeDoubleClicked(double x, double y)
  {
    if (isActive(GimDefaultImpl.getInstance().getDocument().getTagStackControl()))
    {
      Area sheetArea = getSheetArea();
      Area printArea = getPrintoutArea();

      if (!sheetArea.contains(x, y) && !printArea.contains(x, y))
        mode = Mode.NONE;
      else
        if (mode == Mode.SHEET && (printData.isViewMoveAllowed() || printData.isViewResizeAllowed()))
          mode = Mode.VIEW;
        else
          if (mode == Mode.VIEW)
            mode = Mode.SHEET;
          else
            if (mode == Mode.NONE)
            {
              if (printData.isViewMoveAllowed() || printData.isViewResizeAllowed())
                mode = Mode.VIEW;
              else
                mode = Mode.SHEET;
            }
      if (mode == Mode.SHEET)
        notifyApp(IAppPrintoutControl.NotifyType.MOVE_SHEET_AVAILABLE);
      else
        if (mode == Mode.VIEW)
          notifyApp(IAppPrintoutControl.NotifyType.MOVE_VIEW_AVAILABLE);
        else
          if (mode == Mode.NONE)
            notifyApp(IAppPrintoutControl.NotifyType.NO_ACTION_ACTIVE);
    }

    return true;
  }

  @Override
  public void deactivate(TagStackControlGIM tagStack, SelectionControlListener newTag)
  {
    // Gives way only to exclusive tools; any other new tool runs alongside this one.
    if (tagStack.isExclusive(newTag.getClass()))
      super.deactivate(tagStack, newTag);
  }

  @Override
  public void activate(TagStackControlGIM tagStack)
  {
    // Re-announces the current mode; notifyApp drops it when it equals the last state sent.
    if (mode == Mode.SHEET)
      notifyApp(IAppPrintoutControl.NotifyType.MOVE_SHEET_AVAILABLE);
    else
      if (mode == Mode.VIEW)
        notifyApp(IAppPrintoutControl.NotifyType.MOVE_VIEW_AVAILABLE);
      else
        notifyApp(IAppPrintoutControl.NotifyType.NO_ACTION_ACTIVE);
  }

  /*
   * Obraca punkt o kąt arkusza i zamienia współrzędne x i y miejscami.
   */
  private Point2D.Double rotateAndSwitchXY(Point2D.Double point)
  {
    // The turn is by +angle, so a stored unrotated point comes out in map coordinates before the
    // swap.
    Point2D.Double retPoint = rotatePoint(point, getSheetCenter(), printData.getCurrentAngle());
    double t = retPoint.x;
    retPoint.x = retPoint.y;
    retPoint.y = t;
    return retPoint;
  }

  public PrintSettingsEvent getPrintSettingsEvent()
  {
    // Crosses are recomputed first so the event matches the current view. Crosses are already in
    // map coordinates and only have x and y swapped; view corners go in the order lower-left,
    // upper-left, upper-right, lower-right.
    refreshCrosses();
    Point2D leftBottomCross = lowerCross != null ? new Point2D.Double(lowerCross.y, lowerCross.x) : null;
    Point2D rightTopCross = upperCross != null ? new Point2D.Double(upperCross.y, upperCross.x) : null;
    Point2D[] boundsPoints = { rotateAndSwitchXY(viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()]),
        rotateAndSwitchXY(viewPoints[PrintoutControl.Justify.TopLeft.ordinal()]),
        rotateAndSwitchXY(viewPoints[PrintoutControl.Justify.TopRight.ordinal()]),
        rotateAndSwitchXY(viewPoints[PrintoutControl.Justify.BottomRight.ordinal()]) };
    return new PrintSettingsEvent(this, boundsPoints, null, leftBottomCross, rightTopCross);
  }

  public static final float marginMM = 2.0f;

  @Override
  public boolean shapeDragEnd(double x, double y)
  {
    boolean wasSymbolDraggEnd = true;
    // Drag state is cleared first so the next drag takes a new snapshot. Without a symbol tag and
    // with an active mode, descriptions are moved automatically and the settings are pushed to
    // PrintData. The handles under the release point then decide whether rotate, stretch or move
    // is announced. With a symbol tag, the symbol controller finishes the drag. Frame variables
    // are updated whenever a mode was active.
    this.beforeDragViewPoints = null;
    this.beforeDragCenter = null;
    this.beforeDragAngle = null;
    cx = 0.0;
    cy = 0.0;

    GiDocument doc = GimDefaultImpl.getInstance().getDocument();
    boolean isDragged = mode != Mode.NONE;

    if (!symbolMoveControl.isTagDefined())
    {
      if (isDragged)
      {
        moveGlyphsAuto();
System.out.println("End of drag!");
        printData.printSettingsChanged(getPrintSettingsEvent(), true);
        if (mode == Mode.SHEET && printData.isSheetRotationAllowed())
        {
          boolean isOver = false;
          // The loop stops at the first handle under the pointer.
          for (int idx = 0; idx < sheetRegions.length; idx++)
          {
            isOver |= sheetRegions[idx].contains(x, y,
                doc.mapObjectBag.coordinateSystem, this.getSheetCenter(), printData.getCurrentAngle());
            if (isOver)
              break;
          }
          if (isOver)
            notifyApp(IAppPrintoutControl.NotifyType.ROTATE_AVAILABLE);
          else
            notifyApp(IAppPrintoutControl.NotifyType.MOVE_SHEET_AVAILABLE);
        }
        else
        {
          if (mode == Mode.VIEW && printData.isViewResizeAllowed())
          {
            boolean isOver = false;
            for (int idx = 0; idx < viewRegions.length; idx++)
            {
              isOver |= viewRegions[idx].contains(x, y,
                  doc.mapObjectBag.coordinateSystem, this.getSheetCenter(), printData.getCurrentAngle());
              if (isOver)
                break;
            }
            if (isOver)
              notifyApp(IAppPrintoutControl.NotifyType.STRETCH_AVAILABLE);
            else
              notifyApp(IAppPrintoutControl.NotifyType.MOVE_VIEW_AVAILABLE);

            printData.viewSizeChanged();
          }
        }
      }
    }
    else
    {
      wasSymbolDraggEnd = symbolMoveControl.shapeDragEnd(x, y);
    }

    if (isDragged)
    {
      printData.updateFrameVariables(false);
    }

    // True when a mode was active or the symbol controller reports the drag.
    return isDragged || wasSymbolDraggEnd;
  }

  @Override
  public boolean shapeDragged(double x, double y, double dx, double dy)
  {
    // Snapshots the view on the first drag event for the ghost outline. In VIEW mode a hovered
    // edge or corner handle drags that edge, snapping to the margin line and never passing the
    // opposite edge; otherwise the whole view moves. In SHEET mode a hovered rotation handle turns
    // the sheet; otherwise the sheet moves. PrintData and its text fields are then refreshed, and
    // unless the view is unrestricted the sheet is re-anchored to the printout. Always returns
    // false.
    if (this.beforeDragViewPoints == null)
    {
      this.beforeDragViewPoints = new Point2D.Double[] {
          new Point2D.Double(viewPoints[0].x, viewPoints[0].y),
          new Point2D.Double(viewPoints[1].x, viewPoints[1].y),
          new Point2D.Double(viewPoints[2].x, viewPoints[2].y),
          new Point2D.Double(viewPoints[3].x, viewPoints[3].y),
          new Point2D.Double(viewPoints[4].x, viewPoints[4].y),
          new Point2D.Double(viewPoints[5].x, viewPoints[5].y),
          new Point2D.Double(viewPoints[6].x, viewPoints[6].y),
          new Point2D.Double(viewPoints[7].x, viewPoints[7].y) };
    }

    GiDocument doc = GimDefaultImpl.getInstance().getDocument();
    if (isActive(doc.getTagStackControl()))
    {
      Format.Orientation orientation = printData.getOrientation();

      if (!symbolMoveControl.isTagDefined())
      {
        // The pointer is moved into the sheet's unrotated frame so it can be compared with stored
        // edge coordinates.
        Point2D.Double transPoint = rotatePoint(x, y);
        double tx = transPoint.x;
        double ty = transPoint.y;
        boolean wasResized = false;
        if (mode == Mode.VIEW)
        {
          Boundary frameBoundary = getFrameItemsBoundary(printData.getScale());
          Boundary printoutBoundary = getPrintoutBoundary(frameBoundary);
          Boundary printoutToView = getPrintoutToView(frameBoundary);

          if (printData.isViewMoveAllowed())
          {
            // Corner handles belong both to a top or bottom group and to a right or left group, so
            // dragging a corner moves two edges.
            if (viewRegions[PrintoutControl.Justify.TopCenter.ordinal()].isOver
                || viewRegions[PrintoutControl.Justify.TopLeft.ordinal()].isOver
                || viewRegions[PrintoutControl.Justify.TopRight.ordinal()].isOver)
            {
              // Snap target is the sheet top minus the top margin and the frame overhang. Example:
              // top 1000, margin 10 at scale 2 and overhang 30 give 950. ty = 960 with a 19.2 snap
              // distance becomes 950, while ty = 980 stays, so the edge may still pass the margin
              // line.
              double top = sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()].y
                  - printData.getMarginTop(printData.getChoosenFormat(), orientation) * this.getScale()
                  - printoutToView.yMax;
              if (ty > top && ty - top < getStickWidth())
                ty = top;
              // The top edge may not drop below the bottom edge; a zero height is allowed.
              if (ty < viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y)
                ty = viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y;

              viewPoints[PrintoutControl.Justify.TopRight.ordinal()].y = ty;
              viewPoints[PrintoutControl.Justify.TopLeft.ordinal()].y = ty;
              viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y = ty;
              viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].y = (viewPoints[PrintoutControl.Justify.BottomCenter
                  .ordinal()].y + ty) / 2;
              viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].y = (viewPoints[PrintoutControl.Justify.BottomCenter
                  .ordinal()].y + ty) / 2;

              wasResized = true;
            }
            else
              if (viewRegions[PrintoutControl.Justify.BottomCenter.ordinal()].isOver
                  || viewRegions[PrintoutControl.Justify.BottomLeft.ordinal()].isOver
                  || viewRegions[PrintoutControl.Justify.BottomRight.ordinal()].isOver)
              {
                double btm = sheetPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y
                    + printData.getMarginBottom(printData.getChoosenFormat(), orientation) * this.getScale()
                    + printoutToView.yMin;
                if (ty < btm && btm - ty < getStickWidth())
                  ty = btm;
                if (ty > viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y)
                  ty = viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].y;

                viewPoints[PrintoutControl.Justify.BottomRight.ordinal()].y = ty;
                viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].y = ty;
                viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y = ty;
                viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].y = (viewPoints[PrintoutControl.Justify.TopCenter
                    .ordinal()].y + ty) / 2;
                viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].y = (viewPoints[PrintoutControl.Justify.TopCenter
                    .ordinal()].y + ty) / 2;

                wasResized = true;
              }

            if (viewRegions[PrintoutControl.Justify.RightCenter.ordinal()].isOver
                || viewRegions[PrintoutControl.Justify.BottomRight.ordinal()].isOver
                || viewRegions[PrintoutControl.Justify.TopRight.ordinal()].isOver)
            {
              double rht = sheetPoints[PrintoutControl.Justify.RightCenter.ordinal()].x
                  - printData.getMarginRight(printData.getChoosenFormat(), orientation) * this.getScale()
                  - printoutToView.xMax;
              if (tx > rht && tx - rht < getStickWidth())
                tx = rht;
              if (tx < viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x)
                tx = viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x;

              viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x = tx;
              viewPoints[PrintoutControl.Justify.BottomRight.ordinal()].x = tx;
              viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x = tx;
              viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].x = (viewPoints[PrintoutControl.Justify.LeftCenter
                  .ordinal()].x + tx) / 2;
              viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].x = (viewPoints[PrintoutControl.Justify.LeftCenter
                  .ordinal()].x + tx) / 2;

              wasResized = true;
            }
            else
              if (viewRegions[PrintoutControl.Justify.LeftCenter.ordinal()].isOver
                  || viewRegions[PrintoutControl.Justify.TopLeft.ordinal()].isOver
                  || viewRegions[PrintoutControl.Justify.BottomLeft.ordinal()].isOver)
              {
                double lft = sheetPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x
                    + printData.getMarginLeft(printData.getChoosenFormat(), orientation) * this.getScale()
                    + printoutToView.xMin;
                if (tx < lft && lft - tx < getStickWidth())
                  tx = lft;
                if (tx > viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x)
                  tx = viewPoints[PrintoutControl.Justify.RightCenter.ordinal()].x;

                viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x = tx;
                viewPoints[PrintoutControl.Justify.TopLeft.ordinal()].x = tx;
                viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x = tx;
                viewPoints[PrintoutControl.Justify.TopCenter.ordinal()].x = (viewPoints[PrintoutControl.Justify.RightCenter
                    .ordinal()].x + tx) / 2;
                viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()].x = (viewPoints[PrintoutControl.Justify.RightCenter
                    .ordinal()].x + tx) / 2;

                wasResized = true;
              }

            // No edge handle is hovered, so the drag moves the whole view; the map delta is first
            // turned into the sheet frame.
            if (!wasResized)
            {
              transPoint = rotateVector(dx, dy);

              dx = transPoint.x;
              dy = transPoint.y;
              
              // Only in centred placement does each printout edge stick at its margin line.
              // Example: printout top 5 below the line and dy = 8 make cy = 8, within the snap
              // distance, so dy becomes 5 and the edge lands on the line. Later upward steps keep
              // dy at 0 until cy passes the line by more than the snap distance.
              if (printData.getCorner()==null)
              {
                double tmp = sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()].y
                    - printoutBoundary.yMax
                    - printData.getMarginTop(printData.getChoosenFormat(), orientation) * this.getScale();
                if (dy > tmp)
                {
                  this.cy += dy;
                  if (this.cy > tmp && this.cy - tmp < this.getStickWidth())
                    dy = tmp;
                }
                else
                {
                  tmp = sheetPoints[PrintoutControl.Justify.BottomCenter.ordinal()].y
                      - printoutBoundary.yMin
                      + printData.getMarginBottom(printData.getChoosenFormat(), orientation) * this.getScale();
                  if (dy < tmp)
                  {
                    this.cy += dy;
                    if (this.cy < tmp && tmp - this.cy < this.getStickWidth())
                      dy = tmp;
                  }
                  else
                    this.cy = 0.0;
                }

                tmp = sheetPoints[PrintoutControl.Justify.RightCenter.ordinal()].x
                    - printoutBoundary.xMax
                    - printData.getMarginRight(printData.getChoosenFormat(), orientation) * this.getScale();
                if (dx > tmp)
                {
                  this.cx += dx;
                  if (this.cx > tmp && this.cx - tmp < this.getStickWidth())
                    dx = tmp;
                }
                else
                {
                  tmp = sheetPoints[PrintoutControl.Justify.LeftCenter.ordinal()].x
                      - printoutBoundary.xMin
                      + printData.getMarginLeft(printData.getChoosenFormat(), orientation) * this.getScale();
                  if (dx < tmp)
                  {
                    this.cx += dx;
                    if (this.cx < tmp && tmp - this.cx < this.getStickWidth())
                      dx = tmp;
                  }
                  else
                    this.cx = 0.0;
                }
              }
              for (int idx = 0; idx < this.viewPoints.length; idx++)
              {
                viewPoints[idx].x += dx;
                viewPoints[idx].y += dy;
              }

              notifyApp(IAppPrintoutControl.NotifyType.MOVE_VIEW_STARTED);
            }
            else
              this.printData.viewSizeChanged();
          }
        }
        else
          if (mode == Mode.SHEET)
          {
            boolean isOver = false;
            if (printData.isSheetRotationAllowed())
            {
              int idx = 0;
              for (; !isOver && idx < sheetRegions.length; idx++)
                isOver |= sheetRegions[idx].isOver;

              // The angle grows by the change in the pointer's direction, seen from the sheet
              // centre, between the previous and the current position.
              if (isOver)
              {
                printData
                    .setCurrentAngle(printData.getCurrentAngle()
                        + VectorExt2D.getAngleX(new Point2D.Double(x, y),
                            this.getSheetCenter())
                        - VectorExt2D.getAngleX(new Point2D.Double(x - dx, y - dy),
                            this.getSheetCenter()));
                if(printData!=null)
                  this.printData.showCurrentAngle(printData.getCurrentAngle());
              }
            }
            if (!isOver)
            {
              // Moving the sheet points, and with them its centre, by the same map vector
              // translates the rotated sheet by exactly that vector.
              for (int idx = 0; idx < sheetPoints.length; idx++)
              {
                sheetPoints[idx].x += dx;
                sheetPoints[idx].y += dy;
              }
              // With view moves forbidden, the view gets d - R⁻¹d, which cancels the moved pivot
              // so its rendered position stays fixed on the map; otherwise the view travels with
              // the sheet.
              if (!printData.isViewMoveAllowed())
              {
                transPoint = rotateVector(dx, dy);
                dx = dx - transPoint.x;
                dy = dy - transPoint.y;
              }

              for (int idx = 0; idx < viewPoints.length; idx++)
              {
                viewPoints[idx].x += dx;
                viewPoints[idx].y += dy;
              }

              notifyApp(IAppPrintoutControl.NotifyType.MOVE_SHEET_STARTED);
            }
          }

        // Pushes the new geometry to PrintData; the text fields take xMin, xMax, yMin, yMax in
        // that order.
        this.printData.updateToPrintoutControlParameters();
        this.printData.setPageSizeToViewSize();
        double[] viewSize = this.getViewCoords();
        this.printData.updateTextViewTextFields(viewSize[0], viewSize[2], viewSize[1], viewSize[3],
            this.getScale(), true);
      }
      else
        symbolMoveControl.shapeDragged(x, y, dx, dy);

      // Runs after any drag, symbol drags included, so the sheet is pulled back into its corner or
      // centred placement around the printout.
      if (!printData.isViewUnrestricted())
      {
        Justify corner = printData.getCorner();
        int[] shift = printData.getShift();
        this.changeSheetPosition(corner, shift[0], shift[1]);
      }
    }

    return false;
  }

  @Override
  public boolean shapeChanged(double x, double y, FlaggedBoundary boundary)
  {
    // Hover handling. In the active mode the handles are hit-tested and their isOver flags
    // updated, which later steers shapeModified and shapeDragged. Over a handle the symbol
    // controller's tag is reset so that no symbol is grabbed; otherwise the event goes to the
    // symbol controller. Returns true when a flag flipped or a symbol changed.
    GiDocument doc = GimDefaultImpl.getInstance().getDocument();

    boolean result = false;
    if (isActive(doc.getTagStackControl()))
    {
      boolean isChanged = false;
      boolean isOverAnyArrow = false;
      if (mode == Mode.SHEET && printData.isSheetRotationAllowed())
      {
        for (int idx = 0; idx < sheetRegions.length; idx++)
        {
          boolean isOver = sheetRegions[idx].contains(x, y,
              doc.mapObjectBag.coordinateSystem, this.getSheetCenter(), printData.getCurrentAngle());
          isChanged = isChanged || isOver != sheetRegions[idx].isOver;
          sheetRegions[idx].isOver = isOver;
          isOverAnyArrow = isOverAnyArrow | isOver;
        }

        if (isOverAnyArrow)
          notifyApp(IAppPrintoutControl.NotifyType.ROTATE_AVAILABLE);
        else
          notifyApp(IAppPrintoutControl.NotifyType.MOVE_SHEET_AVAILABLE);
      }
      else
        if (mode == Mode.VIEW && printData.isViewResizeAllowed())
        {
          for (int idx = 0; idx < viewRegions.length; idx++)
          {
            boolean isOver = viewRegions[idx].contains(x, y,
                doc.mapObjectBag.coordinateSystem, this.getSheetCenter(), printData.getCurrentAngle());
            isChanged = isChanged || isOver != viewRegions[idx].isOver;
            viewRegions[idx].isOver = isOver;
            isOverAnyArrow = isOverAnyArrow | isOver;
          }

          if (isOverAnyArrow)
            notifyApp(IAppPrintoutControl.NotifyType.STRETCH_AVAILABLE);
          else
            notifyApp(IAppPrintoutControl.NotifyType.MOVE_VIEW_AVAILABLE);
        }

      boolean wasSymbolChanged = false;
      if (!isOverAnyArrow)
        wasSymbolChanged = symbolMoveControl.shapeChanged(x, y, boundary);
      else
        symbolMoveControl.resetTagShape();
      result = isChanged || wasSymbolChanged;
    }

    return result;
  }

  @Override
  public boolean shapeModified(double x, double y, FlaggedBoundary boundary)
  {
    // Mouse press. It announces the start of a rotation or stretch from the flags set while
    // hovering, and passes the press to the symbol controller only when no handle is hovered.
    // Returns whether a handle was hit.
    boolean isOver = false;
    if (isActive(GimDefaultImpl.getInstance().getDocument().getTagStackControl()))
    {
      if (mode == Mode.SHEET && printData.isSheetRotationAllowed())
      {
        int idx = 0;
        for (; !isOver && idx < sheetRegions.length; idx++)
          isOver |= sheetRegions[idx].isOver;

        if (isOver)
          notifyApp(IAppPrintoutControl.NotifyType.ROTATE_STARTED);
      }
      else
        if (mode == Mode.VIEW && printData.isViewResizeAllowed())
        {
          int idx = 0;
          for (; !isOver && idx < viewRegions.length; idx++)
            isOver |= viewRegions[idx].isOver;

          if (isOver)
          {
            notifyApp(IAppPrintoutControl.NotifyType.STRETCH_STARTED);
            this.printData.viewSizeChanged();
          }
        }

      if (!isOver)
        symbolMoveControl.shapeModified(x, y, boundary);
      else
        symbolMoveControl.resetTagShape();
    }

    return isOver;
  }

  @Override
  public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary)
  {
    return false;
  }

  @Override
  public boolean shapeEntered(double x, double y, FlaggedBoundary boundary)
  {
    return false;
  }

  @Override
  public boolean shapeExited(double x, double y, FlaggedBoundary boundary)
  {
    return false;
  }

  @Override
  public boolean isTagDefined()
  {
    return true;
  }

  @Override
  public void resetTagShape()
  {
  }

  @Override
  public Shape getShape()
  {
    // Sheet minus view, the ring that draw greys out.
    Area shape = getSheetArea();
    shape.subtract(getViewArea());
    return shape;
  }

  public List<Hatch> getFrameHatches()
  {
    // Hatches of the selected frame, or null when no frame is selected.
    List<Hatch> frameHatches = null;
    PrintUserFrame selectedUserFrame = this.printData.getSelectedUserFrame();
    if (selectedUserFrame != null)
    {
      frameHatches = selectedUserFrame.getHatches();
    }
    return frameHatches;
  }

  /**
   * Rysuje obrys obszaru <code>viewArea</code> w układzie urządzenia.
   * 
   * @param g2D
   *          kontekst graficzny
   * @param viewArea
   *          obszar widoku
   * @param width
   *          szerokość obrysu
   */
  public static void drawViewArea(Graphics2D g2D, Area viewArea, float width)
  {
    // Draws the outline in device space: the shape is transformed first and the transform is then
    // cleared, so the width is in device units at every zoom. A width of 0 still draws the
    // thinnest line, while -1, which getBorderWidth returns for no border, skips drawing.
    if (viewArea != null && width > -1)
    {
      AffineTransform savedAt = g2D.getTransform();
      g2D.setTransform(new AffineTransform());
      Color savedColor = g2D.getColor();
      Stroke savedStroke = g2D.getStroke();

      DefaultStroke stroke = new DefaultStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
      g2D.setStroke(stroke);
      g2D.setColor(Color.BLACK);
      g2D.draw(savedAt.createTransformedShape(viewArea));
      g2D.setStroke(savedStroke);
      g2D.setColor(savedColor);
      g2D.setTransform(savedAt);
    }
  }

  /*
   * Zwraca stosunek przekątnej prostokąta widoku mapy do przekątnej wodnego
   * znaku.
   */
  private static double getRatio4WaterMark(double markHeight, double markWidth, double viewHeight,
      double viewWidth)
  {
    // k is the mark's aspect ratio. Example: a 2 by 1 mark (k = 2) over a 200 by 100 view gives
    // sqrt(300² + 0²) / 3 / 1 = 100, which scales the mark to 200 by 100. A square mark (k = 1)
    // makes the divisor zero.
    double k = markWidth / markHeight;
    return Math.sqrt(Math.pow(viewHeight - k * viewWidth, 2) + Math.pow(viewWidth - k * viewHeight, 2))
        / Math.abs(1 - k * k) / markHeight;
  }

  /*
   * Tworzy glif wodnego znaku i określa jego wielkość w stosunku do wielkości
   * widoku mapy.
   */
  public static GlyphVectorExt2D createWaterMark(Point2D.Double topLeft, Point2D.Double btmRight,
      String waterMark)
  {
    // The glyph is created at the view centre with height 10, then turned along the diagonal from
    // topLeft to btmRight, and its ratio is multiplied by getRatio4WaterMark.
    double widthView = Math.abs(btmRight.x - topLeft.x);
    double heightView = Math.abs(topLeft.y - btmRight.y);

    GlyphFactory glyphFactory = new GlyphFactory("Arial", Font.ITALIC);
    GlyphVectorExt2D glyphWaterMark = glyphFactory.createGlyph(waterMark, (topLeft.x + btmRight.x)
        / 2, (topLeft.y + btmRight.y) / 2, 10, 0.0, 5, 0, Double.MIN_VALUE,
        Double.MIN_VALUE, Color.GRAY, null);
    double widthGlyph = glyphWaterMark.visualBounds.getWidth();
    double heightGlyph = glyphWaterMark.visualBounds.getHeight();
    glyphWaterMark.angle = new VectorExt2D(topLeft, btmRight).getAngleX();
    glyphWaterMark.ratio *= getRatio4WaterMark(heightGlyph, widthGlyph, heightView, widthView);

    return glyphWaterMark;
  }

  /**
   * Rysuje znak wodny w wydruku.
   * 
   * @param g2D
   *          kontekst graficzny
   * @param glyphWaterMark
   *          glif znaku wodnego
   * @param renderMode
   *          tryb renderowania
   */
  public static void drawWaterMark(Graphics2D g2D, GlyphVectorExt2D glyphWaterMark,
      MapObjectBag.RenderMode renderMode)
  {
    // Draws at 45% opacity. The clip is lifted while drawing so the view does not cut off the
    // mark, then restored.
    Composite savedAC = g2D.getComposite();
    g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
    Shape savedClip = g2D.getClip();
    g2D.setClip(null);
    glyphWaterMark.draw(g2D, Color.GRAY, renderMode);

    g2D.setClip(savedClip);
    g2D.setComposite(savedAC);
  }

  /**
   * Tworzy siatkę krzyków - patrz <code>drawCrosses</code>.
   * 
   * @param viewArea
   *          obszar widoku
   * @param topRight
   *          prawy górny narożnik widoku
   * @param btmLeft
   *          lewy dolny narożnik widoku
   * @param scale
   *          skala
   * @param crosses
   *          pierwotny obiekt ścieżki
   * @param upperCross
   *          krzyż górny (parametr wyjściowy)
   * @param lowerCross
   *          krzyż dolny (parametr wyjściowy)
   */
  public static void createCrosses(Area viewArea, Point2D.Double topRight, Point2D.Double btmLeft,
      double scale, Path2D.Double crosses, Point2D.Double upperCross, Point2D.Double lowerCross)
  {
    // Crosses lie on a grid every 100 paper units (100 × scale map units) with arms of 5. Grid
    // indices are rounded from the view bounds widened by one arm, and a cross is kept when its
    // arm box touches viewArea. Example: scale 10 and view x from 1200 to 3400 give spacing 1000
    // and indices 1 to 3; the cross at 1000 is dropped because its box ends at 1050. crosses may
    // be null when only the nearest crosses are wanted.
    int crossDist = (int) Math.round(100 * scale);
    int crossArm = (int) Math.round(5 * scale);

    Rectangle2D viewBounds = viewArea.getBounds2D();
    int xMin = (int) Math.round((viewBounds.getMinX() - crossArm) / crossDist);
    int xMax = (int) Math.round((viewBounds.getMaxX() + crossArm) / crossDist);
    int yMin = (int) Math.round((viewBounds.getMinY() - crossArm) / crossDist);
    int yMax = (int) Math.round((viewBounds.getMaxY() + crossArm) / crossDist);
    int cross2Arm = crossArm + crossArm;

    double topRightDist = Double.MAX_VALUE;
    double btmLeftDist = Double.MAX_VALUE;
    if (crosses != null)
      crosses.reset();
    for (int x = xMin; x <= xMax; x++)
    {
      int xMid = x * crossDist;
      int xLft = xMid - crossArm;
      int xRgt = xMid + crossArm;
      for (int y = yMin; y <= yMax; y++)
      {
        int yMid = y * crossDist;
        int yBtm = yMid - crossArm;
        int yTop = yMid + crossArm;

        if (viewArea.intersects(xLft, yBtm, cross2Arm, cross2Arm))
        {
          if (crosses != null)
          {
            crosses.moveTo(xLft, yMid);
            crosses.lineTo(xRgt, yMid);
            crosses.moveTo(xMid, yBtm);
            crosses.lineTo(xMid, yTop);
          }
          // Only crosses whose centre lies inside the view can become nearest crosses; crosses
          // that are only partly visible are still drawn. The output points stay untouched when no
          // centre qualifies.
          if (viewArea.contains(xMid, yMid))
          {
            if (lowerCross != null)
            {
              double dist = Point2D.Double.distance(xMid, yMid, btmLeft.x, btmLeft.y);
              if (dist < btmLeftDist)
              {
                btmLeftDist = dist;
                lowerCross.setLocation(xMid, yMid);
              }
            }
            if (upperCross != null)
            {
              double dist = Point2D.Double.distance(xMid, yMid, topRight.x, topRight.y);
              if (dist < topRightDist)
              {
                topRightDist = dist;
                upperCross.setLocation(xMid, yMid);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Rysuje na ekranie i w wydruku krzyże graficzne.
   * 
   * @param g2D
   *          kontekst graficzny
   * @param viewArea
   *          obszar wydruku
   * @param crosses
   *          obiekt ścieżki
   * @param width
   *          szerokość obrysu
   * @param renderMode
   *          tryb renderowania
   */
  public static void drawCrosses(Graphics2D g2D, Area viewArea, Path2D.Double crosses, float width,
      MapObjectBag.RenderMode renderMode)
  {
    // The clip is set while the map transform is active, so it follows the view. The path is then
    // stroked in device space, which makes width a pixel width.
    Shape savedClip = g2D.getClip();
    Stroke savedStroke = g2D.getStroke();

    DefaultStroke stroke = new DefaultStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    g2D.setStroke(stroke);
    g2D.setColor(MapObjectBag.getColor(Color.BLACK, null, renderMode));
    g2D.setClip(viewArea);

    AffineTransform savedAT = g2D.getTransform();
    g2D.setTransform(new AffineTransform());
    g2D.draw(savedAT.createTransformedShape(crosses));
    g2D.setTransform(savedAT);

    g2D.setClip(savedClip);
    g2D.setStroke(savedStroke);
  }

  /**
   * Rysuje na ekranie i w wydruku zdefiniowane szrafury.
   * 
   * @param g2D
   *          kontekst graficzny
   * @param viewArea
   *          obszar wydruku
   * @param hatches
   *          wektor zdefiniowanych szrafur
   * @param crosses
   *          obiekt ścieżki
   * @param scale
   *          skala
   * @param onePixelSize
   *          rozmiar piksela [m]
   * @param mapBoundary
   *          prostokąt ograniczający całą mapę
   * @param ptNormal
   *          współrzędna północy
   * @param renderMode
   *          tryb renderowania
   */
  public static void drawHatches(Graphics2D g2D, Area viewArea, List<Hatch> hatches,
      Path2D.Double crosses, double scale, double onePixelSize, Boundary mapBoundary,
      Point2D.Double ptNormal, MapObjectBag.RenderMode renderMode)
  {
    // A hatch named "Arkusz" draws the cross grid at lineWidth × scale / onePixelSize device
    // units. Any other name is looked up in the graphics definitions and drawn inside the view.
    // Entries without a name are skipped, and hatches must not be null.
    for (int idx = 0; idx < hatches.size(); idx++)
    {
      Hatch hatch = hatches.get(idx);
      if (hatch.getName() != null)
      {
        if (hatch.getName().equals("Arkusz"))
          drawCrosses(g2D, viewArea, crosses, (float) (hatch.getLineWidth() * scale
              / onePixelSize), renderMode);
        else
        {
          HatchDef hatchDef = GimDefaultImpl.getInstance().getGraphicsDef()
              .getHatchDef(hatch.getName());
          hatchDef.draw(g2D, viewArea, new Boundary(viewArea.getBounds2D()), mapBoundary,
              MapObjectBag.getColor(new Color(hatch.getColor()), null, renderMode), 0.0,
              hatch.getScale() * scale, (float) (hatch.getLineWidth() * scale),
              onePixelSize, ptNormal, true);
        }
      }
    }
  }

  public double getInsertAngle(IPrintItem insertedGeometricObject)
  {
    // Angle for an item on this sheet; see the static overload.
    return getInsertAngle(insertedGeometricObject, getAngle());
  }

  public Point2D.Double getInsertPoint(InsertPoint insertPoint)
  {
    // Insertion point taken from the live view points and crosses of this control.
    return getInsertPoint(insertPoint, viewPoints, lowerCross, upperCross, getSheetCenter(),
        getAngle());
  }

  private static Point2D.Double rotatePoint(Point2D.Double sourcePoint, Point2D.Double midPoint,
      double alfa)
  {
    Point2D.Double resultPoint = new Point2D.Double();
    AffineTransform.getRotateInstance(alfa, midPoint.x, midPoint.y).transform(
        sourcePoint,
        resultPoint);
    return resultPoint;
  }

  public static double getInsertAngle(IPrintItem insertedGeometricObject, double angle)
  {
    // Angle at which a frame item is drawn, relative to the already rotated sheet. For each
    // frame-edge rule, symbols and other items differ by a quarter turn. The TO_ rules subtract
    // the sheet angle so the item keeps a fixed map direction; for example, TO_NORTH at sheet
    // angle 0.3 gives -0.3. Unlisted values give 0.
    boolean isForSymbol = insertedGeometricObject instanceof Symbol;
    double retAngle = 0.0;
    switch (insertedGeometricObject.getInsertAngleOfItem())
    {
      case ANY_ANGLE:
      case TO_FRAME:
      {
        retAngle = isForSymbol ? 0 : 0;
      }
        ;
        break;
      case UPPER_FRAME:
      {
        retAngle = isForSymbol ? Math.PI / 2 : 0;
      }
        ;
        break;
      case BOTTOM_FRAME:
      {
        retAngle = isForSymbol ? -Math.PI / 2 : Math.PI;
      }
        ;
        break;
      case LEFT_FRAME:
      {
        retAngle = isForSymbol ? Math.PI : Math.PI / 2;
      }
        ;
        break;
      case RIGHT_FRAME:
      {
        retAngle = isForSymbol ? 0 : Math.PI + Math.PI / 2;
      }
        ;
        break;
      case TO_NORTH:
      {
        retAngle = -angle;
      }
        ;
        break;
      case TO_SOUTH:
      {
        retAngle = Math.PI - angle;
      }
        ;
        break;
      case TO_EAST:
      {
        retAngle = Math.PI + Math.PI / 2 - angle;
      }
        ;
        break;
      case TO_WEST:
      {
        retAngle = Math.PI / 2 - angle;
      }
        ;
        break;
    }
    return retAngle;
  }

  public static Point2D.Double getInsertPoint(InsertPoint insertPoint,
      Point2D.Double[] viewPoints, Point2D.Double lowerCross, Point2D.Double upperCross,
      Point2D.Double midPoint, double angle)
  {
    // Resolves an InsertPoint to a point in the sheet's unrotated frame. Corner and edge cases
    // return the live view point itself, not a copy, so callers must not modify it. Cross cases
    // turn the map-coordinate cross back by -angle about midPoint; a null cross gives null and a
    // NaN one gives NaN. Any other value gives a new point at the view centre.
    Point2D.Double retPoint = null;
    switch (insertPoint)
    {
      case LEFT_TOP:
        retPoint = viewPoints[PrintoutControl.Justify.TopLeft.ordinal()];
        break;
      case RIGHT_TOP:
        retPoint = viewPoints[PrintoutControl.Justify.TopRight.ordinal()];
        break;
      case MIDDLE_TOP:
        retPoint = viewPoints[PrintoutControl.Justify.TopCenter.ordinal()];
        break;
      case LEFT_BOTTOM:
        retPoint = viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()];
        break;
      case RIGHT_BOTTOM:
        retPoint = viewPoints[PrintoutControl.Justify.BottomRight.ordinal()];
        break;
      case MIDDLE_BOTTOM:
        retPoint = viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()];
        break;
      case MIDDLE_LEFT:
        retPoint = viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()];
        break;
      case MIDDLE_RIGHT:
        retPoint = viewPoints[PrintoutControl.Justify.RightCenter.ordinal()];
        break;
      case LEFT_BOTTOM_CROSS:
        retPoint = lowerCross != null ? rotatePoint(lowerCross, midPoint, -angle) : null;
        break;
      case RIGHT_TOP_CROSS:
        retPoint = upperCross != null ? rotatePoint(upperCross, midPoint, -angle) : null;
        break;
      default:
        retPoint = new Point2D.Double(
            (viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x + viewPoints[PrintoutControl.Justify.BottomLeft
                .ordinal()].x) / 2,
            (viewPoints[PrintoutControl.Justify.TopRight.ordinal()].y + viewPoints[PrintoutControl.Justify.BottomLeft
                .ordinal()].y) / 2);
    }
    return retPoint;
  }

  public Boundary getFrameItemsBoundary(double scale)
  {
    // Collects the selected frame's items and descriptions and measures them with this control's
    // geometry.
    List<IPrintItem> selectedFrameSymbols = null;
    List<Description> selectedFrameDescriptions = null;
    PrintUserFrame selectedUserFrame = this.printData.getSelectedUserFrame();
    if (selectedUserFrame != null)
    {
      selectedFrameSymbols = this.printData.getAllSelectedItems(selectedUserFrame);
      selectedFrameDescriptions = selectedUserFrame.getDescriptions();
    }

    return getFrameItemsBoundary(getSheetCenter(), scale, getAngle(), viewPoints,
        lowerCross, upperCross, this.rasterFrameItem, selectedFrameSymbols,
        selectedFrameDescriptions, mapView);
  }

  private static Boundary getFrameItemsBoundary(Point2D.Double sheetCenter, double scale,
      double angle, Point2D.Double[] viewPoints, Point2D.Double lowerCross,
      Point2D.Double upperCross, RasterFrameItem rasterItem, List<IPrintItem> selectedFrameSymbols,
      List<Description> selectedFrameDescriptions, IAppPrintoutControl appImp)
  {
    // Union of the boxes of the raster, symbols and descriptions placed at their insertion points,
    // starting from Boundary.extreme(). As a side effect the raster item's position and print
    // scale are set. Horizontal placement adds getOffsetY and vertical adds getOffsetX, both times
    // scale, the same pairing drawFrame uses. Raster and description entries in the symbol list
    // are skipped, as are symbols the application does not supply and missing insert points.
    Boundary returnBoundary = Boundary.extreme();
    if (rasterItem != null)
    {
      Point2D.Double p = PrintoutControl.getInsertPoint(rasterItem.getInsertPoint(), viewPoints,
          lowerCross, upperCross, sheetCenter, angle);
      rasterItem.x = p.x;
      rasterItem.y = p.y;
      rasterItem.printScale = scale;
      returnBoundary.aggregate(rasterItem.getBoundary());
    }
    if (selectedFrameSymbols != null)
    {
      for (int idxSymbol = 0; idxSymbol < selectedFrameSymbols.size(); idxSymbol++)
      {
        IPrintItem symbol = selectedFrameSymbols.get(idxSymbol);
        if (symbol != null && !(symbol instanceof RasterFrameItem)
            && !(symbol instanceof Description))
        {
          SymbolParsed symbolParsed = appImp
              .getSymbolForFrame(symbol.getName());
          if (symbolParsed != null)
          {
            Point2D.Double insPoint = PrintoutControl.getInsertPoint(symbol.getInsertPoint(),
                viewPoints, lowerCross, upperCross, sheetCenter, angle);
            if (insPoint != null)
            {
              Boundary symbolBoundary = symbolParsed.getSymbolBoundary(
                  insPoint.x + symbol.getOffsetY() * scale, insPoint.y + symbol.getOffsetX()
                      * scale, getInsertAngle(symbol, angle), symbol.getScale()
                      * scale, symbol.getScale() * scale);
              returnBoundary.aggregate(symbolBoundary);
            }
          }

        }
      }
    }
    if (selectedFrameDescriptions != null)
    {
      for (int idxDesc = 0; idxDesc < selectedFrameDescriptions.size(); idxDesc++)
      {
        Description desc = selectedFrameDescriptions.get(idxDesc);
        if (desc != null)
        {
          Point2D.Double insPoint = PrintoutControl.getInsertPoint(desc.getInsertPoint(),
              viewPoints, lowerCross, upperCross, sheetCenter, angle);
          GlyphFactory gFactory = getGlyphFactory(desc.getFontName(), appImp);
          String text = desc.getValue();
          // Blank text and NaN insert points, which come from crosses that were not found, are
          // left out of the boundary.
          if (!text.trim().equals("") && insPoint != null && !Double.isNaN(insPoint.x)
              && !Double.isNaN(insPoint.y))
          {
            GlyphVectorExt2D glyph = gFactory.createGlyph(text, insPoint.x + desc.getOffsetY()
                * scale, insPoint.y + desc.getOffsetX() * scale, desc.getHeight() * scale,
                getInsertAngle(desc, angle), GlyphFactory.GlyphAdjustment.getAdjustment(
                    desc.getVerticalJustification(), desc.getHorizontalJustification()), 0,
                Double.MIN_VALUE, Double.MIN_VALUE, GraphicsItem.fixAlphaWithColor(desc.getColor()),
                null);
            Boundary glyphBoundary = glyph.getBoundary();
            glyphBoundary.xMax = glyphBoundary.xMin + (glyphBoundary.xMax - glyphBoundary.xMin);
            glyphBoundary.yMax = glyphBoundary.yMin + (glyphBoundary.yMax - glyphBoundary.yMin);
            returnBoundary.aggregate(glyphBoundary);
          }
        }
      }
    }
    return returnBoundary;
  }

  private static GlyphFactory getGlyphFactory(String fontStyleName, IAppPrintoutControl appImp)
  {
    // Font lookup order: the map's glyph factory for the style, then one created by the
    // application and looked up again, and otherwise a new italic Arial factory.
    GlyphFactory gFactory = null;
    GlyphFactory glyphFactory = GimDefaultImpl.getInstance().getDocument().mapObjectBag
        .getGlyphFactory(fontStyleName);
    if (glyphFactory == null)
    {

      boolean isCreated = appImp.createFont(fontStyleName);
      if (isCreated)
      {
        glyphFactory = GimDefaultImpl.getInstance().getDocument().mapObjectBag
            .getGlyphFactory(fontStyleName);
        if (glyphFactory != null)
        {
          gFactory = glyphFactory;
        }
        else
        {
          gFactory = new GlyphFactory("Arial", Font.ITALIC);

        }
      }
      else
      {
        gFactory = new GlyphFactory("Arial", Font.ITALIC);

      }
    }
    else
    {
      gFactory = glyphFactory;
    }
    return gFactory;
  }

  /**
   * Rysuje na ekranie dodatkowe obiekty w ramach.
   * 
   * @param g2D
   *          kontekst graficzny
   * @param rasterItem
   *          obiekt rastra
   * @param selectedFrameSymbols
   *          wektor zdefiniowanych symboli
   * @param renderMode
   *          tryb renderowania
   */
  public static void drawFrame(Graphics2D g2D, Boundary paintBoundary, Point2D.Double sheetCenter,
      double pixelInMeters, boolean isLineWidthPainted, double scale, double angle,
      Point2D.Double[] viewPoints, Point2D.Double lowerCross, Point2D.Double upperCross,
      RasterFrameItem rasterItem, List<IPrintItem> selectedFrameSymbols,
      List<Description> selectedFrameDescriptions, MapObjectBag.RenderMode renderMode,
      IAppPrintoutControl appImp)
  {
    // The graphics are turned by angle about the sheet centre, so items placed at unrotated
    // insertion points land on the rotated sheet; the transform is restored at the end. Drawing
    // stores each symbol's boundary and each description's shape back on the item. Descriptions
    // with empty text are skipped, while whitespace-only text is drawn even though
    // getFrameItemsBoundary leaves it out.
    AffineTransform savedTransform = g2D.getTransform();
    AffineTransform frameTransform = new AffineTransform(savedTransform);
    frameTransform.rotate(angle, sheetCenter.x, sheetCenter.y);
    g2D.setTransform(frameTransform);
    if (rasterItem != null)
    {
      Point2D.Double p = PrintoutControl.getInsertPoint(rasterItem.getInsertPoint(), viewPoints,
          lowerCross, upperCross, sheetCenter, angle);
      rasterItem.x = p.x;
      rasterItem.y = p.y;
      rasterItem.draw(g2D, paintBoundary, renderMode, sheetCenter, angle, scale);
    }
    if (selectedFrameSymbols != null)
    {

      Stroke savedStroke = g2D.getStroke();
      for (int idxSymbol = 0; idxSymbol < selectedFrameSymbols.size(); idxSymbol++)
      {
        IPrintItem symbol = selectedFrameSymbols.get(idxSymbol);
        if (symbol != null && !(symbol instanceof RasterFrameItem)
            && !(symbol instanceof Description))
        {
          SymbolParsed symbolParsed = appImp.getSymbolForFrame(symbol.getName());
          if (symbolParsed != null)
          {
            Point2D.Double insPoint = PrintoutControl.getInsertPoint(symbol.getInsertPoint(),
                viewPoints, lowerCross, upperCross, sheetCenter, angle);
            if (insPoint != null)
            {
              // Line width is given in paper units and scaled to map units.
              DefaultStroke stroke = new DefaultStroke((float) (symbol.getLineWidth() * scale),
                  BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
              g2D.setStroke(stroke);
              Point2D.Double point = new Point2D.Double(insPoint.x + symbol.getOffsetY() * scale,
                  insPoint.y + symbol.getOffsetX() * scale);
              symbolParsed.draw(g2D, point.x, point.y, getInsertAngle(symbol, angle),
                  symbol.getScale() * scale, symbol.getScale() * scale, null, Color.BLACK,
                  Math.abs(pixelInMeters), isLineWidthPainted, renderMode);
              symbol.setBoundary(symbolParsed.getSymbolBoundary(point.x, point.y,
                  getInsertAngle(symbol, angle), symbol.getScale() * scale, symbol.getScale()
                      * scale));
            }
          }

        }
      }
      g2D.setStroke(savedStroke);
    }
    if (selectedFrameDescriptions != null)
    {
      for (int idxDesc = 0; idxDesc < selectedFrameDescriptions.size(); idxDesc++)
      {
        Description desc = selectedFrameDescriptions.get(idxDesc);
        if (desc != null)
        {
          Point2D.Double insPoint = PrintoutControl.getInsertPoint(desc.getInsertPoint(),
              viewPoints, lowerCross, upperCross, sheetCenter, angle);
          GlyphFactory gFactory = getGlyphFactory(desc.getFontName(), appImp);
          String text = desc.getValue();
          if (!text.equals("") && insPoint != null)
          {
            // The drawn glyph uses the unscaled height and gets scale through draw. A second glyph
            // at scaled height provides the box stored as the description's shape.
            GlyphVectorExt2D glyph = gFactory.createGlyph(text, insPoint.x + desc.getOffsetY()
                * scale, insPoint.y + desc.getOffsetX() * scale, desc.getHeight(), Math.PI / 2.0,
                GlyphFactory.GlyphAdjustment.getAdjustment(desc.getVerticalJustification(),
                    desc.getHorizontalJustification()), 0, Double.MIN_VALUE, Double.MIN_VALUE,
                GraphicsItem.fixAlphaWithColor(desc.getColor()), null);
            glyph.angle = getInsertAngle(desc, angle);
            glyph.draw(g2D, MapObjectBag.getColor(GraphicsItem.fixAlphaWithColor(desc.getColor()),
                null, renderMode), scale, scale, renderMode);
            GlyphVectorExt2D glyph1 = gFactory.createGlyph(text, insPoint.x + desc.getOffsetY()
                * scale, insPoint.y + desc.getOffsetX() * scale, desc.getHeight() * scale,
                getInsertAngle(desc, angle), GlyphFactory.GlyphAdjustment.getAdjustment(
                    desc.getVerticalJustification(), desc.getHorizontalJustification()), 0,
                Double.MIN_VALUE, Double.MIN_VALUE, GraphicsItem.fixAlphaWithColor(desc.getColor()),
                null);
            Boundary glyphBoundary = glyph1.getBoundary();
            desc.setShape(AffineTransform.getRotateInstance(0.0, insPoint.x + desc.getOffsetY()
                * scale, insPoint.y + desc.getOffsetX() * scale).createTransformedShape(
                glyphBoundary.getPath2D()));
          }
        }
      }
    }
    g2D.setTransform(savedTransform);
  }

  /**
   * Rysuje zaznaczony obszar wydruku na ekranie.
   * 
   * @param g2D
   *          kontekst graficzny
   */
  @Override
  public void draw(Graphics2D g2D)
  {
    // Painting order: alignment lines, then the greyed ring and outlines in device space, the old
    // view ghost and the margin line, the north arrow, crosses, hatches, frame items, watermark,
    // symbol handles, the arrows of the active mode, and finally the objects listed by handle.
    if (this.isVisible)
    {
      Format.Orientation orientation = printData.getOrientation();
      Shape shape = this.getShape();
      if (shape != null)
      {
        Stroke savedStroke = g2D.getStroke();
        AffineTransform savedTransform = g2D.getTransform();
        RenderingHints savedRenderingHints = g2D.getRenderingHints();
        Composite savedAC = g2D.getComposite();

        // rysuje dodatkowo linie wyrównania
        if (printData.isAlignmentMarking() && printData.getDrawableTool() != null)
        {
          printData.getDrawableTool().draw(g2D);
        }

        // From here until the transform is restored, shapes are pre-transformed and drawn in
        // device space, so stroke widths are in pixels.
        g2D.setTransform(new AffineTransform());
        g2D.setRenderingHints(renderingHintsNice);
        g2D.setStroke(defaultStroke);
        g2D.setColor(Color.lightGray);
        g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g2D.fill(savedTransform.createTransformedShape(shape));
        g2D.setComposite(savedAC);

        g2D.setColor(Color.darkGray);

        // The rectangle being edited gets a dashed outline in the contrast colour.
        if (this.mode == Mode.NONE)
        {
          g2D.draw(savedTransform.createTransformedShape(this.getSheetArea()));
          g2D.draw(savedTransform.createTransformedShape(getViewArea()));
        }
        else
          if (this.mode == Mode.VIEW)
          {
            g2D.draw(savedTransform.createTransformedShape(this.getSheetArea()));
            g2D.setStroke(dashedStroke);
            g2D.setColor(getNaviItemColor(Color.BLACK));
            g2D.draw(savedTransform.createTransformedShape(getViewArea()));
          }
          else
            if (this.mode == Mode.SHEET)
            {
              g2D.draw(savedTransform.createTransformedShape(getViewArea()));
              g2D.setStroke(dashedStroke);
              g2D.setColor(getNaviItemColor(Color.BLACK));
              g2D.draw(savedTransform.createTransformedShape(this.getSheetArea()));
            }
        if (this.beforeDragViewPoints != null)
        {
          // stary viewArea
          Color lastColor = g2D.getColor();
          g2D.setColor(getNaviItemColor(Color.BLACK));
          g2D.draw(savedTransform.createTransformedShape(getBeforeDragViewBoundsArea()));
          g2D.setColor(lastColor);
        }
        // margines
        g2D.draw(savedTransform.createTransformedShape(getMarginArea(this.printData.getCurrentAngle(),
            orientation, getScale())));

        g2D.setTransform(savedTransform);
        g2D.setStroke(savedStroke);
        // Same value as getSheetCenter.
        Point2D.Double midPoint = new Point2D.Double(
            (sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].x + sheetPoints[PrintoutControl.Justify.BottomLeft
                .ordinal()].x) / 2,
            (sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].y + sheetPoints[PrintoutControl.Justify.BottomLeft
                .ordinal()].y) / 2);
        NorthArrow northArrow = new NorthArrow();
        northArrow.draw(g2D, midPoint, sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()],
            this.printData.getCurrentAngle());
        g2D.setRenderingHints(savedRenderingHints);
        // Crosses are rebuilt only when the selected frame depends on them; the view corners are
        // first turned into map coordinates.
        if (areCrossesNeeded())
        {
          createCrosses(getViewArea(),
              rotatePoint(viewPoints[PrintoutControl.Justify.TopRight.ordinal()],
                  getSheetCenter(), this.printData.getCurrentAngle()),
              rotatePoint(viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()],
                  getSheetCenter(), this.printData.getCurrentAngle()), this.getScale(),
              visibleCrosses, upperCross, lowerCross);
        }
        List<Hatch> frameHatches = getFrameHatches();
        if (frameHatches != null)
        {
          CoordinateTransform coordinateSystem = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem;
          drawHatches(g2D, getViewArea(), frameHatches, visibleCrosses, printData.getScale(),
              coordinateSystem.getOnePixelSize(), coordinateSystem.getBoundary(),
              coordinateSystem.getNormalPoint(), RenderMode.Screen);

        }

        List<IPrintItem> selectedFrameSymbols = null;
        List<Description> selectedFrameDescriptions = null;
        PrintUserFrame selectedUserFrame = this.printData.getSelectedUserFrame();
        if (selectedUserFrame != null)
        {
          selectedFrameSymbols = this.printData.getAllSelectedItems(selectedUserFrame);
          selectedFrameDescriptions = selectedUserFrame.getDescriptions();
        }

        drawFrame(g2D, GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getBoundary(),
            this.getSheetCenter(), savedTransform.getScaleX(),
            GimDefaultImpl.getInstance().getDocument().mapObjectBag.isLineWidthPainted, this.getScale(),
            this.getAngle(), this.viewPoints,
            this.lowerCross, this.upperCross, this.rasterFrameItem, selectedFrameSymbols,
            selectedFrameDescriptions, RenderMode.Screen, this.mapView);

        // The watermark glyph is rebuilt on every paint and kept for print.
        if (this.printData.getWaterMark() != null && !this.printData.getWaterMark().equals(""))
        {
          this.glyphWaterMark = createWaterMark(
              rotatePoint(viewPoints[PrintoutControl.Justify.TopLeft.ordinal()],
                  getSheetCenter(), this.printData.getCurrentAngle()), rotatePoint(
                  viewPoints[PrintoutControl.Justify.BottomRight.ordinal()], getSheetCenter(),
                  this.printData.getCurrentAngle()), this.printData.getWaterMark());
          drawWaterMark(g2D, this.glyphWaterMark, RenderMode.Screen);
        }
        symbolMoveControl.draw(g2D);
        // The else pairs with the SHEET test, so arrows are drawn only while the tool is active,
        // and only for the mode that allows them.
        if (isActive(GimDefaultImpl.getInstance().getDocument().getTagStackControl()))
          if (mode == Mode.SHEET && printData.isSheetRotationAllowed())
            for (int idx = 0; idx < sheetRegions.length; idx++)
              sheetRegions[idx].draw(g2D, midPoint, this.printData.getCurrentAngle());
          else
            if (mode == Mode.VIEW && printData.isViewResizeAllowed())
              for (int idx = 0; idx < viewRegions.length; idx++)
                viewRegions[idx].draw(g2D, midPoint, this.printData.getCurrentAngle());

      }

      // Objects given by handle are rendered on screen, clipped to the view and sheet, even when
      // the overlay shape is null. ratio is the map transform's scale, taken from shearX when
      // scaleX is 0, as for a quarter-turned map, and 1 when both are 0.
      Set<Long> sheetHandents = this.printData.getNoClippedHandents();
      if (sheetHandents != null && sheetHandents.size() > 0)
      {
        CoordinateTransform transform = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem;
        double ratio = Math.abs(transform.getScaleX() != 0 ? transform.getScaleX() : transform
            .getShearX() != 0 ? transform.getShearX() : 1.0);
        GimDefaultImpl.getInstance().getDocument().mapObjectBag.renderObjects(
            g2D,
            transform.getBoundary(),
            ratio,
            RenderMode.Screen,
            new AtomicBoolean(true),
            sheetHandents,
            getViewArea(),
            getSheetArea(),
            printData.getScale(),
            false, true);
      }
    }
  }

  /**
   * Line widths in paper millimetres; printing multiplies them by scale and the device ratio.
   */
  public static final double crossWidthMM = 0.18;
  public static final float borderWidthMM = 0.1f;

  /**
   * Metoda jest użyta do ustalenia optymalnego rozmiaru papieru wydruku.
   * 
   * @param printerPageFormat
   *          Parametry formatu strony drukarki.
   * @param selectedPageFormat
   *          Wygenerowany format strony wydruki ustalony przez użytkownika
   *          systemu.
   * @return <code>true</code>, jeżeli marginesy drukarki mieszczą się w
   *         odstępach widoku od krawędzi arkusza
   */
  public boolean getPrintingBounds(PageFormat printerPageFormat, PageFormat selectedPageFormat)
  {
    // The printer's non-printable strips, in page points, are converted to map units by the ratio
    // of the chosen page to the sheet. They are then compared with the gaps between view and
    // sheet, with a tolerance of 0.1. Example: a 595-point page over a 2100-unit sheet gives about
    // 0.283 points per unit, so an 18-point left strip needs a gap of about 63.5 units.
    double precision = 0.1;
    double ratioX = selectedPageFormat.getWidth() / this.getSheetWidth();
    double ratioY = selectedPageFormat.getHeight() / this.getSheetHeight();

    double lftDistPresent = printerPageFormat.getImageableX() / ratioX;
    double topDistPresent = printerPageFormat.getImageableY() / ratioY;
    double rgtDistPresent = (selectedPageFormat.getWidth() - printerPageFormat
        .getImageableWidth()) / ratioX - lftDistPresent;
    double btmDistPresent = (selectedPageFormat.getHeight() - printerPageFormat
        .getImageableHeight()) / ratioY - topDistPresent;

    return lftDistPresent <= getViewMinX() - getSheetMinX() + precision
        && rgtDistPresent <= getSheetMaxX() - getViewMaxX() + precision
        && btmDistPresent <= getViewMinY() - getSheetMinY() + precision
        && topDistPresent <= getSheetMaxY() - getViewMaxY() + precision;
  }

  private static void print(Graphics2D g2d, MapObjectBag mapObjectBag,
      MapObjectBag.RenderMode renderMode, PageFormat pageFormat,
      Area viewArea, Area sheetArea, double sheetWidth, double sheetHeight,
      Point2D.Double sheetOrigin, Point2D.Double sheetCenter, double scale, double angle,
      Set<Long> sheetHandents, Path2D.Double crosses, List<Hatch> frameHatches,
      GlyphVectorExt2D waterMark, float borderWidth, boolean drawCustomCrossses, boolean isPrinter, boolean isPrintout90Rotated)
  {
    // Renders the map into g2d with the sheet axis-aligned on the page. For printers the ratio
    // gives true paper size; for files the sheet is fitted to the page, and the smaller ratio
    // keeps the aspect. Transforms apply to points in reverse order: unrotate about the sheet
    // centre, move the sheet's top-left corner to the origin, optionally turn a quarter, then
    // scale with y flipped.
    AffineTransform deviceSpace = g2d.getTransform();
    Rectangle deviceBounds = g2d.getDeviceConfiguration().getBounds();
    Rectangle2D userBounds = null;
    try
    {
      AffineTransform inversSpace = deviceSpace.createInverse();
      userBounds = inversSpace.createTransformedShape(deviceBounds).getBounds2D();
    }
    catch (NoninvertibleTransformException e)
    {
      e.printStackTrace();
    }

    // punkty drukarskie na milimetr (72 / 25.4) w skali mapy
    double ratioP = 2.834645669291339 / scale;
    // Example: at scale 500 one map unit is about 0.00567 points, so 500 units span one paper
    // millimetre.
    double ratioX = isPrinter ? ratioP : pageFormat.getWidth() / sheetWidth;
    double ratioY = isPrinter ? ratioP : pageFormat.getHeight() / sheetHeight;
    double ratioXY = Math.min(ratioX, ratioY);
    AffineTransform userSpace = new AffineTransform();
    // The negative y factor makes map y, which grows upward, run up the page.
    userSpace.scale(ratioXY, -ratioXY);
    // For a quarter-turned printout the sheet is turned by π/2 and moved along y by its width so
    // it lies across the page.
    if (isPrintout90Rotated)
    {
      userSpace.translate(0.0, -sheetWidth);
      userSpace.rotate(Math.PI / 2);
    }
    userSpace.translate(-sheetOrigin.x, -sheetOrigin.y);
    userSpace.rotate(-angle, sheetCenter.x, sheetCenter.y);

    g2d.transform(userSpace);

    // The clip in force before the view clip is set bounds the chunk of objects rendered; without
    // a clip the view bounds are used.
    Rectangle clipBounds = g2d.getClipBounds();
    if (clipBounds == null)
      clipBounds = viewArea.getBounds();

    g2d.setClip(viewArea);

    Area viewClip = null;
    Area sheetClip = null;
    // View and sheet clips go to renderObjects only when handle-listed objects or custom crosses
    // are drawn.
    if ((sheetHandents != null && sheetHandents.size() > 0) || drawCustomCrossses)
    {
      viewClip = viewArea;
      sheetClip = sheetArea;
    }

    // ratio is the device scale after userSpace is applied; it converts map lengths into device
    // units.
    double ratio = getRatio(g2d.getTransform());
    Boundary chunkBoundary = new Boundary(clipBounds);
    mapObjectBag.renderObjects(g2d, chunkBoundary.getResizedBy(1.0), ratio, renderMode, new AtomicBoolean(true), sheetHandents,
        viewClip, sheetClip, scale, drawCustomCrossses, false);

    if (frameHatches != null)
    {
      CoordinateTransform coordinateSystem = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem;
      drawHatches(g2d, viewArea, frameHatches, crosses, scale, 1.0 / ratio, new Boundary(
          sheetArea.getBounds2D()), coordinateSystem.getNormalPoint(), renderMode);
    }
    if (drawCustomCrossses)
    {
      // A width in millimetres becomes device units by multiplying it by scale and the device
      // ratio.
      drawCrosses(g2d, viewArea, crosses, (float) (crossWidthMM * scale * ratio), renderMode);
    }
    if (waterMark != null)
    {
      drawWaterMark(g2d, waterMark, renderMode);
    }
    // The border is drawn under the sheet clip, so it can sit on the view edge.
    g2d.setClip(sheetArea);
    drawViewArea(g2d, viewArea, (float) (borderWidth * scale * ratio));
  }

  @Override
  public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
  {
    // Printable entry point: only page 0 exists, and nothing prints without PrintData. Any error,
    // OutOfMemoryError included, is shown in a dialog parented through PrintData cast to
    // PrintoutDialog and logged, and the page is still reported as existing.
    try
    {
      GiDocument doc = GimDefaultImpl.getInstance().getDocument();
      if (pageIndex > 0 || printData == null)
      {
        return NO_SUCH_PAGE;
      }
      else
      {
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform savedTransform = g2d.getTransform();

        print(g2d, doc.mapObjectBag, printData.getRenderMode(), pageFormat, this.getViewArea(),
            this.getSheetArea(), this.getSheetWidth(), this.getSheetHeight(), new Point2D.Double(
                this.getSheetMinX(), this.getSheetMaxY()), this.getSheetCenter(), this.getScale(),
            this.getAngle(), this.printData.getNoClippedHandents(), this.visibleCrosses,
            this.getFrameHatches(), this.glyphWaterMark, getBorderWidth(), false, true, printData.isPrintout90Rotated());

        // True when the rotated sheet covers WMS images or rasters, or when any transparent raster
        // lies in the view. The frame is then drawn with an SRC_IN composite, and an empty glyph
        // vector is drawn at the end.
        boolean isRasterPrinting = getAngle() != 0.0
            && (!GimDefaultImpl.getInstance().getDocument().getWmsDrawer().isEmpty() || doc.mapObjectBag
                .isAnyRasterWithinArea(this.getViewArea()))
            || doc.mapObjectBag.isAnyTransparentRasterWithinArea(this.getViewArea());

        if (isRasterPrinting)
        {
          g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f));
        }
        g2d.setClip(this.getSheetArea());

        List<IPrintItem> selectedFrameSymbols = null;
        List<Description> selectedFrameDescriptions = null;
        PrintUserFrame selectedUserFrame = this.printData.getSelectedUserFrame();
        if (selectedUserFrame != null)
        {
          selectedFrameSymbols = this.printData.getAllSelectedItems(selectedUserFrame);
          selectedFrameDescriptions = selectedUserFrame.getDescriptions();
        }
        drawFrame(g2d, new Boundary(getSheetArea().getBounds2D()), this.getSheetCenter(),
            getRatio(g2d.getTransform()), doc.mapObjectBag.isLineWidthPainted, this.getScale(),
            this.getAngle(), this.viewPoints, this.lowerCross, this.upperCross, this.rasterFrameItem,
            selectedFrameSymbols, selectedFrameDescriptions, printData.getRenderMode(),
            this.mapView);

        if (isRasterPrinting)
        {
          GlyphVector glyphVector = new Font("Arial", Font.PLAIN, 5).createGlyphVector(
              new FontRenderContext(null, false, false), "");
          g2d.drawGlyphVector(glyphVector, 0, 0);
        }
        // Restores the page transform that the static print changed.
        g2d.setTransform(savedTransform);
      }
    }
    catch (java.lang.OutOfMemoryError e)
    {
      JOptionPane.showMessageDialog(((PrintoutDialog) printData).getParent(),
          "Błąd wydruku. Za mało pamięci.");
      log.log(Level.CONFIG, "Błąd wydruku", e);
    }
    catch (Throwable e)
    {
      JOptionPane.showMessageDialog(((PrintoutDialog) printData).getParent(), "Błąd wydruku. "
          + e.getMessage());
      log.log(Level.CONFIG, "Błąd wydruku", e);
    }

    return PAGE_EXISTS;
  }

  private float getBorderWidth()
  {
    // Border width for printing. A frame's line width is used when positive. The result is -1,
    // meaning no border, for a frame with a non-positive width, for handle-listed objects without
    // a frame, or without PrintData. It is 0, the thinnest line, with neither a frame nor such
    // objects.
    float borderWidth = -1;
    if (this.printData != null)
    {
      PrintUserFrame frame = this.printData.getSelectedUserFrame();
      if (frame != null)
      {
        if (frame.getLineWidth() > 0.0)
          borderWidth = (float) frame.getLineWidth();
      }
      else
        if (this.printData.getNoClippedHandents() == null
            || this.printData.getNoClippedHandents().isEmpty())
          borderWidth = 0.0f;
    }

    return borderWidth;
  }

  public void initViewArea(Boundary boundary)
  {
    // Builds new view points and arrows from the boundary, replacing both arrays, so arrays handed
    // out earlier by getViewPoints no longer track the view. Corners get diagonal arrows and edge
    // midpoints straight ones.
    viewRegions = new Arrow[8];
    viewPoints = new Point2D.Double[8];

    viewPoints[PrintoutControl.Justify.TopRight.ordinal()] = new Point2D.Double(boundary.xMax,
        boundary.yMax);
    viewRegions[PrintoutControl.Justify.TopRight.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.RLEA, PrintoutControl.Justify.TopRight,
        viewPoints[PrintoutControl.Justify.TopRight.ordinal()]);

    viewPoints[PrintoutControl.Justify.BottomRight.ordinal()] = new Point2D.Double(boundary.xMax,
        boundary.yMin);
    viewRegions[PrintoutControl.Justify.BottomRight.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.LLEA, PrintoutControl.Justify.BottomRight,
        viewPoints[PrintoutControl.Justify.BottomRight.ordinal()]);

    viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()] = new Point2D.Double(boundary.xMin,
        boundary.yMin);
    viewRegions[PrintoutControl.Justify.BottomLeft.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.RLEA, PrintoutControl.Justify.BottomLeft,
        viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()]);

    viewPoints[PrintoutControl.Justify.TopLeft.ordinal()] = new Point2D.Double(boundary.xMin,
        boundary.yMax);
    viewRegions[PrintoutControl.Justify.TopLeft.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.LLEA, PrintoutControl.Justify.TopLeft,
        viewPoints[PrintoutControl.Justify.TopLeft.ordinal()]);

    viewPoints[PrintoutControl.Justify.TopCenter.ordinal()] = new Point2D.Double(
        (boundary.xMin + boundary.xMax) / 2, boundary.yMax);
    viewRegions[PrintoutControl.Justify.TopCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.VER, PrintoutControl.Justify.TopCenter,
        viewPoints[PrintoutControl.Justify.TopCenter.ordinal()]);

    viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()] = new Point2D.Double(
        (boundary.xMin + boundary.xMax) / 2, boundary.yMin);
    viewRegions[PrintoutControl.Justify.BottomCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.VER, PrintoutControl.Justify.BottomCenter,
        viewPoints[PrintoutControl.Justify.BottomCenter.ordinal()]);

    viewPoints[PrintoutControl.Justify.RightCenter.ordinal()] = new Point2D.Double(boundary.xMax,
        (boundary.yMin + boundary.yMax) / 2);
    viewRegions[PrintoutControl.Justify.RightCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.HOR, PrintoutControl.Justify.RightCenter,
        viewPoints[PrintoutControl.Justify.RightCenter.ordinal()]);

    viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()] = new Point2D.Double(boundary.xMin,
        (boundary.yMin + boundary.yMax) / 2);
    viewRegions[PrintoutControl.Justify.LeftCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.HOR, PrintoutControl.Justify.LeftCenter,
        viewPoints[PrintoutControl.Justify.LeftCenter.ordinal()]);
  }

  private void initSheetArea(Boundary boundary)
  {
    // Same for the sheet, except that corners get curved rotation arrows.
    sheetRegions = new Arrow[8];
    sheetPoints = new Point2D.Double[8];

    sheetPoints[PrintoutControl.Justify.TopRight.ordinal()] = new Point2D.Double(boundary.xMax,
        boundary.yMax);
    sheetRegions[PrintoutControl.Justify.TopRight.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.TRCR, PrintoutControl.Justify.TopRight,
        sheetPoints[PrintoutControl.Justify.TopRight.ordinal()]);

    sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()] = new Point2D.Double(boundary.xMax,
        boundary.yMin);
    sheetRegions[PrintoutControl.Justify.BottomRight.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.BRCR, PrintoutControl.Justify.BottomRight,
        sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()]);

    sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()] = new Point2D.Double(boundary.xMin,
        boundary.yMin);
    sheetRegions[PrintoutControl.Justify.BottomLeft.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.BLCR, PrintoutControl.Justify.BottomLeft,
        sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()]);

    sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()] = new Point2D.Double(boundary.xMin,
        boundary.yMax);
    sheetRegions[PrintoutControl.Justify.TopLeft.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.TLCR, PrintoutControl.Justify.TopLeft,
        sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()]);

    sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()] = new Point2D.Double(
        (boundary.xMin + boundary.xMax) / 2, boundary.yMax);
    sheetRegions[PrintoutControl.Justify.TopCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.HOR, PrintoutControl.Justify.TopCenter,
        sheetPoints[PrintoutControl.Justify.TopCenter.ordinal()]);

    sheetPoints[PrintoutControl.Justify.BottomCenter.ordinal()] = new Point2D.Double(
        (boundary.xMin + boundary.xMax) / 2, boundary.yMin);
    sheetRegions[PrintoutControl.Justify.BottomCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.HOR, PrintoutControl.Justify.BottomCenter,
        sheetPoints[PrintoutControl.Justify.BottomCenter.ordinal()]);

    sheetPoints[PrintoutControl.Justify.RightCenter.ordinal()] = new Point2D.Double(boundary.xMax,
        (boundary.yMin + boundary.yMax) / 2);
    sheetRegions[PrintoutControl.Justify.RightCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.VER, PrintoutControl.Justify.RightCenter,
        sheetPoints[PrintoutControl.Justify.RightCenter.ordinal()]);

    sheetPoints[PrintoutControl.Justify.LeftCenter.ordinal()] = new Point2D.Double(boundary.xMin,
        (boundary.yMin + boundary.yMax) / 2);
    sheetRegions[PrintoutControl.Justify.LeftCenter.ordinal()] = new Arrow(
        PrintoutControl.Arrow.Kind.VER, PrintoutControl.Justify.LeftCenter,
        sheetPoints[PrintoutControl.Justify.LeftCenter.ordinal()]);
  }

  public void setSheetArea(Boundary boundary)
  {
    // Moves the existing sheet points in place, so the arrows keep tracking them.
    setAreaPoints(this.sheetPoints, boundary);
  }

  private static void setAreaPoints(Point2D.Double[] areaPoints, Boundary boundary)
  {
    // Writes a boundary into an existing eight-point array, corners and midpoints alike.
    areaPoints[PrintoutControl.Justify.TopRight.ordinal()].setLocation(boundary.xMax, boundary.yMax);
    areaPoints[PrintoutControl.Justify.BottomRight.ordinal()].setLocation(boundary.xMax,
        boundary.yMin);
    areaPoints[PrintoutControl.Justify.BottomLeft.ordinal()].setLocation(boundary.xMin,
        boundary.yMin);
    areaPoints[PrintoutControl.Justify.TopLeft.ordinal()].setLocation(boundary.xMin, boundary.yMax);

    areaPoints[PrintoutControl.Justify.TopCenter.ordinal()].setLocation(
        (boundary.xMin + boundary.xMax) / 2, boundary.yMax);
    areaPoints[PrintoutControl.Justify.BottomCenter.ordinal()].setLocation(
        (boundary.xMin + boundary.xMax) / 2, boundary.yMin);
    areaPoints[PrintoutControl.Justify.RightCenter.ordinal()].setLocation(boundary.xMax,
        (boundary.yMin + boundary.yMax) / 2);
    areaPoints[PrintoutControl.Justify.LeftCenter.ordinal()].setLocation(boundary.xMin,
        (boundary.yMin + boundary.yMax) / 2);
  }

  public void moveGlyphsAuto()
  {
    // Runs only when PrintData enables description visibility. Each run builds a new
    // DescriptionVisibility from the current sheet, view and map objects and calls
    // moveDescriptions on it.
    if (this.printData != null && this.printData.getDescriptionVisibility())
    {
      GiDocument doc = GimDefaultImpl.getInstance().getDocument();
      this.descriptionVisibility = new DescriptionVisibility(this.getSheetArea(),
          this.getViewArea(), doc.mapObjectBag.geometryArrayList,
          doc.mapObjectBag.changedDescriptionsMap, doc.mapObjectBag,
          this.viewPoints, doc.mapObjectBag.getCommonInterface().getDocument(), printData.getNoClippedHandents());
      this.descriptionVisibility.moveDescriptions();
    }
  }

  public static void moveGlyphAutoTemp(Area sheet, Area view, Point2D.Double[] pointsOfView)
  {
    // Static variant for given areas, without handle-listed objects; the helper is kept in
    // descriptionVisibilityTemp for resetMoveGlyphAutoTemp.
    GiDocument doc = GimDefaultImpl.getInstance().getDocument();

    descriptionVisibilityTemp = new DescriptionVisibility(sheet, view,
        doc.mapObjectBag.geometryArrayList, doc.mapObjectBag.changedDescriptionsMap, doc.mapObjectBag,
        pointsOfView, doc.mapObjectBag.getCommonInterface().getDocument(), null);
    descriptionVisibilityTemp.moveDescriptions();
  }

  public static void resetMoveGlyphAutoTemp()
  {
    // Calls moveDescriptionToOrginal on the helper from moveGlyphAutoTemp for the
    // EDITED_IN_PRINTING mode and the AUTO_MOVE kind, so moveGlyphAutoTemp must have run first.
    descriptionVisibilityTemp.moveDescriptionToOrginal(GlyphInfo.EditedMode.EDITED_IN_PRINTING,
        EnumSet.of(GlyphInfo.EditedKind.AUTO_MOVE));
  }

  private void notifyApp(IAppPrintoutControl.NotifyType notifyType)
  {
    // Forwards only changes: a value equal to the last one sent is dropped.
    if (notifyType != this.lastState)
    {
      mapView.notifyApp(notifyType);
      this.lastState = notifyType;
    }
  }

  public void setFrameItems(List<IPrintItem> items)
  {
    this.symbolMoveControl.setItems(items);
  }

  public List<IPrintItem> getFrameItems()
  {
    return this.symbolMoveControl.getItems();
  }

  public Boundary getPlainSheetBoundary()
  {
    // Unrotated sheet box built from the stored points; getPlainViewBoundary below does the same
    // for the view.
    return new Boundary(sheetPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
        sheetPoints[PrintoutControl.Justify.BottomRight.ordinal()].y,
        sheetPoints[PrintoutControl.Justify.TopRight.ordinal()].x,
        sheetPoints[PrintoutControl.Justify.TopLeft.ordinal()].y);
  }

  public Boundary getPlainViewBoundary()
  {
    return new Boundary(viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()].x,
        viewPoints[PrintoutControl.Justify.BottomRight.ordinal()].y,
        viewPoints[PrintoutControl.Justify.TopRight.ordinal()].x,
        viewPoints[PrintoutControl.Justify.TopLeft.ordinal()].y);
  }

  public void refreshCrosses()
  {
    // Same cross rebuild as in draw, for callers that need crosses without painting.
    if (this.areCrossesNeeded())
    {
      createCrosses(getViewArea(),
          rotatePoint(viewPoints[PrintoutControl.Justify.TopRight.ordinal()],
              getSheetCenter(), this.printData.getCurrentAngle()),
          rotatePoint(viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()],
              getSheetCenter(), this.printData.getCurrentAngle()), this.printData.getScale(),
          this.visibleCrosses, upperCross, lowerCross);
    }
  }

  public double getScale()
  {
    return this.printData.getScale();
  }

  public RasterFrameItem getRaster()
  {
    return rasterFrameItem;
  }

  public Point2D.Double[] getViewPoints()
  {
    return this.viewPoints;
  }

  public static Area calculateSheet(Set<Long> sheetHandents, Boundary aggregatedBoundary)
  {
    // Grows aggregatedBoundary, which the caller passes and which is changed in place, by the
    // boundary of each object found for a handle. Unknown handles are skipped and a null set adds
    // nothing. The result is the grown rectangle as an Area.
    Area sheetArea = null;
    if (sheetHandents != null)
    {
      GiDocument doc = GimDefaultImpl.getInstance().getDocument();
      Iterator<Long> iteratorHandent = sheetHandents.iterator();
      while (iteratorHandent.hasNext())
      {
        GraphicsItem item = doc.findHandent(iteratorHandent.next(), false);
        if (item != null)
          aggregatedBoundary.aggregate(item.getBoundary());
      }

    }
    sheetArea = new Area(aggregatedBoundary.getPath2D());
    return sheetArea;
  }

  public static Path2D getPath2DFromPoint2DArr(Point2D.Double[] points)
  {
    // Splits the point list into closed subpaths: a point equal to the current subpath's first
    // point closes it, and the next point opens a new one. Example: A, B, C, A, D, E, F gives
    // triangle ABC and triangle DEF, the last closed at the end. An empty array gives null.
    Path2D areaPath = null;
    Point2D.Double first = null;

    for (Point2D.Double point : points)
    {
      if (first != null)
      {
        if (first.equals(point))
        {
          areaPath.closePath();
          first = null;
        }
        else
          areaPath.lineTo(point.x, point.y);
      }
      else
      {
        if (areaPath == null)
        {
          areaPath = new Path2D.Double();
        }
        first = point;
        areaPath.moveTo(point.x, point.y);
      }

    }
    if (first != null && areaPath != null)
    {
      areaPath.closePath();
    }
    return areaPath;
  }

  public static void getFrameAttributeValuePairs(FrameVariablesResolver frameVariablesResolver,
      PrintUserFrame frame, double scale, Long referenceObject,
      Point2D.Double[] viewAreaArr, List<StringProperty> pairsNameValue)
  {
    // Resolves the frame's variables for a view polygon. The polygon is built as in
    // getPath2DFromPoint2DArr along with its bounding box, the nearest grid crosses are found for
    // that shape, and the resolver gets a PrintSettingsEvent with corners lower-left, upper-left,
    // upper-right, lower-right. Resolved values and the application's free-text attributes go into
    // the frame, and each description's name and value are appended to pairsNameValue when it is
    // not null.
    if (frame != null)
    {
      double xMin = Double.MAX_VALUE;
      double yMin = Double.MAX_VALUE;

      double xMax = -Double.MAX_VALUE;
      double yMax = -Double.MAX_VALUE;

      Path2D areaPath = null;
      Point2D.Double first = null;

      for (Point2D.Double point : viewAreaArr)
      {
        if (point.x < xMin)
          xMin = point.x;
        if (point.x > xMax)
          xMax = point.x;
        if (point.y < yMin)
          yMin = point.y;
        if (point.y > yMax)
          yMax = point.y;

        if (first != null)
        {
          if (first.equals(point))
          {
            areaPath.closePath();
            first = null;
          }
          else
            areaPath.lineTo(point.x, point.y);
        }
        else
        {
          if (areaPath == null)
          {
            areaPath = new Path2D.Double();
          }
          first = point;
          areaPath.moveTo(point.x, point.y);
        }

      }
      if (first != null && areaPath != null)
      {
        areaPath.closePath();
      }

      Point2D.Double btmLeft = null;
      Point2D.Double topRight = null;
      Point2D[] printArea = null;
      Point2D.Double lowerCross = null;
      Point2D.Double upperCross = null;

      // Nothing is resolved without at least one point and a bounding box with positive width and
      // height.
      if ((xMin < xMax && yMin < yMax) && areaPath != null)
      {
        btmLeft = new Point2D.Double(xMin, yMin);
        topRight = new Point2D.Double(xMax, yMax);
        printArea = new Point2D[] { btmLeft, new Point2D.Double(xMin, yMax),
            topRight, new Point2D.Double(xMax, yMin) };
        lowerCross = new Point2D.Double(Double.NaN, Double.NaN);
        upperCross = new Point2D.Double(Double.NaN, Double.NaN);
        // Only the nearest crosses are needed here, so no path is passed.
        createCrosses(new Area(areaPath), topRight, btmLeft, scale, null, upperCross, lowerCross);
        frameVariablesResolver.setPrintSettings(new PrintSettingsEvent(frameVariablesResolver,
            printArea, null, lowerCross, upperCross));
        List<String> variables = frame.getFromatVariables();

        Map<String, String> values = frameVariablesResolver.getValuesForFrameVariables(variables,
            false, viewAreaArr, scale, referenceObject, false);

        frame.setFromatVariables(values);
        if (GimDefaultImpl.application != null)
        {
          Map<String, String> outputAttributeValueMap = new HashMap<String, String>();
          GimDefaultImpl.application.getFreeTextAttributes(frame.getName(),
              outputAttributeValueMap);
          frame.setValuesForUnformatedDescriptions(outputAttributeValueMap);
        }

        List<Description> descriptions = frame.getDescriptions();
        if (descriptions != null)
        {
          if (pairsNameValue != null)
          {
            for (Description description : descriptions)
            {
              pairsNameValue.add(new StringProperty(description.getName(), description
                  .getValue()));
            }
          }
        }
      }
    }
  }

  public static void printToFile(FilePrinter filePrinter, String outputFilePath, int dpi,
      MapObjectBag mapObjectBag, PointExt2D[] viewAreaArr, double scale,
      double angle, boolean isColor, boolean drawCrosses, Set<Long> sheetHandents,
      String waterMark, String framesFilePath, String frameName,
      PrintRasterProperty rasterProperty, List<StringProperty> pairsNameValue) throws Throwable
  {
    // Prints a view polygon straight to a file, without an interactive control. It prefetches jobs
    // for the view while printing is flagged, derives eight view points from the polygon's box,
    // and loads the named frame and its variables. It then builds crosses, watermark and raster,
    // grows the sheet box by the frame items, 2 × scale and handle-listed objects, sizes the file
    // in paper units, renders the map and draws the frame. The finally block closes the file and
    // clears printing state and temporary WMS files, also after an error.
    Area viewArea = new AreaExt2D(viewAreaArr);
    if (viewArea != null)
    {
      GiDocument giDocument = GimDefaultImpl.getInstance().getDocument();
      // Pobranie WMS
      if (giDocument != null)
      {
        // Printing mode is switched on here and off again in the finally block.
        giDocument.mapObjectBag.setPrinting(true);
        JobScheduler jobScheduler = giDocument.getFetcher();
        if (jobScheduler != null)
        {
          FlaggedBoundary boundary = new FlaggedBoundary(viewArea);
          jobScheduler.preparePrintoutJobs(boundary);

          ResourceConsumer wmsDrawer = giDocument.getWmsDrawer();
          if (wmsDrawer != null && giDocument.mapObjectBag.wmsSources != null)
          {
            wmsDrawer.generateImagesForPrint(giDocument.mapObjectBag.wmsSources,
                boundary, scale,
                300, ResourceConsumer.TailStoreMode.CHUNK);
          }
          // Waits for the fetcher so fetched resources are ready before rendering.
          jobScheduler.waitForThread();
        }
      }
      Area sheetArea = null;
      Boundary aggregatedBoundary = new Boundary(viewArea.getBounds2D());
      Point2D.Double[] viewPoints = new Point2D.Double[8];
      for (int i = 0; i < viewPoints.length; i++)
      {
        viewPoints[i] = new Point2D.Double(Double.NaN, Double.NaN);
      }
      // Values are copied, so later growth of aggregatedBoundary does not move these view points.
      setAreaPoints(viewPoints, aggregatedBoundary);
      PrintUserFrame userFrame = null;
      if (framesFilePath != null && !framesFilePath.equals("") && frameName != null
          && !frameName.equals(""))
      {
        FrameVariablesResolver frameVariablesResolver = new FrameVariablesResolver(
            GimDefaultImpl.application);
        frameVariablesResolver.initializePrintUserFrameFile(framesFilePath);
        userFrame = frameVariablesResolver.getFrame(frameName);
        // Frame variables are resolved here only when the caller supplied no name/value pairs;
        // supplied pairs are applied further down instead.
        if (userFrame != null && (pairsNameValue == null || pairsNameValue.size() == 0))
        {
          List<StringProperty> localPairsNameValue = new ArrayList<StringProperty>();
          getFrameAttributeValuePairs(frameVariablesResolver, userFrame, scale, null,
              viewAreaArr, localPairsNameValue);
          if (localPairsNameValue != null && localPairsNameValue.size() > 0)
          {
            Map<String, String> variables = new HashMap<String, String>();
            for (StringProperty pairNameValue : localPairsNameValue)
            {
              variables.put(pairNameValue.key, pairNameValue.value);
            }
            userFrame.setValuesForDescriptions(variables);
          }
        }
      }
      Path2D.Double crosses = null;
      Point2D.Double upperCross = null;
      Point2D.Double lowerCross = null;

      // Crosses are built when requested or when the frame depends on them. Otherwise crosses and
      // cross points stay null, and insert points tied to them resolve to null.
      if (drawCrosses || (userFrame != null && userFrame.isCrossDependant))
      {
        crosses = new Path2D.Double();
        upperCross = new Point2D.Double(Double.NaN, Double.NaN);
        lowerCross = new Point2D.Double(Double.NaN, Double.NaN);
        createCrosses(viewArea, new Point2D.Double(aggregatedBoundary.xMax,
            aggregatedBoundary.yMax), new Point2D.Double(aggregatedBoundary.xMin,
            aggregatedBoundary.yMin), scale, crosses, upperCross, lowerCross);
      }
      GlyphVectorExt2D glyphWaterMark = null;
      if (waterMark != null && !waterMark.equals(""))
      {
        // The watermark runs along the box diagonal from its upper-left to its lower-right corner.
        glyphWaterMark = createWaterMark(new Point2D.Double(aggregatedBoundary.xMin,
            aggregatedBoundary.yMax), new Point2D.Double(aggregatedBoundary.xMax,
            aggregatedBoundary.yMin), waterMark);
      }
      RasterFrameItem rasterFrameItem = null;
      if (rasterProperty != null)
      {

        rasterFrameItem = RasterFrameItem.create(
            0,
            null,
            null,
            0,
            0,
            0,
            Double.NaN,
            Double.NaN,
            rasterProperty.pointSizeInX,
            rasterProperty.pointSizeInY,
            angle,
            rasterProperty.rasterWidth,
            rasterProperty.rasterHeight,
            rasterProperty.rasterFileLocation,
            0,
            RasterItem.Flag.RF_VISIBLE.getValue(),
            rasterProperty.isAppDrawingRaster,
            rasterProperty.rasterX,
            rasterProperty.rasterY,
            rasterProperty.rasterJustification);
        if (rasterFrameItem.isAppDrawingRaster)
        {
          RasterDrawParam.insertRaster(0,
              rasterProperty.rasterFileLocation);
        }
      }

      List<IPrintItem> selectedFrameSymbols = null;
      List<Description> selectedFrameDescriptions = null;

      if (userFrame != null)
      {
        // Caller pairs override description values and are also stored with the application as
        // free-text attributes.
        if (pairsNameValue != null && pairsNameValue.size() > 0)
        {
          Map<String, String> variables = new HashMap<String, String>();
          for (StringProperty pairNameValue : pairsNameValue)
          {
            variables.put(pairNameValue.key, pairNameValue.value);
          }
          userFrame.setValuesForDescriptions(variables);
          if (GimDefaultImpl.application != null)
          {
            List<StringProperty> descValues = userFrame.getValuesOfUnformatedDescriptions();
            GimDefaultImpl.application
                .storeFreeTextAttributes(userFrame.getName(), descValues);
          }
        }

        selectedFrameSymbols = userFrame.getItems();
        selectedFrameDescriptions = userFrame.getDescriptions();

        // Frame items are measured around the view box centre, and the sheet box grows to hold
        // them.
        Boundary frameBoundary = getFrameItemsBoundary(aggregatedBoundary.getCenter(),
            scale, angle, viewPoints, lowerCross, upperCross, rasterFrameItem,
            selectedFrameSymbols, selectedFrameDescriptions,
            GimDefaultImpl.application);
        aggregatedBoundary.aggregate(frameBoundary);
      }
      // Passes 2 × scale, two paper units expressed in map units, to resizeBy before handle-listed
      // objects are added.
      aggregatedBoundary.resizeBy(2 * scale);
      sheetArea = calculateSheet(sheetHandents, aggregatedBoundary);
      double sheetWidth = aggregatedBoundary.getXdist();
      double sheetHeight = aggregatedBoundary.getYdist();
      Point2D.Double sheetCenter = aggregatedBoundary.getCenter();
      Point2D.Double sheetOrigin = new Point2D.Double(aggregatedBoundary.xMin,
          aggregatedBoundary.yMax);

      // File size in paper units: the sheet extent divided by scale.
      filePrinter.init(outputFilePath, sheetWidth / scale, sheetHeight / scale, dpi);
      try
      {
        print(filePrinter.getGraphics2D(), mapObjectBag,
            isColor ? RenderMode.PrintColor : RenderMode.PrintMono,
            filePrinter.getPageFormat(),
            viewArea, sheetArea, sheetWidth, sheetHeight, sheetOrigin, sheetCenter,
            scale, angle, sheetHandents, crosses, null, glyphWaterMark,
            borderWidthMM, drawCrosses, false, false);
        if (userFrame != null)
        {

          drawFrame(filePrinter.getGraphics2D(), new Boundary(sheetArea.getBounds2D()), sheetCenter,
              getRatio(filePrinter.getGraphics2D().getTransform()), mapObjectBag.isLineWidthPainted,
              scale, angle, viewPoints, lowerCross, upperCross, rasterFrameItem,
              selectedFrameSymbols, selectedFrameDescriptions, isColor ? RenderMode.PrintColor : RenderMode.PrintMono,
              GimDefaultImpl.application);
        }
      }
      finally
      {
        filePrinter.close();
        // Usunięcie plików tymczasowych do WMS
        if (giDocument != null)
        {
          giDocument.mapObjectBag.setPrinting(false);
          ResourceConsumer wmsDrawer = giDocument.getWmsDrawer();
          if (wmsDrawer != null && giDocument.mapObjectBag.wmsSources != null)
          {
            giDocument.getWmsDrawer().tempRasters.clear();
            MappedFileBuffer.deleteTempFiles();
          }
        }
      }
    }
  }

  public static Color getNaviItemColor(Color itemColor)
  {
    GimDefaultImpl impl = GimDefaultImpl.getInstance();
    // kolor tła mapy
    int bgColor = impl.getProperty(GimDefaultImpl.PROPERTY_BACKGROUND_COLOR);
    // Black and white are swapped for whichever is farther from the map background, compared as
    // RGB integers with the alpha byte masked off. Example: background 0x202020 is 2,105,376 from
    // black and 14,671,839 from white, so black becomes white. Other colours, translucent black
    // included, pass unchanged.
    if (itemColor.getRGB() == Color.BLACK.getRGB())
    {
      return Math.abs(bgColor - (Color.BLACK.getRGB() & 0xFFFFFF)) > Math.abs(bgColor
          - (Color.WHITE.getRGB() & 0xFFFFFF)) ? Color.BLACK : Color.WHITE;
    }
    else
      if (itemColor.getRGB() == Color.WHITE.getRGB())
      {
        return Math.abs(bgColor - (Color.WHITE.getRGB() & 0xFFFFFF)) > Math.abs(bgColor
            - (Color.BLACK.getRGB() & 0xFFFFFF)) ? Color.WHITE : Color.BLACK;
      }
    return itemColor;
  }

  public void setVisible(boolean isVisible)
  {
    this.isVisible = isVisible;
  }

  public boolean isVisible()
  {
    return this.isVisible;
  }

  public Point2D.Double[] getSheetPoints()
  {
    return sheetPoints;
  }

  public boolean areCrossesNeeded()
  {
    // Crosses are needed only for a selected frame that depends on them.
    PrintUserFrame selectedUserFrame = this.printData.getSelectedUserFrame();
    if (selectedUserFrame != null)
    {
      return selectedUserFrame.isCrossDependant;
    }
    return false;
  }

  public static double getRatio(AffineTransform transform)
  {
    // Scale magnitude of a transform: sqrt(((m00 + m01)² + (m11 + m10)²) / 2). For a uniform scale
    // s with any rotation this is s, because (cos - sin)² + (cos + sin)² = 2. A plain scale of 3
    // gives sqrt((9 + 9) / 2) = 3.
    return Math
        .sqrt((Math.pow(transform.getScaleX() + transform.getShearX(), 2.0) + Math.pow(transform.getScaleY()
            + transform.getShearY(), 2.0)) / 2);
  }

  /**
   * Quality-first hints for overlay graphics; renderingHintsUgly below is the speed-first
   * counterpart.
   */
  public static final RenderingHints renderingHintsNice = new RenderingHints(null);
  static
  {
    renderingHintsNice.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    renderingHintsNice.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    renderingHintsNice.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    renderingHintsNice.put(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    renderingHintsNice.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    renderingHintsNice.put(RenderingHints.KEY_COLOR_RENDERING,
        RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    renderingHintsNice.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    renderingHintsNice.put(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    renderingHintsNice.put(RenderingHints.KEY_FRACTIONALMETRICS,
        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
  }

  public static final RenderingHints renderingHintsUgly = new RenderingHints(null);
  static
  {
    renderingHintsUgly.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    renderingHintsUgly.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    renderingHintsUgly.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    renderingHintsUgly.put(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    renderingHintsUgly.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
        RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    renderingHintsUgly.put(RenderingHints.KEY_COLOR_RENDERING,
        RenderingHints.VALUE_COLOR_RENDER_SPEED);
    renderingHintsUgly.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
    renderingHintsUgly.put(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    renderingHintsUgly.put(RenderingHints.KEY_FRACTIONALMETRICS,
        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
  }

  /**
   * Half-unit strokes for overlay outlines; dashedStroke adds 5-on, 5-off dashes for the rectangle
   * being edited.
   */
  public static final DefaultStroke defaultStroke = new DefaultStroke(0.5f, BasicStroke.CAP_SQUARE,
      BasicStroke.JOIN_MITER);
  public static final DefaultStroke dashedStroke = new DefaultStroke(0.5f, BasicStroke.CAP_SQUARE,
      BasicStroke.JOIN_MITER, 1.0f, new float[] { 5f, 5f }, 0.0f);

  /**
   * Runs once when the class loads. Toolkit.getScreenSize throws HeadlessException when there is
   * no display, and loading the class then fails.
   */
  static
  {
    Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    stickWidth = Math.max(dim.width, dim.height) * 0.02;
  }

}
