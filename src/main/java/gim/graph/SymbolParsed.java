/*
 * Holds one symbol definition as drawable pieces (lines, filled hatches and text glyphs) in the
 * symbol's own coordinates. It places that geometry at a given position, angle and scale to draw
 * it, outline it, hit-test it or split it into straight segments. Placement comes from
 * getHitTransform, and every consumer walks the shapes list in order, branching on each piece's
 * kind. A drag offset is kept in moveVector and position; getTransform adds it to the placement,
 * and setMoveVector updates it using the frame angle that getTransform stores. getTransform must
 * therefore run before setMoveVector for the drag correction to use the current frame. When
 * isPixelSize is set, the scale is adjusted by the pixel size before any geometry is placed.
 */
package gim.graph;

import gim.Const;
import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/** Sparsowany symbol GIM-a */
public class SymbolParsed {

	long id; // podstawowy identyfikator
	private String name; // nazwa symbolu

	private boolean isPixelSize; // symbol jest rysowany w pikselach
	private Point2D.Double moveVector = new Point2D.Double(0, 0); // bieżący wektor przesunięcia
	private Point2D.Double position = new Point2D.Double(0, 0); // pozycja po zakończonych przesunięciach
	/**
	 * Written only by getTransform and read by setMoveVector to turn a drag into the unrotated
	 * frame.
	 */
	private double frameAngle; // kąt ramy [rad]
	private AffineTransform symbolTransform = new AffineTransform(); // macierz symbolu z obrotem ramy

	/** Symbol rozbity na pojedyncze linie kwadraty itp. */
	public static class SymbolShape { // geometria symbolu w krokach
		/**
		 * Selects how drawing, outlining and hit testing treat a piece: TEXT uses the glyph plus
		 * the angle, height and x, y fields, LINE is stroked and HATCH is filled.
		 */
		enum KindOfElement {
			TEXT, LINE, HATCH
		};

		public double lineWidth;
		public Color color;
		public Shape shape;
		public KindOfElement kindOfShape;
		/**
		 * drawText overwrites this glyph's height, color, angle and origin on every call, so when
		 * one symbol is drawn at several places the glyph holds the values of the last one drawn.
		 */
		public transient GlyphVectorExt2D glyph;
		public double angle, height, x, y;
	
