/*
 * Builds the outline of a rectangle whose four corners are shaped by corner treatments. Each
 * corner path is generated in a local frame and placed by a per-corner matrix that translates to
 * the rectangle corner and rotates by a multiple of 90 degrees. Straight edges join the corners.
 * With a PathCallback, the corner and edge operations are also copied into the callback owner's
 * ShadowRecord. Edges that overlap a corner shape are drawn into a separate path and merged into
 * the result by union. Fields are reused as scratch storage, so calls on one instance must not
 * overlap.
 */
package shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import shape.callback.PathCallback;
import shape.corner.CornerTreatment;

public final class ShapePathProvider {
    /**
     * Corner shapes in local coordinates, rebuilt on every appendPath call and indexed 0 top-right
     * to 3 top-left.
     */
    public final ShapePath[] cornerPaths;
    /**
     * A corner transform maps corner-local points into rectangle coordinates. An edge transform
     * has the same rotation but starts at that corner's mapped end point, so the edge runs along
     * local +x.
     */
    public final Matrix[] cornerTransforms;
    public final Matrix[] edgeTransforms;
    /**
     * Holds the rectangle itself, added at the start of appendPath.
     */
    public final Path overlapPath;
    /**
     * Collects the edges that overlapped a corner, kept apart from the main outline until the
     * final union.
     */
    public final Path edgePath = new Path();
    /**
     * Fixed at true, so the corner-overlap test runs for every edge.
     */
    public final boolean shadowCompatibilityMode = true;
    public final PointF tempPoint = new PointF();
    public final ShapePath edgeShadowPath = new ShapePath();
    /**
     * Two-element scratch arrays used as in-place input and output for Matrix.mapPoints.
     */
    public final float[] pointBuffer = new float[2];
    public final float[] pointBuffer2 = new float[2];
    public final Path cornerPath = new Path();
    public final Path boundsPath = new Path();

    public ShapePathProvider() {
        ShapePath[] shapePathArr = new ShapePath[4];
        this.cornerPaths = shapePathArr;
        this.cornerTransforms = new Matrix[4];
        this.edgeTransforms = new Matrix[4];
        this.overlapPath = new Path();
        for (int i = 0; i < 4; i++) {
            shapePathArr[i] = new ShapePath();
            this.cornerTransforms[i] = new Matrix();
            this.edgeTransforms[i] = new Matrix();
        }
    }

    /**
     * Draws corner i through its transform into boundsPath, replaces the given path with its
     * intersection with that shape, and reports whether the intersection has non-empty bounds. The
     * given path is changed, so callers pass a scratch path.
     */
    public final boolean overlapsCorner(Path path, int i) {
        this.boundsPath.reset();
        this.cornerPaths[i].applyToPath(this.cornerTransforms[i], this.boundsPath);
        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        this.boundsPath.computeBounds(rectF, true);
        path.op(this.boundsPath, Path.Op.INTERSECT);
        path.computeBounds(rectF, true);
        return !rectF.isEmpty() || (rectF.width() > 1.0f && rectF.height() > 1.0f);
    }

