/*
 * Paints one of two image resources centred on a white background: mode 1 picks a.png and any
 * other value d.png. The image is reloaded on every paint, reading a fixed byte count for each
 * mode. If the resource is missing or cannot be decoded, the previous splashImage remains, and
 * nothing is drawn while it is null.
 */
package Pribeza;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas {

    Image splashImage = null;
    byte mode;

    private void loadSplash() {
        InputStream stream;
        if (mode == 1) stream = this.getClass().getResourceAsStream("a.png");
        else stream = this.getClass().getResourceAsStream("d.png");
        if (stream == null) return;

        byte[] tmpBuffer = new byte[mode == 1 ? 1436 : 2655];
        try {
            stream.read(tmpBuffer);
            splashImage = Image.createImage(tmpBuffer, 0, (mode == 1 ? 1436 : 2655));
        } catch (Exception e) {}
    }

    protected final void paint(Graphics g) {
        loadSplash();
        if (splashImage == null) return;

        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(splashImage, this.getWidth() / 2,
                    this.getHeight() / 2 - splashImage.getHeight() / 2,
                    Graphics.HCENTER | Graphics.TOP);
    }

}
