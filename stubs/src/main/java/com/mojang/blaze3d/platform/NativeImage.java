// Stand-in for blaze3d's NativeImage: a decoded picture (PNG and whatever ImageIO reads) held as a BufferedImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Unreadable image");
        return new NativeImage(img);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** The pixels, for drawing (stand-in accessor); null once closed. */
    public BufferedImage asBufferedImage() {
        return image;
    }

    @Override
    public void close() {
        image = null;
    }
}