    // Corner indices: 0 top-right, 1 bottom-right, 2 bottom-left, 3 top-left
    public final void appendPath(ShapeAppearance shapeAppearance, float f, RectF rectF, PathCallback pathCallback, Path path) {
        Matrix[] matrixArr;
        Matrix[] matrixArr2;
        int i;
        ShapePathProvider shapePathProvider = this;
        Path shadowPath_Path = path;
        ShapePath shapePath2;
        // The caller's path is rewound, so afterwards it holds only this outline; f is passed
        // through unchanged to each corner treatment.
        shadowPath_Path.rewind();
        shapePathProvider.edgePath.rewind();
        shapePathProvider.overlapPath.rewind();
        shapePathProvider.overlapPath.addRect(rectF, Path.Direction.CW);
        for (int i2 = 0; i2 < 4; i2++) {
            // The size is resolved against the rectangle, so a corner can be sized relative to its
            // dimensions.
            EdgeTreatment edgeTreatment = i2 != 1 ? i2 != 2 ? i2 != 3 ? shapeAppearance.topRightCornerSize : shapeAppearance.topLeftCornerSize : shapeAppearance.bottomLeftCornerSize : shapeAppearance.bottomRightCornerSize;
            CornerTreatment cornerTreatment = i2 != 1 ? i2 != 2 ? i2 != 3 ? shapeAppearance.topRightCorner : shapeAppearance.topLeftCorner : shapeAppearance.bottomLeftCorner : shapeAppearance.bottomRightCorner;
            ShapePath shapePath3 = shapePathProvider.cornerPaths[i2];
            cornerTreatment.getCornerPath(shapePath3, f, edgeTreatment.getSize(rectF));
            // The rotation is (i + 1) * 90: corner 0 gets 90, 1 gets 180, 2 gets 270, and 3 gets
            // 360, the same as 0. Example: with 90 degrees, local +x maps to screen +y, so edge 0
            // runs down the right side; with 0 degrees, edge 3 runs right along the top.
            int i3 = (i2 + 1) % 4;
            float f2 = i3 * 90;
            shapePathProvider.cornerTransforms[i2].reset();
            PointF pointF = shapePathProvider.tempPoint;
            if (i2 != 1) {
                if (i2 != 2) {
                    if (i2 != 3) {
                        pointF.set(rectF.right, rectF.top);
                    } else {
                        pointF.set(rectF.left, rectF.top);
                    }
                } else {
                    pointF.set(rectF.left, rectF.bottom);
                }
            } else {
                pointF.set(rectF.right, rectF.bottom);
            }
            Matrix matrix = shapePathProvider.cornerTransforms[i2];
            PointF pointF2 = shapePathProvider.tempPoint;
            // setTranslate followed by preRotate rotates a point about the local origin first and
            // then moves it to the rectangle corner.
            matrix.setTranslate(pointF2.x, pointF2.y);
            shapePathProvider.cornerTransforms[i2].preRotate(f2);
            ShapePath shapePath4 = shapePathProvider.cornerPaths[i2];
            float[] fArr = shapePathProvider.pointBuffer;
            // The corner's end point, once mapped, becomes the origin of edge i, so that edge
            // starts exactly where the corner shape ends.
            fArr[0] = shapePath4.endX;
            fArr[1] = shapePath4.endY;
            shapePathProvider.cornerTransforms[i2].mapPoints(fArr);
            shapePathProvider.edgeTransforms[i2].reset();
            shapePathProvider.edgeTransforms[i2].setTranslate(shapePathProvider.pointBuffer[0], shapePathProvider.pointBuffer[1]);
            shapePathProvider.edgeTransforms[i2].preRotate(f2);
        }
        // Second pass: the outline starts at corner 0's mapped start point; each later corner is
        // reached by a line from where the previous edge ended, then its shape is appended.
        for (int i4 = 0; i4 < 4; i4++) {
            float[] fArr2 = shapePathProvider.pointBuffer;
            ShapePath shapePath5 = shapePathProvider.cornerPaths[i4];
            fArr2[0] = shapePath5.startX;
            fArr2[1] = shapePath5.startY;
            shapePathProvider.cornerTransforms[i4].mapPoints(fArr2);
            if (i4 == 0) {
                shadowPath_Path.moveTo(shapePathProvider.pointBuffer[0], shapePathProvider.pointBuffer[1]);
            } else {
                shadowPath_Path.lineTo(shapePathProvider.pointBuffer[0], shapePathProvider.pointBuffer[1]);
            }
            shapePathProvider.cornerPaths[i4].applyToPath(shapePathProvider.cornerTransforms[i4], shadowPath_Path);
            // With a callback, corner i's operations and a connecting shadow segment are copied,
            // together with a copy of its matrix, into cornerOperations[i], and
            // incompatibleOperations bit i is cleared.
            if (pathCallback != null) {
                ShapePath shapePath6 = shapePathProvider.cornerPaths[i4];
                Matrix matrix2 = shapePathProvider.cornerTransforms[i4];
                ShadowRecord shadowRecord = (ShadowRecord) pathCallback.owner;
                shadowRecord.incompatibleOperations.set(i4, false);
                shapePath6.addConnectingShadow(shapePath6.endAngle);
                ArrayList arrayList = new ArrayList(shapePath6.operations);
                matrixArr = shapePathProvider.edgeTransforms;
                ShadowOperation shadowOperation3 = new ShadowOperation(arrayList, new Matrix(matrix2));
                shadowRecord.cornerOperations[i4] = shadowOperation3;
            } else {
                matrixArr = shapePathProvider.edgeTransforms;
            }
            int i5 = (i4 + 1) % 4;
            float[] fArr3 = shapePathProvider.pointBuffer;
            ShapePath shapePath7 = shapePathProvider.cornerPaths[i4];
            fArr3[0] = shapePath7.endX;
            fArr3[1] = shapePath7.endY;
            shapePathProvider.cornerTransforms[i4].mapPoints(fArr3);
            float[] fArr4 = shapePathProvider.pointBuffer2;
            ShapePath shapePath8 = shapePathProvider.cornerPaths[i5];
            fArr4[0] = shapePath8.startX;
            fArr4[1] = shapePath8.startY;
            shapePathProvider.cornerTransforms[i5].mapPoints(fArr4);
            // The edge length is the distance from the end of corner i to the start of corner i +
            // 1, minus 0.001 and never below 0. Example: (100, 10) to (100, 90) gives 79.999, and
            // coincident points give 0.
            float max = Math.max(((float) Math.hypot(shapePathProvider.pointBuffer[0] - shapePathProvider.pointBuffer2[0], shapePathProvider.pointBuffer[1] - shapePathProvider.pointBuffer2[1])) - 0.001f, 0.0f);
            float[] fArr5 = shapePathProvider.pointBuffer;
            ShapePath shapePath9 = shapePathProvider.cornerPaths[i4];
            fArr5[0] = shapePath9.endX;
            fArr5[1] = shapePath9.endY;
            shapePathProvider.cornerTransforms[i4].mapPoints(fArr5);
            if (i4 == 1 || i4 == 3) {
                Math.abs(rectF.centerX() - shapePathProvider.pointBuffer[0]);
            } else {
                Math.abs(rectF.centerY() - shapePathProvider.pointBuffer[1]);
            }
            ShapePath shapePath10 = shapePathProvider.edgeShadowPath;
            // Rebuilt as one straight line of length max in the edge's local frame;
            // edgeTransforms[i] then places it along the side.
            shapePath10.reset(0.0f, 270.0f, 0.0f);
            matrixArr2 = matrixArr;
            i = i5;
            shapePathProvider.edgeShadowPath.lineTo(max, 0.0f);
            shapePathProvider.cornerPath.reset();
            shapePathProvider.edgeShadowPath.applyToPath(matrixArr2[i4], shapePathProvider.cornerPath);
            // An edge that overlaps corner i or corner i + 1 goes into edgePath, starting with a
            // moveTo to its own mapped start point. Any other edge is appended straight onto the
            // outline, continuing from the corner's end point.
            if (shapePathProvider.shadowCompatibilityMode && (shapePathProvider.overlapsCorner(shapePathProvider.cornerPath, i4) || shapePathProvider.overlapsCorner(shapePathProvider.cornerPath, i))) {
                Path path2 = shapePathProvider.cornerPath;
                path2.op(path2, shapePathProvider.overlapPath, Path.Op.DIFFERENCE);
                float[] fArr6 = shapePathProvider.pointBuffer;
                ShapePath shapePath11 = shapePathProvider.edgeShadowPath;
                fArr6[0] = shapePath11.startX;
                fArr6[1] = shapePath11.startY;
                matrixArr2[i4].mapPoints(fArr6);
                shapePathProvider.edgePath.moveTo(shapePathProvider.pointBuffer[0], shapePathProvider.pointBuffer[1]);
                ShapePath shapePath12 = shapePathProvider.edgeShadowPath;
                Path path3 = shapePathProvider.edgePath;
                shapePath12.applyToPath(matrixArr2[i4], path3);
                shapePath2 = shapePath10;
            } else {
                shapePath2 = shapePath10;
                shapePath2.applyToPath(matrixArr2[i4], shadowPath_Path);
            }
            // Edge operations are recorded like the corners, in edgeOperations[i], with
            // incompatibleOperations bit i + 4 cleared, so bits 0 to 3 belong to corners and bits
            // 4 to 7 to edges.
            if (pathCallback != null) {
                Matrix matrix3 = matrixArr2[i4];
                ShadowRecord shadowRecord2 = (ShadowRecord) pathCallback.owner;
                shadowRecord2.incompatibleOperations.set(i4 + 4, false);
                shapePath2.addConnectingShadow(shapePath2.endAngle);
                ArrayList arrayList2 = new ArrayList(shapePath2.operations);
                matrixArr2 = shapePathProvider.edgeTransforms;
                ShadowOperation shadowOperation4 = new ShadowOperation(arrayList2, new Matrix(matrix3));
                shadowRecord2.edgeOperations[i4] = shadowOperation4;
            }
            shapePathProvider = this;
            shadowPath_Path = path;
        }
        path.close();
        shapePathProvider.edgePath.close();
        // When no edge overlapped a corner, edgePath is empty and the closed outline is already
        // complete.
        if (shapePathProvider.edgePath.isEmpty()) {
            return;
        }
        Path path4 = path;
        // Edges drawn apart from the outline are merged back into it, so the caller's path covers
        // the full shape.
        path4.op(shapePathProvider.edgePath, Path.Op.UNION);
    }
}
