import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a glyph sheet: a PNG of the 95 printable ASCII characters, space to '~', in
 * rows of a given number of cells.
 */
final class BitmapFont
{
    private Image sheet;
    private int columns;
    private int cellWidth;
    private int cellHeight;

    /**
     * Loads the sheet; a missing resource throws.
     */
    static BitmapFont load(String resource, int columns) throws IOException
    {
        BitmapFont font = new BitmapFont();
        font.sheet = Image.createImage(resource);
        font.columns = columns;
        font.cellWidth = font.sheet.getWidth() / columns;
        font.cellHeight = font.sheet.getHeight() / ((95 + columns - 1) / columns);
        return font;
    }

    /**
     * Draws the text one cell a character, placed by LEFT, HCENTER or RIGHT with TOP or BOTTOM.
     */
    void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= text.length() * cellWidth / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= text.length() * cellWidth;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= cellHeight;
        for (int i = 0; i < text.length(); i++)
        {
            int c = text.charAt(i) - ' ';
            if (c >= 0 && c < 95)
                g.drawRegion(sheet, c % columns * cellWidth, c / columns * cellHeight, cellWidth, cellHeight,
                        Sprite.TRANS_NONE, x + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
