/*
 * Builds five status lines from the canvas's public fields on each call and draws them with the
 * second bitmap font on a black band at the top of the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The debug overlay: the last key read and the state of the game, over the top of the screen.
 */
public final class OverlayPainter {
    public static void draw(Graphics g, String info, MazeCanvas canvas) {
        String[] lines = {
            info,
            "state " + canvas.gameState + " level " + (canvas.levelIndex + 1),
            "moves " + canvas.moves + " turn " + canvas.rotation,
            "balls " + canvas.solvedCount + "/" + canvas.moverCount + " items " + canvas.itemCount,
            "free " + Runtime.getRuntime().freeMemory() / 1024 + " KB"
        };
        int lineHeight = canvas.renderer.fontLineHeight;

        // Resets the clip to the whole screen, because glyph and sprite drawing leave the clip set
        // to their last box.
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.setColor(0x000000);
        // The band leaves a 1 px margin above and below the text: five lines at 10 px each give a
        // 52 px band.
        g.fillRect(0, 0, canvas.screenWidth, lines.length * lineHeight + 2);
        for (int i = 0; i < lines.length; i++) {
            ScreenRenderer.fonts[1].drawText(g, lines[i].toCharArray(), 1, 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
