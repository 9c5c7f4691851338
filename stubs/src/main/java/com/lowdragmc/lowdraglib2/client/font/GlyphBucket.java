// Stand-in for LDLib2's GlyphBucket: picks the glyph resolution bucket for text drawn under a pose.
package com.lowdragmc.lowdraglib2.client.font;

import org.joml.Matrix4f;

public final class GlyphBucket {
    private GlyphBucket() {}

    /** 0 at scale 1 or less, then one bucket per doubling of the pose's x scale (at most 3). */
    public static int select(Matrix4f pose) {
        double scale = Math.hypot(pose.m00(), pose.m01());
        return scale <= 1 ? 0 : Math.min(3, (int) Math.ceil(Math.log(scale) / Math.log(2)));
    }
}
