/*
 * Shows one prerendered page image under a coloured header bar, in one of seven modes: reading,
 * several dialog kinds, and a page-number entry screen. showPage stores the image and mode, swaps
 * in that mode's commands, colours and header labels, and repaints; paint then draws according to
 * the mode and the shared scrollY offset. Keys and pointer taps move scrollY by one text line, and
 * number keys fill the digits buffer. commandAction sets owner.state and calls back into the
 * Navigator, which later calls showPage again. Header labels are drawn with owner.textRenderer,
 * whose buffer is taken right after each drawText call.
 */
package Pribeza;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PribezaView extends Canvas
        implements CommandListener
{

    /**
     * Mode values stored in mode. Modes 1 to 5 also index the label table in showPage as mode - 1.
     */
    private static final byte CONTENT_STATE = 0;
    private static final byte OK_STATE = 1;
    private static final byte YESNO_STATE = 2;
    private static final byte MESSAGE_STATE = 3;
    private static final byte CHOICE_STATE = 4;
    private static final byte PROGRESS_STATE = 5;
    private static final byte INPUT_STATE = 6;

    /**
     * All ten commands are built once in the constructor. showPage attaches only the subset that
     * belongs to the new mode.
     */
    Command nextCommand;
    Command prevCommand;
    Command markCommand;
    Command exitCommand;

    Command okCommand;
    Command yesCommand;
    Command noCommand;
    Command goCommand;

    Command backCommand;
    Command clearCommand;

    Navigator owner;
    Image image;
    Image labelImage;
    Image titleImage;
    Image scrollDownImage;
    Image scrollUpImage;
    Font font;
    /**
     * Typed page number of at most four digits. Neither showPage nor Go empties it, so the text
     * stays until Clear or backspace removes it.
     */
    StringBuffer digits = new StringBuffer();
    byte mode;
    /**
     * barHeight is one text line plus 2. bottomBarHeight is half of that, rounded up: 15 gives 15
     * - 7 = 8.
     */
    short barHeight;
    short bottomBarHeight;
    int barColor;
    int accentColor;

    int width;
    int height;
    /**
     * Y at which the page image's top is drawn. It starts at the header height, barHeight +
     * bottomBarHeight + 2, and drops as the user scrolls down. With a line height of 13 the start
     * is 15 + 8 + 2 = 25.
     */
    int scrollY;

    PribezaView(Navigator _owner)
    {
        try
        {
            owner = _owner;
            width = owner.screenWidth;
            height = owner.screenHeight;

            setCommandListener(this);
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            barHeight = (short) (owner.textRenderer.lineHeight + 2);
            bottomBarHeight = (short) (barHeight - (barHeight / 2));
            InputStream s;
            // Both arrow images are read into the same 117-byte buffer, and createImage decodes
            // exactly 117 bytes of it.
            byte[] imagebuffer = new byte[117];
            s = this.getClass().getResourceAsStream("b.png");
            if (s == null)
            {
                return;
            }
            s.read(imagebuffer);
            scrollDownImage = Image.createImage(imagebuffer, 0, 117);
            s = this.getClass().getResourceAsStream("c.png");
            if (s == null)
            {
                return;
            }
            s.read(imagebuffer);
            scrollUpImage = Image.createImage(imagebuffer, 0, 117);

            nextCommand = new Command("Next", Command.SCREEN, 0);
            prevCommand = new Command("Prev", Command.SCREEN, 1);
            markCommand = new Command("Mark", Command.SCREEN, 2);
            exitCommand = new Command("Exit", Command.EXIT, 3);
            okCommand = new Command("OK", Command.SCREEN, 0);
            yesCommand = new Command("Yes", Command.SCREEN, 0);
            noCommand = new Command("No", Command.STOP, 1);
            goCommand = new Command("Go", Command.OK, 0);
            backCommand = new Command("Back", Command.BACK, 10);
            clearCommand = new Command("Clear", Command.SCREEN, 1);
        }
        catch (Exception e)
        {
            // Any exception thrown during setup replaces the current screen with this error form.
            Form f = new Form("Exception");
            f.append("Have some exception in view");
            Display.getDisplay(owner.midlet).setCurrent(f);
        }
    }

    /**
     * Makes im the current page in mode id. Input mode replaces im with its own rendered text.
     */
    final void showPage(Image im, byte id)
    {
        image = im;
        mode = id;
        // Clearing every command first means only the commands added below for the new mode stay
        // visible.
        this.removeAllCommands();
        // Each new page starts scrolled to the top, just under the header.
        scrollY = barHeight + bottomBarHeight + 2;

        switch (mode)
        {
            case CONTENT_STATE:
                // owner.colors holds a bar and accent colour pair for each mode. Choice and
                // progress share entries 14 and 15.
                barColor = owner.colors[12];
                accentColor = owner.colors[13];
                addCommand(nextCommand);
                addCommand(prevCommand);
                addCommand(markCommand);
                addCommand(exitCommand);
                break;
            case OK_STATE:
                barColor = owner.colors[6];
                accentColor = owner.colors[7];
                addCommand(okCommand);
                break;
            case YESNO_STATE:
                barColor = owner.colors[8];
                accentColor = owner.colors[9];
                addCommand(yesCommand);
                addCommand(noCommand);
                break;
            case MESSAGE_STATE:
                barColor = owner.colors[10];
                accentColor = owner.colors[11];
                addCommand(okCommand);
                break;
            case CHOICE_STATE:
                barColor = owner.colors[14];
                accentColor = owner.colors[15];
                addCommand(okCommand);
                break;
            case PROGRESS_STATE:
                barColor = owner.colors[14];
                accentColor = owner.colors[15];
                addCommand(okCommand);
                break;
            case INPUT_STATE:
                barColor = 0xd0d0ff;
                addCommand(goCommand);
                addCommand(backCommand);
                addCommand(clearCommand);
                break;

        }
        // The renderer is set to a one-line height and right-to-left before the label and title
        // strings below are drawn.
        owner.textRenderer.height = (short) owner.textRenderer.lineHeight;
        owner.textRenderer.RTL = true;

        if (mode == INPUT_STATE)
        {
            // The first string becomes the small title in the header bar. The second becomes the
            // page body, drawn with a white background.
            byte[][] title =
            {
                {
                    '>', 'Z', '=', (byte) 0xe0, '>', '!', (byte) 0xd2, (byte) 0xd2,
                    (byte) 0xd2, (byte) 0xe1
                },
                {
                    'G', '|', 'S', '-', (byte) 0x16, (byte) 0xe0, 'H', 'w', 'q', '!',
                    (byte) 0xe0, 'O', 'j', '-', '+', (byte) 0xe0, 'P', 'b', 'Z',
                    (byte) 0xe0, 'E', 'j', '+', (byte) 0xe0, '-', '&', (byte) 0xe0,
                    '=', '&', '-', '+', (byte) 0xe0, 'L', '}', '~', 'X', (byte) 0xc6,
                    (byte) 0xe1
                }
            };

            // simple render
            owner.textRenderer.width = 50;
            owner.textRenderer.backColor = 0xd0d0ff;
            owner.textRenderer.drawText(title[0],
                                         (short) 0, (short) title[0].length);
            titleImage = owner.textRenderer.buffer;

            owner.textRenderer.width = (short) (width - 10);
            owner.textRenderer.backColor = 0xffffff;
            owner.textRenderer.drawText(title[1],
                                         (short) 0, (short) title[1].length);
            image = owner.textRenderer.buffer;
        }
        else if (mode != CONTENT_STATE)
        {
            // One label per dialog mode, picked with mode - 1. Reading mode gets none, and input
            // mode is handled above.
            byte[][] label =
            {
                {
                    '?', '~', 'S', ';'
                },
                {
                    '@', 'S', 'Q', '~', 'X'
                },
                {
                    'E', 'a', 'S'
                },
                {
                    '-', '&', '%', '}', '|', 'S'
                },
                {
                    '+', '-', '>', 'S', '-', (byte) 0x16
                }
            };
            // simple render
            owner.textRenderer.width = 40;
            // The label is rendered on barColor so it blends into the tab drawn behind it.
            owner.textRenderer.backColor = barColor;
            owner.textRenderer.drawText(label[mode - 1],
                                         (short) 0, (short) label[mode - 1].length);
            labelImage = owner.textRenderer.buffer;
        }
        repaint();
    }

    /**
     * MIDP removeCommand does nothing for a command that is not attached, so removing all ten is
     * harmless.
     */
    private void removeAllCommands()
    {
        this.removeCommand(nextCommand);
        this.removeCommand(prevCommand);
        this.removeCommand(markCommand);
        this.removeCommand(exitCommand);
        this.removeCommand(okCommand);
        this.removeCommand(yesCommand);
        this.removeCommand(noCommand);
        this.removeCommand(goCommand);
        this.removeCommand(backCommand);
        this.removeCommand(clearCommand);
    }

    protected final void paint(Graphics g)
    {
        // a command that leaves the screen has released the images: nothing to draw
        if (image == null && labelImage == null && titleImage == null)
        {
            return;
        }
        // Wide enough for four digits plus padding. A '0' 8 pixels wide gives 8 * 4 + 10 = 42.
        int dialogSideWidth = font.charWidth('0') * 4 + 10;
        g.setFont(font);
        g.setColor(0xffffff);
        // Clears the whole screen to white before each mode draws its own parts.
        g.fillRect(0, 0, width, height);
        if (mode == INPUT_STATE)
        {
            g.setColor(0xd0d0ff);
            g.fillRect(0, 0, width, barHeight);
            g.drawImage(titleImage, width - 5, 1, Graphics.TOP | Graphics.RIGHT);
            // The body is right-aligned 5 pixels from the edge, and the digit box sits 10 pixels
            // below it.
            g.drawImage(image, width - 5, scrollY, Graphics.TOP | Graphics.RIGHT);

            g.drawRect(width / 2 - (dialogSideWidth / 2), scrollY + image.getHeight() + 10,
                       dialogSideWidth, font.getHeight() + 2);
            g.setColor(0);
            g.drawString(digits.toString(), width / 2, scrollY + image.getHeight() + 11,
                         Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            if (image != null)
            {
                // The page is drawn before the header, so the white and accent fills below cover
                // any part scrolled up under them.
                g.drawImage(image, width / 2 + 3, scrollY, Graphics.TOP | Graphics.HCENTER);
            }
            // The colour is still white from the screen fill, so this paints the header area white
            // before the accent bar.
            g.fillRect(0, 0, width, barHeight + bottomBarHeight + 2);
            g.setColor(accentColor);
            g.fillRect(0, 0, width, barHeight);
            g.setColor(0xffffff);
            if (mode == CONTENT_STATE)
            {
                g.setColor(0xbbbbaa);
                g.drawImage(titleImage, 2, 1, Graphics.TOP | Graphics.LEFT);
                // The rounded tab starts at x = -40, so its left end lies off-screen. The grey
                // copy one pixel lower acts as a shadow.
                g.fillRoundRect(-40, bottomBarHeight + 1, 101, barHeight, barHeight, barHeight);
                g.setColor(barColor);
                g.fillRoundRect(-40, bottomBarHeight, 100, barHeight, barHeight, barHeight);
                g.drawImage(labelImage, 25, bottomBarHeight + 1, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.setColor(0xffffff);
                g.drawString("Pribeza", 5, 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xbbbbaa);
                // The dialog tab starts 60 pixels from the right edge and runs past it. The label
                // is centred 30 pixels from the edge, inside the visible part.
                g.fillRoundRect(width - 60, bottomBarHeight + 1, 99, barHeight, barHeight, barHeight);
                g.setColor(barColor);
                g.fillRoundRect(width - 60, bottomBarHeight, 100, barHeight, barHeight, barHeight);
                g.drawImage(labelImage, width - 30, bottomBarHeight + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The down arrow shows while the image's bottom lies below the screen. With height 200,
        // scrollY 25 and an image 300 high, 300 > 175, so it is shown.
        if (image != null && image.getHeight() > height - scrollY)
        {
            g.drawImage(scrollDownImage, 1, height - 8, Graphics.TOP | Graphics.LEFT);
        }
        // The up arrow shows only after scrolling down, when scrollY is above its starting value.
        if (scrollY < barHeight + bottomBarHeight + 2)
        {
            g.drawImage(scrollUpImage, 1, barHeight + bottomBarHeight + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // A first press and an auto-repeat do the same thing.
        keyRepeated(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        // The game-action switch and the raw key-code switch both run for the same key. A number
        // key that the device maps to UP or DOWN both scrolls and adds a digit, and digits are
        // collected in every mode.
        switch (getGameAction(keyCode))
        {
            case UP:
                // Scrolling up adds one line at a time and stops once scrollY is back at its
                // header start.
                if (scrollY < barHeight + bottomBarHeight + 2)
                {
                    scrollY += owner.textRenderer.lineHeight;
                }
                break;
            case DOWN:
                // Scrolling down goes on only while part of the image is still below the screen.
                if (image.getHeight() > height - scrollY)
                {
                    scrollY -= owner.textRenderer.lineHeight;
                }
                break;
            case RIGHT:
                if (mode == CONTENT_STATE)
                {
                    // In reading mode, RIGHT and LEFT act like the Next and Prev commands.
                    this.commandAction(nextCommand, this);
                }
                break;
            case LEFT:
                if (mode == CONTENT_STATE)
                {
                    this.commandAction(prevCommand, this);
                }
                break;
        }
        switch (keyCode)
        {
            case -8: // backspace / clear key on some devices
                if (digits.length() > 0)
                {
                    digits.delete(digits.length() - 1, digits.length());
                }
                break;
            case Canvas.KEY_NUM0:
                // Each digit is added only while fewer than four are held, which keeps page
                // numbers at four digits or fewer.
                if (digits.length() < 4)
                {
                    digits.append('0');
                }
                break;
            case Canvas.KEY_NUM1:
                if (digits.length() < 4)
                {
                    digits.append('1');
                }
                break;
            case Canvas.KEY_NUM2:
                if (digits.length() < 4)
                {
                    digits.append('2');
                }
                break;
            case Canvas.KEY_NUM3:
                if (digits.length() < 4)
                {
                    digits.append('3');
                }
                break;
            case Canvas.KEY_NUM4:
                if (digits.length() < 4)
                {
                    digits.append('4');
                }
                break;
            case Canvas.KEY_NUM5:
                if (digits.length() < 4)
                {
                    digits.append('5');
                }
                break;
            case Canvas.KEY_NUM6:
                if (digits.length() < 4)
                {
                    digits.append('6');
                }
                break;
            case Canvas.KEY_NUM7:
                if (digits.length() < 4)
                {
                    digits.append('7');
                }
                break;
            case Canvas.KEY_NUM8:
                if (digits.length() < 4)
                {
                    digits.append('8');
                }
                break;
            case Canvas.KEY_NUM9:
                if (digits.length() < 4)
                {
                    digits.append('9');
                }
                break;
            default:
                // Fallback for devices whose clear key has some other code: the key's name is
                // checked for CLEAR or BACK_SPACE.
                if (digits.length() > 0 && (getKeyName(keyCode).toUpperCase().indexOf("CLEAR") != -1
                                            || getKeyName(keyCode).toUpperCase().indexOf("BACK_SPACE") != -1))
                {
                    digits.delete(digits.length() - 1, digits.length());
                }
                break;
        }
        repaint();
    }

    /**
     * With all three images null, paint draws nothing until showPage supplies new ones.
     */
    private void releaseImages()
    {
        image = null;
        labelImage = null;
        titleImage = null;
    }

    public final void commandAction(Command command, Displayable disp)
    {
        // Only Clear keeps the images, because it stays on this screen and repaints. Every other
        // command hands control to the Navigator.
        if(!command.equals(clearCommand))
        {
            releaseImages();
        }
        if (command.equals(okCommand))
        {
            // OK, Exit and Back all set state 0 and ask the owner for its default screen.
            owner.state = 0;
            owner.showScreen(null);
        }
        else if (command.equals(nextCommand))
        {
            // Next sets state 1 and Prev sets state 2, and processState acts on that value.
            owner.state = 1;
            owner.processState();
        }
        else if (command.equals(prevCommand))
        {
            owner.state = 2;
            owner.processState();
        }
        else if (command.equals(markCommand))
        {
            owner.showNameForm();
        }
        else if (command.equals(exitCommand))
        {
            owner.state = 0;
            owner.showScreen(null);
        }
        else if (command.equals(goCommand))
        {
            // no digits asks for page 0, which is out of range
            owner.navigateToPage(digits.length() == 0 ? 0 : Integer.parseInt(digits.toString()));
        }
        else if (command.equals(clearCommand))
        {
            // Empties the typed number. The images are kept, so the repaint redraws the input
            // screen with an empty box.
            digits.delete(0,digits.length());
            repaint();
        }
        else if (command.equals(backCommand))
        {
            owner.state = 0;
            owner.showScreen(null);
        }
    }

    /**
     * Taps in the 16-pixel strip at the left edge scroll the page, split at a point below the
     * screen's vertical centre.
     */
    protected final void pointerPressed(int x, int y)
    {
        // only the reader and the messages have a label
        if (x < 16 && labelImage != null)
        {
            // The split is at (height - labelHeight) / 2 + labelHeight. With height 200 and a
            // label 14 high, that is 93 + 14 = 107, so taps lower than y 107 scroll down and
            // others scroll up.
            if (y > (height - labelImage.getHeight()) / 2 + labelImage.getHeight())
            {
                // Uses the same limits as the DOWN and UP keys, one text line per tap.
                if (image.getHeight() > height - scrollY)
                {
                    scrollY -= owner.textRenderer.lineHeight;
                }
            }
            else
            {
                if (scrollY < barHeight + bottomBarHeight + 2)
                {
                    scrollY += owner.textRenderer.lineHeight;
                }
            }
            repaint();
        }
    }
}