		public SymbolShape(Color color, double lineWidth, Shape shape, KindOfElement kindOfShape, GlyphVectorExt2D glyph, double angle,
				double height, double x, double y) {
	
			this.color = color;
			this.lineWidth = lineWidth;
			this.shape = shape;
			this.kindOfShape = kindOfShape;
			this.glyph = glyph;
			this.angle = angle;
			this.height = height;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Drawn in list order, so later pieces paint over earlier ones; getShapes hands out this same
	 * live list.
	 */
	public List<SymbolShape> shapes = new ArrayList<SymbolShape>();
	private Path2D.Double shape = null;
	/**
	 * Boundary in the symbol's own coordinates; getVisualOutline and getRectBoundary need it to be
	 * set, while intersects(Boundary) passes it on, possibly null, to the other boundary.
	 */
	public Boundary boundary = null;

	public SymbolParsed(String name) {
		this.name = name;
	}

	/**
	 * Hatch and line drawing reset the graphics to identity and apply t to the shape instead, so t
	 * must already include the caller's graphics transform. A stroke set here is therefore
	 * measured in device units and is not scaled by the symbol scale.
	 */
	private void drawHatch(Graphics2D g2d, AffineTransform t, SymbolShape symbolShape, Color color) {
		g2d.setTransform(new AffineTransform());
		g2d.setColor(color);
		g2d.fill(t.createTransformedShape(symbolShape.shape));
	}

	private void drawLine(Graphics2D g2d, AffineTransform t, float lineWidth, SymbolShape symbolShape, Color color) {
		g2d.setTransform(new AffineTransform());
		g2d.setColor(color);
		g2d.setStroke(new DefaultStroke(lineWidth));
		g2d.draw(t.createTransformedShape(symbolShape.shape));
	}

	private void drawText(Graphics2D g2d, AffineTransform t, double scaleX, double scaleY, double angle, SymbolShape symbolShape,
			Color color, MapObjectBag.RenderMode renderMode) {
		// Text is placed by hand. The glyph height is scaled by scaleY, and its origin is the
		// point x, y mapped through t. Its angle is the insert angle minus the piece's own angle
		// plus a quarter turn, so a piece at angle 0 inserted at angle 0 gets π/2.
		symbolShape.glyph.height = symbolShape.height * scaleY;
		symbolShape.glyph.color = color;
		Point2D.Double pointDst = new Point2D.Double();
		t.transform(new Point2D.Double(symbolShape.x, symbolShape.y), pointDst);
		symbolShape.glyph.angle = -symbolShape.angle + // symbol z obrotem
				+angle // i kąt wstawienia
				+Math.PI / 2;

		symbolShape.glyph.xOrg = pointDst.x;
		symbolShape.glyph.yOrg = pointDst.y;
		symbolShape.glyph.draw(g2d, color, scaleX, scaleY, renderMode);
	}

	/** Zapamiętuje macierz symbolu z obrotem ramy i zwraca macierz bez obrotu ramy, z uwzględnieniem przesunięcia */
	public AffineTransform getTransform(double x, double y, double angle, double scaleX, double scaleY, double frameAngle,
			double frameCenterX, double frameCenterY) {
		// Builds two matrices from the same placement plus the committed position and the live
		// drag offset. The stored symbolTransform first rotates by frameAngle about the frame
		// centre, while the returned matrix leaves that rotation out.
		this.frameAngle = frameAngle;

		symbolTransform = new AffineTransform();
		symbolTransform.rotate(frameAngle, frameCenterX, frameCenterY);
		symbolTransform.translate(x + position.x + moveVector.x, y + position.y + moveVector.y);
		symbolTransform.rotate(angle);
		symbolTransform.scale(scaleX, scaleY);

		// macierz tekstu nowa
		AffineTransform transform = new AffineTransform();
		transform.translate(x + position.x + moveVector.x, y + position.y + moveVector.y);
		transform.rotate(angle);
		transform.scale(scaleX, scaleY);

		return transform;
	}

	public void draw(Graphics2D g2d, double x, double y, double angle, double scaleX, double scaleY, Layer layer, Color itemColor,
			double pixelInMeters, boolean isLineWidthPainted, MapObjectBag.RenderMode renderMode) {

		// Pixel-sized symbols are rescaled only on screen: with scale 1 and pixelInMeters 0.5 the
		// scale becomes 2, and other render modes keep the given scale. Position and moveVector
		// are not applied here; x and y are used as given.
		if (isPixelSize && renderMode == MapObjectBag.RenderMode.Screen) {
			scaleX /= pixelInMeters;
			scaleY /= pixelInMeters;
		}

		// macierz tekstu nowa
		AffineTransform textAT = getHitTransform(x, y, angle, scaleX, scaleY);
		// macierz z bieżącą transformacją g2d - dla twardych elementów symbolu (text ma rozłożony kąt i skalę)
		AffineTransform symbolAT = new AffineTransform(g2d.getTransform());
		// symbolAT starts from the current graphics transform so that drawHatch and drawLine,
		// which reset the graphics to identity, still draw in the right place; textAT leaves that
		// transform out because text is drawn with the saved transform restored.
		symbolAT.translate(x, y);
		symbolAT.rotate(angle);
		symbolAT.scale(scaleX, scaleY);

		AffineTransform savedTransform = g2d.getTransform();
		for (int i = 0; i < shapes.size(); i++) {
			Color currentColor = null;
			SymbolShape shape = shapes.get(i);

			// color
			currentColor = MapObjectBag.getColor(getColor(itemColor, shape), layer, renderMode);

			if (shape.kindOfShape == SymbolShape.KindOfElement.HATCH) { // HATCH
				drawHatch(g2d, symbolAT, shape, currentColor);
			} else if (shape.kindOfShape == SymbolShape.KindOfElement.LINE) { // LINE
				float lineWidth = MapObjectBag.getLineWidth(shape.lineWidth, layer, isLineWidthPainted, renderMode != MapObjectBag.RenderMode.Screen, pixelInMeters);
				// The width from MapObjectBag is multiplied by pixelInMeters because drawLine
				// strokes in device units.
				drawLine(g2d, symbolAT, (float) (lineWidth * pixelInMeters), shape, currentColor);
			} else if (shape.kindOfShape == SymbolShape.KindOfElement.TEXT) { // TEXT
				// A hatch or line drawn earlier left the graphics at identity, so the saved
				// transform is put back before each text piece.
				g2d.setTransform(savedTransform); // tu trzeba przywrócić
				drawText(g2d, textAT, scaleX, scaleY, angle, shape, currentColor, renderMode);
			}
		}
		// Restores the caller's transform, which a hatch or line drawn last would have replaced
		// with identity.
		g2d.setTransform(savedTransform);
	}

	public Color getColor(Color itemColor, SymbolShape shape) {
		return shape.color.getRGB() == Const.LAYER_COLOR.getRGB() ? itemColor : shape.color;
	}

	/** Rysujemy outline (ramkę obwiednię części symbolu, w szczególności tekstu symbolu). 
	 * Odpowiednik funkcji draw() */
	public void drawOutline(Graphics2D g2d, MapObjectBag mapObjectBag, double x, double y, double angle, double scaleX, double scaleY, Layer layer, MapObjectBag.RenderMode renderMode, Color color) {
		// Unlike draw, pixel-sized symbols here have their scale multiplied by the document's
		// one-pixel size in every render mode, and only when the document has a map object bag.
		if (isPixelSize) {
			MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
			if (bag != null) {
				double onePixelSize = bag.coordinateSystem.getOnePixelSize();
				scaleX *= onePixelSize; 
				scaleY *= onePixelSize;
			}
		}

		// macierz tekstu nowa
		AffineTransform textAT = getHitTransform(x, y, angle, scaleX, scaleY);
		// macierz z bieżącą transformacją g2d - dla twardych elementów symbolu (text ma rozłożony kąt i skalę)
		AffineTransform symbolAT = new AffineTransform(g2d.getTransform());
		symbolAT.translate(x, y);
		symbolAT.rotate(angle);
		symbolAT.scale(scaleX, scaleY);

		AffineTransform savedTransform = g2d.getTransform();
		for (int i = 0; i < shapes.size(); i++) {
			SymbolShape shape = shapes.get(i);

			// Hatches keep their own colour through MapObjectBag, while lines and text use the
			// passed colour. Line width is computed with the coordinate system's ratioXY and is
			// not multiplied afterwards.
			if (shape.kindOfShape == SymbolShape.KindOfElement.HATCH) { // HATCH
				Color hatchColor = MapObjectBag.getColor(shape.color, layer, renderMode);
				drawHatch(g2d, symbolAT, shape, hatchColor);
			} else if (shape.kindOfShape == SymbolShape.KindOfElement.LINE) { // LINE
				float lineWidth = MapObjectBag.getLineWidth(shape.lineWidth, layer, mapObjectBag.isLineWidthPainted, renderMode != MapObjectBag.RenderMode.Screen, mapObjectBag.coordinateSystem.ratioXY);
				drawLine(g2d, symbolAT, lineWidth, shape, color);
			} else if (shape.kindOfShape == SymbolShape.KindOfElement.TEXT) { // TEXT
				g2d.setTransform(savedTransform); // tu trzeba przywrócić
				drawText(g2d, textAT, scaleX, scaleY, angle, shape, color, renderMode);
			}
		}
		g2d.setTransform(savedTransform);
	}

	/**
	 * Wyznacz kształt obwiedni symbolu. Gdy mamy 'isPixelSize' to uwzględnij to! 
	 * Bierzemy pod uwagę scaleX, scaleY i obliczony onePixelSize - uwzględnij je!
	 * @param scaleX - skala X - może być w pikselach
	 * @param scaleY - skala Y - może być w pikselach
	 * @return wyznaczony kształt symbolu
	 */
	public Shape getVisualOutline(double x, double y, double angle, double scaleX, double scaleY) { 
		// The outline is the local boundary path mapped through the placement alone, with no
		// graphics transform, so it lies in the same coordinates as x and y; boundary must be set.
		if (isPixelSize) {
			MapObjectBag mapObjectBag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
			if (mapObjectBag != null) {
				double onePixelSize = mapObjectBag.coordinateSystem.getOnePixelSize();
				scaleX *= onePixelSize; 
				scaleY *= onePixelSize;
			}
		}

		// macierz tekstu nowa
		AffineTransform transform = getHitTransform(x, y, angle, scaleX, scaleY);
		return transform.createTransformedShape(boundary.getPath2D());
	}

	/**
	 * Wyznacz obwiednię symbolu Gima
	 * Bierzemy pod uwagę scaleX, scaleY i obliczony onePixelSize - uwzględnij je!
	 * @param scaleX - skala X - może być w pikselach
	 * @param scaleY - skala Y - może być w pikselach
	 * @return prostokątna obwiednia symbolu
	 */
	public Boundary getSymbolBoundary(double x, double y, double angle, double scaleX, double scaleY) {
		// This is the axis-aligned box of the rotated outline, so a unit square turned by 45
		// degrees yields a box about 1.414 wide.
		Shape outline = getVisualOutline(x, y, angle, scaleX, scaleY);
		return new Boundary(outline.getBounds2D());
	}

	/** Sprawdza czy symbol przecina obszar opisany areaShape */
	public boolean intersects(double x, double y, double angle, double scaleX, double scaleY, AreaExt2D areaShape) {
		// Answers true at the first piece that touches areaShape, and false when none does or the
		// list is empty.
		boolean result = false;

		if (isPixelSize) {
			MapObjectBag mapObjectBag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
			if (mapObjectBag != null) {
				double onePixelSize = mapObjectBag.coordinateSystem.getOnePixelSize();
				scaleX *= onePixelSize;
				scaleY *= onePixelSize;
			}
		}
		AffineTransform transform = getHitTransform(x, y, angle, scaleX, scaleY);

		for (int i = 0; i < shapes.size(); i++) {
			SymbolShape shape = shapes.get(i);

			if (shape.kindOfShape == SymbolShape.KindOfElement.HATCH) { // HATCH
				Shape s = transform.createTransformedShape(shape.shape);
				if (areaShape.intersects(new Area(s))) {
					return true;
				}
			} else if (shape.kindOfShape == SymbolShape.KindOfElement.LINE) { // LINE
				// A LINE piece must be a CurveExt2D here or the cast throws; its general path is
				// tested with crosses rather than by area intersection.
				Shape s = ((CurveExt2D) shape.shape).getGp().createTransformedShape(transform);
				if (areaShape.crosses(s)) {
					return true;
				}
			} else if (shape.kindOfShape == SymbolShape.KindOfElement.TEXT) { // text
				// A copy of the placement is passed because getTextTransform changes the matrix it
				// receives.
				AffineTransform textTransform = getTextTransform(shape, new AffineTransform(transform));
				Area area = new AreaExt2D(shape.glyph.visualOutline).createTransformedArea(textTransform);
				if (areaShape.intersects(area)) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Appends the piece's offset and its negated angle to the given matrix in place and returns
	 * that same matrix.
	 */
	private AffineTransform getTextTransform(SymbolShape shape, AffineTransform transform) {
		transform.translate(shape.x, shape.y);
		transform.rotate(-shape.angle);
		return transform;
	}

	/**
	 * Points are scaled, then rotated, then moved: local (1, 0) with scale 2, angle π/2 and
	 * position (10, 5) becomes (2, 0), then (0, 2), then (10, 7).
	 */
	private AffineTransform getHitTransform(double x, double y, double angle, double scaleX, double scaleY) {
		AffineTransform transform = new AffineTransform();
		transform.translate(x, y);
		transform.rotate(angle);
		transform.scale(scaleX, scaleY);
		return transform;
	}

	/**
	 * Asks the given boundary whether it meets this symbol's own boundary.
	 */
	public boolean intersects(Boundary boundary) {
		return boundary.intersects(this.boundary);
	}

	public void setMoveVector(Point2D.Double move, boolean onExit) {
		// trzeba przeliczyć wektor zmieniony przez obrót ramy
		moveVector.x = move.x * Math.cos(frameAngle) + move.y * Math.sin(frameAngle);
		moveVector.y = move.y * Math.cos(frameAngle) - move.x * Math.sin(frameAngle);

		// When a drag ends, the offset is folded into position and the live offset reset, so
		// getTransform keeps the result without counting it twice.
		if (onExit) {
			position.x += moveVector.x;
			position.y += moveVector.y;
			moveVector = new Point2D.Double(0, 0);
		}
	}

	public String getName() {
		return name;
	}

	public void setShape(Path2D.Double globalPath) {
		shape = globalPath;
	}

	public List<SymbolShape> getShapes() {
		return shapes;
	}

	public Rectangle2D.Double getRectBoundary() {
		return boundary.getRectangle2D();
	}

	public Boundary getBoundary() {
		return boundary;
	}

	public void setBoundary(Boundary boundary) {
		this.boundary = boundary;
	}

	public List<Point2D.Double[]> getLines(GraphicsItem.Symbol symbol, double x, double y, double angle, double scaleX, double scaleY) {
		List<Point2D.Double[]> result = new ArrayList<>();

		AffineTransform transform = getHitTransform(x, y, angle, scaleX, scaleY);

		// Every piece, whatever its kind, is mapped through the placement and flattened into
		// segments, with curves unwrapped to their general path first; no pixel-size adjustment is
		// made here.
		for (int i = 0; i < shapes.size(); i++) {
			SymbolShape shape = shapes.get(i);

			Shape sh = null;
			if (shape.shape instanceof CurveExt2D) {
				sh = ((CurveExt2D) shape.shape).getGp();
			} else {
				sh = shape.shape;
			}
			
			Shape s = transform.createTransformedShape(sh);
			shapeToLines(s, result);
		}
		return result;
	}

	/**
	 * Only each segment's type and first coordinate pair are kept, so a curve segment contributes
	 * just its first control point and yields no line. A close element writes no coordinates and
	 * so keeps those of the segment before it.
	 */
	private void shapeToLines(Shape shape, List<Point2D.Double[]> result) {
		ArrayList<double[]> areaPoints = new ArrayList<>();
		double[] coords = new double[6];
		PathIterator pi = shape.getPathIterator(null);

		while (!pi.isDone()) {
			int type = pi.currentSegment(coords);
			final double[] pathIteratorCoords = { type, coords[0], coords[1] };
			areaPoints.add(pathIteratorCoords);
			pi.next();
		}

		double[] start = new double[3];
		for (int i = 0; i < areaPoints.size(); i++) {
			double[] currentElement = areaPoints.get(i);
			double[] nextElement = { -1, -1, -1 };

			if (i < areaPoints.size() - 1) {
				nextElement = areaPoints.get(i + 1);
			}

			// A segment is emitted only when the next element is a line or a close, and the
			// placeholder -1 after the last element matches neither. For example, MOVETO (0,0),
			// LINETO (1,0), LINETO (1,1), CLOSE gives (0,0)-(1,0), (1,0)-(1,1) and (1,1)-(0,0).
			if (currentElement[0] == PathIterator.SEG_MOVETO) {
				start = currentElement;
			}

			if (nextElement[0] == PathIterator.SEG_LINETO) {
				result.add(new Point2D.Double[] { 
						new Point2D.Double(currentElement[1], currentElement[2]), 
						new Point2D.Double(nextElement[1], nextElement[2]) });

			} else if (nextElement[0] == PathIterator.SEG_CLOSE) {
				result.add(new Point2D.Double[] { 
						new Point2D.Double(currentElement[1], currentElement[2]), 
						new Point2D.Double(start[1], start[2]) });
			}
		}
	}

	public boolean isPixelSize() {
		return isPixelSize;
	}

	public void setPixelSize(boolean isPixelSize) {
		this.isPixelSize = isPixelSize;
	}

}
