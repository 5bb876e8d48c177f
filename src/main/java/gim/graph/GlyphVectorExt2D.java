/*
 * Wraps a GlyphVector with what is needed to place it on a map. That covers an origin, a rotation
 * angle, a scale ratio and a height whose sign selects extra scaling, plus an outline and bounds,
 * optional reference points, an optional fractions path and a face area. Every drawing and
 * transform method builds the same chain: translate to the origin, rotate by angle, then scale by
 * ratio with Y negated. When height is negative, most methods divide the ratio by the coordinate
 * system's ratioXY, read from the GimDefaultImpl document. The getShallowCopy variants return
 * moved or rotated copies that share the glyph vector, face area, fractions and reference point
 * objects with the source.
 */
package gim.graph;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlyphVectorExt2D {

    private static final Logger log = Logger.getLogger( GlyphVectorExt2D.class.getPackage().getName() );

    public GlyphVector glyphVector = null;
    /**
     * Axis-aligned bounds of visualOutline in the same space as that outline; getBoundary starts
     * from it, and each shallow copy shifts or rebuilds it.
     */
    public Rectangle2D visualBounds = null;
    // obrys linii odniesienia zbudowanej z punktów referencyjnych
    public Shape referenceOutline = null;
    // obrys znaków tekstu
    public Shape visualOutline = null;
    /**
     * Filled in light gray beneath the glyphs by the draw overload that takes scaleX and scaleY,
     * in glyph-local coordinates.
     */
    public Area faceArea = null;
    /**
     * Anchor of the text; every transform chain starts by translating here, and it stays NaN
     * unless a full constructor or a copy sets it.
     */
    public double xOrg = Double.NaN;
    public double yOrg = Double.NaN;
    // dwa punkty na obrysie tekstu i punkt referencyjny
    public Point2D.Double[] reference = null;
    /**
     * Path in glyph-local coordinates, drawn under the same transform as the glyphs;
     * getTransformedFractions maps it out of that space.
     */
    public Path2D.Double fractions = null;
    public Color color = null;
    /**
     * Radians, applied by AffineTransform.rotate after the translation to the origin.
     */
    public double angle = Double.NaN;
    /**
     * Glyph-to-outside scale factor; the Y factor is always -ratio, which flips the downward Y
     * axis of Java font coordinates.
     */
    public double ratio = Double.NaN;
    /**
     * Only its sign is read here: a negative value makes the ratio be divided by ratioXY (in
     * draw(Graphics2D, Color, RenderMode) only in Screen mode).
     */
    public double height = Double.NaN;
    public String text = "";
    public Layer layer = null;
    
    private final float lineWidth = 0.18f;
    
    public GlyphVectorExt2D() {
    }

    /**
     * Private helpers chained by the public constructors so that each field is assigned in one
     * place.
     */
    private GlyphVectorExt2D(GlyphVector glyphVector) {
        this.glyphVector = glyphVector;
    }

    private GlyphVectorExt2D(GlyphVector glyphVector, Area faceArea) {
        this(glyphVector);
        this.faceArea = faceArea;
    }

    /**
     * visualBounds is derived from visualOutline, so a null visualOutline throws a
     * NullPointerException here.
     */
    public GlyphVectorExt2D(
        double xOrg, double yOrg, GlyphVector glyphVector, Shape visualOutline, 
        Area faceArea, Point2D.Double[] reference, Shape referenceOutline, Path2D.Double fractions, 
        Color color
    ) {
        this(glyphVector, faceArea);
        this.visualOutline = visualOutline;
        this.reference = reference;
        this.referenceOutline = referenceOutline;
        this.fractions = fractions;
        this.xOrg = xOrg;
        this.yOrg = yOrg;
        this.color = color;
        this.visualBounds = visualOutline.getBounds2D();
    }

    /**
     * Delegates placement and shapes to the nine-argument constructor, then adds angle, ratio,
     * height, text and layer, which otherwise stay NaN, empty or null.
     */
    public GlyphVectorExt2D(
        double angle, double ratio, double height,
        double xOrg, double yOrg, GlyphVector glyphVector, String text,
        Shape visualOutline, Area faceArea, Point2D.Double[] reference, Shape referenceOutline,
        Path2D.Double fractions, Color color, Layer layer
    ) {
        this(xOrg, yOrg, glyphVector, visualOutline, faceArea, reference, referenceOutline, fractions, color);
        this.angle = angle;
        this.ratio = ratio;
        this.height = height;
        this.text = text;
        this.layer = layer;
    }

    // płytka kopia przesunięta o wektor, z punktem referencyjnym
    public GlyphVectorExt2D getShallowCopy(
        Point2D.Double moveVector, Point2D.Double refPoint
    ) {

        // Translates the copy by moveVector, shifting its bounds, outline and origin while the
        // other fields are shared or copied unchanged; e.g. origin (10,5) with moveVector (2,-1)
        // becomes (12,4).
        GlyphVectorExt2D cloneGlyph = new GlyphVectorExt2D();
        AffineTransform moveTransform = AffineTransform.getTranslateInstance(moveVector.x, moveVector.y);

        cloneGlyph.visualBounds = new Rectangle2D.Double(
            visualBounds.getMinX() + moveVector.x, visualBounds.getMinY() + moveVector.y,
            visualBounds.getWidth(), visualBounds.getHeight()
        );
        // obrys czcionki
        cloneGlyph.visualOutline = moveTransform.createTransformedShape(this.visualOutline);
        // współrzędne punktu zaczepienia tekstu
        cloneGlyph.xOrg = xOrg + moveVector.x;
        cloneGlyph.yOrg = yOrg + moveVector.y;

        // referencja
        if (this.reference != null) {
            // The array is new, but the first two Point2D objects are shared with this glyph, so
            // changing them affects both; slot 2 stays null unless refPoint is given.
            cloneGlyph.reference = new Point2D.Double[] {
                this.reference[0], this.reference[1], null
            };
            if (refPoint != null) {
                // refPoint is copied, so later changes to the caller's point do not reach the
                // copy.
                cloneGlyph.reference[2] = new Point2D.Double(refPoint.x, refPoint.y);
                // przestaw tak, by drugi punkt był bliżej punktu referencyjnego
                if (this.reference[0].distance(cloneGlyph.reference[2]) <
                    this.reference[1].distance(cloneGlyph.reference[2])
                ) {
                    // Swaps when reference[0] is nearer to refPoint, so the nearer outline point
                    // ends up in slot 1 as the middle vertex of the leader; e.g. distances 3 and 7
                    // put the original reference[0] in slot 1.
                    cloneGlyph.reference[0] = this.reference[1];
                    cloneGlyph.reference[1] = this.reference[0];
                }
                // referenceOutline
                if ((cloneGlyph.reference != null) && (cloneGlyph.reference.length == 3)) {
                    // Maps the three glyph-local points out through the copy's origin, angle and
                    // ratio; when refPoint is null this is skipped and referenceOutline stays
                    // null.
                    Path2D.Double refOutlinePath = new Path2D.Double();
                    refOutlinePath.moveTo(cloneGlyph.reference[0].x, cloneGlyph.reference[0].y);
                    refOutlinePath.lineTo(cloneGlyph.reference[1].x, cloneGlyph.reference[1].y);
                    refOutlinePath.lineTo(cloneGlyph.reference[2].x, cloneGlyph.reference[2].y);
                    AffineTransform refMoveTransform = AffineTransform.getTranslateInstance(
                        cloneGlyph.xOrg, cloneGlyph.yOrg
                    );
                    refMoveTransform.rotate(angle);
                    refMoveTransform.scale(ratio, -ratio);
                    cloneGlyph.referenceOutline = refMoveTransform.createTransformedShape(refOutlinePath);
                }
            }
        } else {
            cloneGlyph.reference = null;
        }

        // The glyph vector, face area and fractions are the same objects as in this glyph, not
        // copies.
        cloneGlyph.glyphVector = glyphVector;
        cloneGlyph.faceArea = faceArea;

        cloneGlyph.fractions = fractions;

        cloneGlyph.color = color;
        cloneGlyph.angle = angle;
        cloneGlyph.ratio = ratio;
        cloneGlyph.height = height;

        cloneGlyph.layer = layer;
        cloneGlyph.text = text;

        return cloneGlyph;
    }

    // płytka kopia obrócona wokół punktu zaczepienia o kąt wektora
    public GlyphVectorExt2D getShallowCopy(Point2D.Double moveVector) {

        // Rotates about the origin by the angle VectorExt2D.getAngleX gives for moveVector, so the
        // origin stays put and only the vector's direction matters; the copy's angle becomes angle
        // + alfa.
        GlyphVectorExt2D cloneGlyph = new GlyphVectorExt2D();
        double alfa = VectorExt2D.getAngleX(new VectorExt2D(moveVector.x, moveVector.y));
        AffineTransform rotateTransform = AffineTransform.getRotateInstance(alfa, xOrg, yOrg);

        // Bounds of the rotated rectangle, so they can exceed the turned text; e.g. a 4x2 box
        // turned 45 degrees gives a box about 4.24 wide.
        cloneGlyph.visualBounds = rotateTransform.createTransformedShape(visualBounds).getBounds2D();
        // obrys czcionki
        cloneGlyph.visualOutline = rotateTransform.createTransformedShape(this.visualOutline);
        // współrzędne punktu zaczepienia tekstu
        cloneGlyph.xOrg = xOrg;
        cloneGlyph.yOrg = yOrg;

        // referencja
        cloneGlyph.reference = new Point2D.Double[] {null, null, null};
        // The copy gets no reference point and no referenceOutline; only the two outline points
        // survive, shared with this glyph.
        cloneGlyph.referenceOutline = null;
        if (this.reference != null) {
            cloneGlyph.reference = new Point2D.Double[] {
                this.reference[0], this.reference[1], null
            };
        } else {
            cloneGlyph.reference = null;
        }

        cloneGlyph.glyphVector = glyphVector;
        cloneGlyph.faceArea = faceArea;

        cloneGlyph.fractions = fractions;

        cloneGlyph.color = color;
        cloneGlyph.angle = angle + alfa;
        cloneGlyph.ratio = ratio;
        cloneGlyph.height = height;

        cloneGlyph.layer = layer;
        cloneGlyph.text = text;

        return cloneGlyph;
    }

    // płytka kopia obrócona wokół środka obrysu do kąta wektora
    public GlyphVectorExt2D getShallowCopyRotated(Point2D.Double moveVector) {

        GlyphVectorExt2D cloneGlyph = new GlyphVectorExt2D();
        // Here the target angle is absolute: rotating by alfa - angle about the centre of
        // visualBounds leaves the copy at angle alfa. For example, angle 0.5 and alfa 1.2 rotate
        // by 0.7.
        double alfa = VectorExt2D.getAngleX(new VectorExt2D(moveVector.x, moveVector.y));
        AffineTransform rotateTransform = AffineTransform.getRotateInstance(alfa - this.angle,
                visualBounds.getCenterX(), visualBounds.getCenterY()
        );
        
        cloneGlyph.visualBounds = rotateTransform.createTransformedShape(this.visualBounds)
            .getBounds2D();
        // obrys znaków tekstu
        cloneGlyph.visualOutline = rotateTransform.createTransformedShape(this.visualOutline);
        // współrzędne punktu zaczepienia tekstu
        Point2D.Double orgPoint = new Point2D.Double(xOrg, yOrg);
        // The origin must be rotated too because the pivot is the bounds centre, not the origin;
        // the point is transformed in place.
        rotateTransform.transform(orgPoint, orgPoint);
        cloneGlyph.xOrg = orgPoint.x;
        cloneGlyph.yOrg = orgPoint.y;

        // referencja
        cloneGlyph.reference = new Point2D.Double[] {null, null, null};
        cloneGlyph.referenceOutline = null;
        if (this.reference != null) {
            cloneGlyph.reference = new Point2D.Double[] {
                this.reference[0], this.reference[1], null
            };
        } else {
            cloneGlyph.reference = null;
        }

        cloneGlyph.glyphVector = glyphVector;
        cloneGlyph.faceArea = faceArea;

        cloneGlyph.fractions = fractions;

        cloneGlyph.color = color;
        cloneGlyph.angle = alfa;
        cloneGlyph.ratio = ratio;
        cloneGlyph.height = height;

        cloneGlyph.layer = layer;
        cloneGlyph.text = text;

        return cloneGlyph;
    }

    /**
     * Previews the glyph moved by moveVector, with a leader to refPoint when both refPoint and
     * reference are set. refPoint is read in the caller's user space and is overwritten in place
     * with its glyph-local coordinates.
     */
    public void drawOutline(
        Graphics2D g2D, Point2D.Double moveVector, Point2D.Double refPoint, Color glyphColor
    ) {
        // e.g. ratio 2 with ratioXY 4 and a negative height gives a scale of 0.5.
        double scale = this.ratio;
        if (this.height < 0) {
            scale = scale / GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
        }

        AffineTransform savedTransform = g2D.getTransform();
        AffineTransform moveTransform = AffineTransform.getTranslateInstance(
            xOrg + moveVector.x, yOrg + moveVector.y
        );
        moveTransform.rotate(this.angle);
        moveTransform.scale(scale, -scale);
        // The glyph chain is appended to the caller's transform rather than replacing it, and
        // savedTransform is put back at the end.
        AffineTransform glyphTransform = new AffineTransform(savedTransform);
        glyphTransform.concatenate(moveTransform);
        g2D.setTransform(glyphTransform);
        g2D.setColor(glyphColor);
        // draw snap line
        if (refPoint != null && reference != null) {
            try {
                // Maps refPoint into glyph-local space, where the reference points live; a
                // non-invertible moveTransform, for example with ratio 0, skips the leader and
                // logs at CONFIG level.
                moveTransform.inverseTransform(refPoint, refPoint);
                // Przestaw tak, by drugi punkt był bliżej punktu referencyjnego.
                Point2D.Double ref1Point = null;
                Point2D.Double ref2Point = null;
                // Same ordering as getShallowCopy: the outline point nearer to refPoint becomes
                // the middle vertex.
                if (reference[0].distance(refPoint) < reference[1].distance(refPoint)) {
                    ref1Point = reference[1];
                    ref2Point = reference[0];
                } else {
                    ref1Point = reference[0];
                    ref2Point = reference[1];
                }
                Path2D.Double referencePath2D = new Path2D.Double();
                referencePath2D.moveTo(ref1Point.x, ref1Point.y);
                referencePath2D.lineTo(ref2Point.x, ref2Point.y);
                referencePath2D.lineTo(refPoint.x, refPoint.y);
                g2D.draw(referencePath2D);
            } catch (NoninvertibleTransformException e) {
                log.log(Level.CONFIG, "Błąd podczas przekształcenia odwrotnego", e);
            }
        }

        if (fractions != null) {
            g2D.draw(this.fractions);
        }
        // The glyphs are stroked, not filled, and drawn after the leader and fractions.
        g2D.draw(glyphVector.getOutline());

        g2D.setTransform(savedTransform);
    }

    /**
     * Previews the glyph rotated by alfa about refPoint: the origin turns around refPoint and the
     * glyph's own angle grows by alfa. With refPoint null only the text turns; e.g. origin (2,0),
     * refPoint (0,0), alfa pi/2 moves the origin to (0,2).
     */
    public void drawOutline(
        Graphics2D g2D, double alfa, Point2D.Double refPoint, Color glyphColor
    ) {
        double scale = this.ratio;
        if (this.height < 0) {
            scale = scale / GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
        }

        AffineTransform savedTransform = g2D.getTransform();
        Point2D.Double orgPoint = new Point2D.Double(this.xOrg, this.yOrg);
        if (refPoint != null) {
            AffineTransform rotateTransform = AffineTransform.getRotateInstance(
                alfa, refPoint.x, refPoint.y
            );
            rotateTransform.transform(orgPoint, orgPoint);
        }
        AffineTransform glyphTransform = new AffineTransform(savedTransform);
        glyphTransform.translate(orgPoint.x, orgPoint.y);
        glyphTransform.rotate(this.angle + alfa);
        glyphTransform.scale(scale, -scale);
        g2D.setTransform(glyphTransform);
        g2D.setColor(glyphColor);
        g2D.draw(glyphVector.getOutline());
        // The leader is drawn only when slot 2 holds a point, in stored order and glyph-local
        // coordinates.
        if (reference != null) {
            if (reference[2] != null) {
                Path2D.Double referencePath2D = new Path2D.Double();
                referencePath2D.moveTo(reference[0].getX(), reference[0].getY());
                referencePath2D.lineTo(reference[1].getX(), reference[1].getY());
                referencePath2D.lineTo(reference[2].getX(), reference[2].getY());
                g2D.draw(referencePath2D);
            }
        }
        if (fractions != null) {
            g2D.draw(this.fractions);
        }
        g2D.setTransform(savedTransform);
    }

    /**
     * Previews the glyph scaled by xScale and yScale about refPoint. The origin's offset from
     * refPoint and the glyph scale are both multiplied by these factors. For example, refPoint
     * (10,0), origin (14,0) and xScale 2 move the origin to (18,0).
     */
    public void drawOutline(
        Graphics2D g2D, double xScale, double yScale, Point2D.Double refPoint, Color glyphColor
    ) {
        double scale = this.ratio;
        if (this.height < 0) {
            scale = scale / GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
        }

        AffineTransform savedTransform = g2D.getTransform();
        AffineTransform glyphTransform = new AffineTransform(savedTransform);
        double xTrans = this.xOrg;
        double yTrans = this.yOrg;
        if (refPoint != null) {
            xTrans = refPoint.x + (xTrans - refPoint.x) * xScale;
            yTrans = refPoint.y + (yTrans - refPoint.y) * yScale;
        }
        glyphTransform.translate(xTrans, yTrans);
        glyphTransform.rotate(this.angle);
        glyphTransform.scale(scale * xScale, -scale * yScale);
        g2D.setTransform(glyphTransform);
        g2D.setColor(glyphColor);
        g2D.draw(glyphVector.getOutline());
        if (reference != null) {
            if (reference[2] != null) {
                Path2D.Double referencePath2D = new Path2D.Double();
                referencePath2D.moveTo(reference[0].getX(), reference[0].getY());
                referencePath2D.lineTo(reference[1].getX(), reference[1].getY());
                referencePath2D.lineTo(reference[2].getX(), reference[2].getY());
                g2D.draw(referencePath2D);
            }
        }
        if (fractions != null) {
            g2D.draw(this.fractions);
        }
        g2D.setTransform(savedTransform);
    }

    /**
     * Fills visualOutline as stored, under the caller's transform and without the glyph chain; the
     * fill color stays set on g2D.
     */
    public void drawPad(Graphics2D g2D, Color faceColor) {
        Shape s = this.visualOutline;
        g2D.setColor(faceColor);
        g2D.fill(new Area(s));
    }

    /**
     * The ratioXY division for a negative height applies only in Screen mode; every other mode
     * uses ratio unchanged.
     */
    public void draw(
        Graphics2D g2D, Color glyphColor, MapObjectBag.RenderMode renderMode
    ) {
        double scale = this.ratio;
        if (this.height < 0 && renderMode == MapObjectBag.RenderMode.Screen) {
            scale = scale / GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
        }

        AffineTransform savedTransform = g2D.getTransform();
        AffineTransform glyphTransform = new AffineTransform(savedTransform);

        glyphTransform.translate(this.xOrg, this.yOrg);
        glyphTransform.rotate(this.angle);
        glyphTransform.scale(scale, -scale);
        g2D.setTransform(glyphTransform);
        g2D.setColor(glyphColor);
        
        // Fractions and leader are drawn first, so the glyphs paint over them.
        if (fractions != null) {
            g2D.draw(this.fractions);
        }
        if (reference != null) {
            if (reference[2] != null) {
                Path2D.Double referencePath2D = new Path2D.Double();
                referencePath2D.moveTo(reference[0].getX(), reference[0].getY());
                referencePath2D.lineTo(reference[1].getX(), reference[1].getY());
                referencePath2D.lineTo(reference[2].getX(), reference[2].getY());
                g2D.draw(referencePath2D);
            }
        }
        // An empty glyph vector draws nothing, though fractions and the leader above are still
        // drawn.
        if (glyphVector.getNumGlyphs() > 0) {
            // On screen the drawOutlineGlyphs flag chooses drawGlyphVector or a stroked outline;
            // other modes fill the outline. A zero-width DefaultStroke set here stays on g2D,
            // since only the transform is restored.
            if (renderMode == MapObjectBag.RenderMode.Screen) {
                if (!GimDefaultImpl.getInstance().getDocument().mapObjectBag.drawOutlineGlyphs) {
                    g2D.drawGlyphVector(glyphVector, 0, 0);
                } else {
                    g2D.setStroke(new DefaultStroke(0.0f));
                    g2D.draw(glyphVector.getOutline());
                }
            } else {
                g2D.setStroke(new DefaultStroke(0.0f));
                g2D.fill(glyphVector.getOutline());
            }
        }
        g2D.setTransform(savedTransform);
    }

    public void draw(
        Graphics2D g2D, Color glyphColor, double scaleX, double scaleY,
        MapObjectBag.RenderMode mode
    ) {
        // Same as the next overload with no extra transform.
        draw(g2D, glyphColor, scaleX, scaleY, null, mode);
    }

    /**
     * Scales by ratio times scaleX and scaleY, with no ratioXY division whatever height is. The
     * optional at is applied in glyph-local space to the face area and fractions, and in device
     * space to the leader.
     */
    public void draw(
        Graphics2D g2D, Color glyphColor, double scaleX, double scaleY,
        AffineTransform at, MapObjectBag.RenderMode mode
    ) {
        AffineTransform savedTransform = g2D.getTransform();
        AffineTransform glyphTransform = new AffineTransform(savedTransform);

        glyphTransform.translate(this.xOrg, this.yOrg);
        glyphTransform.rotate(this.angle);
        glyphTransform.scale(this.ratio * scaleX, -this.ratio * scaleY);
        g2D.setTransform(glyphTransform);

        // The face area goes down first, as a light-gray background beneath the glyphs.
        if (this.faceArea != null) {
            g2D.setColor(Color.lightGray);
            if (at != null) {
                g2D.fill(this.faceArea.createTransformedArea(at));
            } else {
                g2D.fill(this.faceArea);
            }
        }
        g2D.setColor(glyphColor);
        if (glyphVector.getNumGlyphs() > 0) {
            if (mode == MapObjectBag.RenderMode.Screen) {
                if (!GimDefaultImpl.getInstance().getDocument().mapObjectBag.drawOutlineGlyphs) {
                    g2D.drawGlyphVector(glyphVector, 0, 0);
                } else {
                    g2D.setStroke(new DefaultStroke(0.0f));
                    g2D.draw(glyphVector.getOutline());
                }
            } else {
                g2D.setStroke(new DefaultStroke(0.0f));
                g2D.fill(glyphVector.getOutline());
            }
        }
        if (this.fractions != null) {
            if (at != null) {
                g2D.draw(this.fractions.createTransformedShape(at));
            } else {
                g2D.draw(this.fractions);
            }
        }
        // linia odniesienia w układzie urządzenia; punkt referencyjny bez skalowania scaleX/scaleY
        if (reference != null) {
            if (reference[2] != null) {
                Path2D.Double referencePath2D = new Path2D.Double();
                Point2D.Double ptDst = new Point2D.Double();
                // Both outline points go through the full glyphTransform into device coordinates,
                // because the transform is reset to identity before the path is drawn.
                glyphTransform.transform(reference[0], ptDst);
                referencePath2D.moveTo(ptDst.getX(), ptDst.getY());
                glyphTransform.transform(reference[1], ptDst);
                referencePath2D.lineTo(ptDst.getX(), ptDst.getY());
                // Undoes scaleX and scaleY for the reference point only, so it sits where ratio
                // alone puts it; e.g. scaleX 2 then 1/2 leaves the x factor at ratio. A scale of 0
                // makes this factor infinite.
                glyphTransform.scale(1 / scaleX, 1 / scaleY);
                glyphTransform.transform(reference[2], ptDst);
                referencePath2D.lineTo(ptDst.getX(), ptDst.getY());
                // With an identity transform the device-space path is drawn as it is, and at is
                // applied on top of it.
                g2D.setTransform(new AffineTransform());
                if (at != null) {
                    g2D.draw(referencePath2D.createTransformedShape(at));
                } else {
                    g2D.draw(referencePath2D);
                }
            }
        }
        g2D.setTransform(savedTransform);
    }

    /**
     * Starts from visualBounds and adds the bounds of referenceOutline and of the mapped fractions
     * through Boundary.aggregate; glyph-local shapes are never added directly.
     */
    public Boundary getBoundary() {
        Boundary bd = new Boundary(visualBounds.getMinX(), visualBounds.getMinY()
                , visualBounds.getMaxX(), visualBounds.getMaxY());
        if (this.referenceOutline != null) {
            bd.aggregate(this.referenceOutline.getBounds2D());
        }
        if (this.fractions != null) {
            bd.aggregate(getTransformedFractions().getBounds2D());
        }
        return bd;
    }

    /**
     * Maps fractions out of glyph space with the same chain the drawing methods use, including the
     * ratioXY division for a negative height.
     */
    public Shape getTransformedFractions() {
        double scale = this.ratio;
        if (this.height < 0) {
            scale = scale / GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
        }
        AffineTransform glyphTransform = new AffineTransform();
        glyphTransform.translate(this.xOrg, this.yOrg);
        glyphTransform.rotate(this.angle);
        glyphTransform.scale(scale, -scale);
        return glyphTransform.createTransformedShape(this.fractions);
    }

    /**
     * Same chain as getTransformedFractions, applied to the glyph vector's outline.
     */
    public Shape getTransformedOutline() {
        double scale = this.ratio;
        if (this.height < 0) {
            scale = scale / GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
        }
        AffineTransform glyphTransform = new AffineTransform();
        glyphTransform.translate(this.xOrg, this.yOrg);
        glyphTransform.rotate(this.angle);
        glyphTransform.scale(scale, -scale);
        return glyphTransform.createTransformedShape(this.glyphVector.getOutline());
    }

    /**
     * For a negative height, scales visualOutline by 1/ratioXY about the origin; e.g. with ratioXY
     * 2, a point 4 units right of the origin moves to 2. Otherwise the stored shape itself is
     * returned, not a copy.
     */
    public Shape getTransformedVisualOutline() {
        Shape retShape = this.visualOutline;
        if (this.height < 0) {
            double scale = 1 / GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
            AffineTransform glyphTransform = new AffineTransform();
            // The transforms compose right to left, so points are shifted to the origin, scaled,
            // then shifted back, keeping the origin fixed.
            glyphTransform.translate(this.xOrg, this.yOrg);
            glyphTransform.scale(scale, scale);
            glyphTransform.translate(-this.xOrg, -this.yOrg);
            retShape = glyphTransform.createTransformedShape(this.visualOutline);
        }
        return retShape;
    }
}
