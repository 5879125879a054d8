// Stand-in for the game's PoseStack: a small stack of 2D scale-and-translate transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** Current transform {scaleX, scaleY, translateX, translateY}: gui = local * scale + translate. */
    private double[] pose = {1, 1, 0, 0};
    private final Deque<double[]> saved = new ArrayDeque<>();

    public void pushPose() {
        saved.push(pose.clone());
    }

    public void popPose() {
        pose = saved.pop();
    }

    public void translate(float x, float y, float z) {
        pose[2] += x * pose[0];
        pose[3] += y * pose[1];
    }

    public void scale(float x, float y, float z) {
        pose[0] *= x;
        pose[1] *= y;
    }

    public double scaleX() {
        return pose[0];
    }

    public double scaleY() {
        return pose[1];
    }

    public double transformX(double x) {
        return x * pose[0] + pose[2];
    }

    public double transformY(double y) {
        return y * pose[1] + pose[3];
    }
}
