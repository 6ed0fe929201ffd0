/*
 * Draws a scrolling list of pre-rendered text rows under a title image and turns key, pointer and
 * command input into calls on the Navigator owner. Menu type 0 is a fixed main menu built from
 * built-in byte strings; any other type shows whatever items array is already set. buildMenu
 * renders every item into an Image through the owner's shared text renderer. paint lays out as
 * many rows as fit starting at topIndex and leaves lastVisible one past the last drawn row.
 * keyPressed and pointerPressed use those paint results to scroll and hit-test. The main menu's
 * selection and scroll position are saved when an item is chosen and restored on return.
 */
package Pribeza;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuCanvas extends Canvas implements CommandListener {

    Navigator owner = null;

    Command selectCmd;
    Command exitCmd;
    Command backCmd;
    Command deleteCmd;

    Image[] itemImages = null;
    Image titleImage = null;

    int width, height;
    int itemBottom;
    /**
     * One array of row tops per menu type, with one more slot than there are items.
     */
    short[][] itemTops = new short[2][];

    byte menuType;
    byte selected = 0,
         topIndex = 0,
         lastVisible = 0;
    byte savedSelected = 0,
         savedTop = 0;

    byte[][] items = null;

    private void removeMenuCommands() {
        removeCommand(exitCmd);
        removeCommand(backCmd);
        removeCommand(deleteCmd);
    }

    public MenuCanvas(Navigator _owner) {
        owner = _owner;

        // create commands
        selectCmd = new Command("Select", Command.ITEM, 1);
        exitCmd = new Command("Exit", Command.EXIT, 1);
        backCmd = new Command("Back", Command.BACK, 1);
        deleteCmd = new Command("Delete", Command.CANCEL, 1);
        // A missing resource makes the skip below throw; the exception is caught and titleImage
        // stays null.
        InputStream stream = this.getClass().getResourceAsStream("a.png");

        // add commands to this Canvas
        this.addCommand(selectCmd);
        this.setCommandListener(this);

        width = owner.screenWidth;
        height = owner.screenHeight;

        // create title image
        try {
            stream.skip(2796);
            // The title is a length byte minus 128, followed by that many bytes.
            byte[] title = new byte[stream.read() - 128];

            stream.read(title, 0, title.length);
            stream.close();

            // The renderer is shared, so its size, direction and colour are set before each
            // drawText, and its buffer is taken right after drawing.
            owner.textRenderer.height = (short)owner.textRenderer.lineHeight;
            owner.textRenderer.width = (short)(width - 10);
            owner.textRenderer.RTL = true;
            owner.textRenderer.backColor = owner.colors[3];

            owner.textRenderer.drawText(title, (short)0, (short)title.length);
            titleImage = owner.textRenderer.buffer;
        } catch (Exception e) {}
    }

    final void buildMenu(byte _menuType) {
        menuType = _menuType;
        removeMenuCommands();

        // Narrower than the screen by 37 pixels, leaving room for the 12-pixel side tabs and
        // margins drawn in paint.
        owner.textRenderer.width = (short)(width - 38 + 1);
        owner.textRenderer.RTL = true;
        owner.textRenderer.backColor = owner.colors[2];
        owner.textRenderer.lineRightOffset = 0;

        if (menuType == 0) {
            items = new byte[][] {
                {14, 69, 90, 81, 105, (byte)0xe0, 72, 119, 113, 33, (byte)0xe0, 79, 105},
                {72, 119, 113, 83, 41, (byte)0xe0, 79, 26, 104},
                {62, 90, 61, (byte)0xe0, 62, 33, (byte)0xe0, (byte)0xd2, (byte)0xd2, (byte)0xd2},
                {38, 52, 123, 83, 35, 83, 41, (byte)0xe0, 76, 109, 126, 107, 33},
                {64, 106, 38, 74, 120, 125, 83, 79, 33},
                {45, 38, 37, 125, 124, 83},
                {63, 83, 45, 48, 14, 70, 83, 60, 38, 74, 91, 38, 45},
                {(byte)0xbf, (byte)0xb7, (byte)0xbd, (byte)0xac, (byte)0xbd},
                {69, 90, 61, 16}
            };
            // Allocated once, since the main menu always has the same number of items.
            if (itemTops[0] == null) itemTops[0] = new short[items.length + 1];

            addCommand(exitCmd);
            topIndex = savedTop;
            selected = savedSelected;
        } else {
            // Reallocated whenever the list's item count changes.
            if (itemTops[1] == null || itemTops[1].length != items.length + 1)
                itemTops[1] = new short[items.length + 1];

            addCommand(backCmd);
            addCommand(deleteCmd);
            topIndex = 0;
            selected = 0;
        }

        itemImages = new Image[items.length];
        for (int i = 0; i < itemImages.length; i++) {
            owner.textRenderer.height = (short)owner.textRenderer.lineHeight;
            owner.textRenderer.drawText(items[i], (short)0, (short)items[i].length);
            itemImages[i] = owner.textRenderer.buffer;
        }

        repaint();
    }

    protected final void paint(Graphics g) {
        lastVisible = topIndex;
        // Rows start 6 pixels below the title: the title panel is title height + 2, followed by a
        // 2-pixel highlight strip.
        itemBottom = titleImage.getHeight() + 6;
        itemTops[menuType][0] = (short)itemBottom;

        g.setColor(owner.colors[1]); // Background color
        g.fillRect(0, 0, width, height);
        g.setColor(owner.colors[3]); // For drawing panel
        g.fillRect(0, 0, width, titleImage.getHeight() + 2);
        g.setColor(owner.colors[0]); // For title highlight
        g.fillRect(0, titleImage.getHeight() + 2, width, 2);
        g.setColor(owner.colors[1]);
        g.drawImage(titleImage, width / 2, 0, Graphics.HCENTER | Graphics.TOP);

        // Adds rows while each one fits: a title 20 pixels tall puts the first row at 26, and a
        // 16-pixel item makes a 20-pixel row followed by a 1-pixel gap.
        while (lastVisible < items.length
               && itemBottom + itemImages[lastVisible].getHeight() + 4 <= height) {

            Image selItem = Image.createImage(width - 4, itemImages[lastVisible].getHeight() + 4);
            itemTops[menuType][lastVisible + 1] = (short)(itemTops[menuType][lastVisible]
                                                + selItem.getHeight() + 1);
            Graphics selContext = selItem.getGraphics();

            // Each part of the row is drawn once in colors[16] shifted by one pixel, as a shadow,
            // then again at its own place.
            selContext.setColor(owner.colors[16]);
            selContext.fillRect(1, 1, 12, selItem.getHeight() - 2);
            selContext.fillRect(selItem.getWidth() - 12, 1, 12, selItem.getHeight() - 2);

            // Only the selected row gets colors[4] side tabs.
            if (lastVisible == selected) {
                selContext.setColor(owner.colors[4]);
            } else selContext.setColor(owner.colors[3]);
            selContext.fillRect(0, 0, 12, selItem.getHeight() - 2);
            selContext.fillRect(selItem.getWidth() - 13, 0, 12, selItem.getHeight() - 2);

            selContext.setColor(owner.colors[16]);
            selContext.fillRect(16, 1, selItem.getWidth() - 31, selItem.getHeight() - 2);
            selContext.setColor(owner.colors[2]);
            selContext.fillRect(15, 0, selItem.getWidth() - 31, selItem.getHeight() - 2);

            selContext.drawImage(itemImages[lastVisible], 16, 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(selItem, 2, itemBottom, Graphics.LEFT | Graphics.TOP);

            itemBottom += selItem.getHeight() + 1;
            lastVisible++;
        }
    }

    /**
     * Walks back from choice, adding row height + 5 for each row, and returns the first index that
     * still fits, so choice sits at the bottom of the page. With a page of 100 pixels and 21-pixel
     * rows, it stops at choice - 4 and returns choice - 3, showing four rows.
     */
    private byte findTopIndex(byte choice) {
        byte i = choice;
        int pageHeight = height - titleImage.getHeight() - 6, currHeight = 0;

        while (i > -1
               && (currHeight += itemImages[i].getHeight() + 5) <= pageHeight) i--;

        return (byte)(i + 1);
    }

    protected final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            // Moves up within the page, else scrolls up one row, else wraps to the last item,
            // scrolled to the bottom of the page.
            if (selected > topIndex) {
                selected--;
            } else if (topIndex > 0) {
                selected = --topIndex;
            } else {
                selected = (byte)(items.length - 1);
                topIndex = findTopIndex(selected);
            }
            repaint();
            break;
        case Canvas.DOWN:
            if (selected < items.length - 1) {
                selected++;
                // lastVisible comes from the last paint, so moving past the last drawn row scrolls
                // it into view.
                if (selected > lastVisible - 1) topIndex = findTopIndex(selected);
            } else {
                // Pressing down on the last item wraps to the top.
                topIndex = 0;
                selected = 0;
            }
            repaint();
            break;
        case Canvas.FIRE:
            commandAction(selectCmd, this);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c.equals(selectCmd)) {
            if (menuType == 0) {
                itemImages = null;
                savedSelected = selected;
                savedTop = topIndex;

                // Choices 3 to 7 share one path and pass their own index to loadFile; choice 8
                // returns before the repaint below.
                switch (selected) {
                case 0:
                    owner.state = 0;
                    owner.processState();
                    break;
                case 1:
                    owner.buildTableOfContents();
                    break;
                case 2:
                    owner.state = 7;
                    owner.showScreen(null);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    owner.state = 1;
                    owner.loadFile(selected);
                    break;
                case 8:
                    owner.quit();
                    return;
                }
            } else {
                // Selecting in an empty list does nothing.
                if (itemImages.length == 0) return;

                itemImages = null;
                owner.selectChapter(selected);
            }
        } else
        if (c.equals(backCmd)) {
            itemImages = null;
            owner.state = 0;
            owner.showScreen(null);
        } else
        if (c.equals(exitCmd)) {
            owner.quit();
        } else
        if (c.equals(deleteCmd)) {
            itemImages = null;
            owner.removeEntry(selected);
        }
        repaint();
    }

    protected final void pointerPressed(int pxc, int pyc) {
        // Hit-tests only the rows drawn by the last paint; a tap strictly between two row tops
        // selects that row and acts like Select.
        int shown = lastVisible - topIndex;
        for (byte i = 0; i < shown; i++) {
            if (pyc > itemTops[menuType][i] && pyc < itemTops[menuType][i + 1]) {
                selected = (byte)(i + topIndex);
                commandAction(selectCmd, this);
                return;
            }
        }
    }

}
