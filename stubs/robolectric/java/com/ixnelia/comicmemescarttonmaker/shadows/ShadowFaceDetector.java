package com.ixnelia.comicmemescarttonmaker.shadows;

import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, for Robolectric runs only, for the face detector that Google Play services runs on a
 * phone. The real play-services-vision FaceDetector hands each frame to that detector, which is
 * not there under Robolectric, so detect() would find nothing. This shadow (named in
 * robolectric.properties) reports one face: a square half as wide as the frame's shorter side,
 * centred in the frame, with the landmarks the face effects read. Left and right are the
 * subject's, as the real detector reports them, so LEFT_EYE and LEFT_MOUTH lie on the image's
 * right.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    @Implementation
    protected SparseArray<Face> detect(Frame frame) {
        // The pixels are ignored, unlike the real detector: a 640x480 frame always gives a
        // 240-pixel face at (200, 120).
        float width = frame.getMetadata().getWidth();
        float height = frame.getMetadata().getHeight();
        float size = Math.min(width, height) / 2f;
        float x = (width - size) / 2f;
        float y = (height - size) / 2f;
        Landmark[] landmarks = {
                new Landmark(new PointF(x + size * 0.65f, y + size * 0.38f), Landmark.LEFT_EYE),
                new Landmark(new PointF(x + size * 0.35f, y + size * 0.38f), Landmark.RIGHT_EYE),
                new Landmark(new PointF(x + size * 0.5f, y + size * 0.6f), Landmark.NOSE_BASE),
                new Landmark(new PointF(x + size * 0.68f, y + size * 0.78f), Landmark.LEFT_MOUTH),
                new Landmark(new PointF(x + size * 0.32f, y + size * 0.78f), Landmark.RIGHT_MOUTH),
        };
        // Face takes the box's centre; its getPosition() gives the top left corner.
        Face face = new Face(0, new PointF(width / 2f, height / 2f), size, size, 0f, 0f, 0f, landmarks, new Contour[0],
                Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY,
                Face.UNCOMPUTED_PROBABILITY);
        SparseArray<Face> faces = new SparseArray<>();
        faces.append(face.getId(), face);
        return faces;
    }
}
