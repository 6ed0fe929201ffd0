/*
 * A form with a ten-character name field and a rendered label image below it. OK passes the typed
 * text to owner.addEntry. Back sets owner state 0 and shows the main screen. The label is drawn
 * right to left through the owner's shared text renderer, two lines tall and as wide as the
 * screen.
 */
package Pribeza;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form
                             implements CommandListener {

    Navigator owner;

    Command okCmd;
    Command backCmd;
    TextField nameField;
    Image titleImage;

    public NameForm(Navigator _owner) {
        super(null);
        owner = _owner;

        okCmd = new Command("OK", Command.OK, 0);
        backCmd = new Command("Back", Command.EXIT, 1);
        nameField = new TextField("Name:", null, 10, TextField.ANY);

        setCommandListener(this);
        addCommand(okCmd);
        addCommand(backCmd);

        append(nameField);
        buildLabel(true);
        append(titleImage);
    }

    /**
     * Sets the renderer's size, margin and direction before drawing, because the renderer is
     * shared with other screens.
     */
    private void buildLabel(boolean typeName) {
        byte[][] labels = {
            { 78, 97, 119, 83, (byte)0xe0, 80, 83, 59, (byte)0xe0, 72, 119, 113, 33, (byte)0xe0, 79, 106, 45, 43,
              (byte)0xe0, 80, 98, 90, (byte)0xe0, 69, 106, 43, (byte)0xe0, 45, 38, (byte)0xe0, 61, 38,
              45, 43, (byte)0xe0, 80, 124, 83, 81, 126, 88, (byte)0xd2 }
        };

        owner.textRenderer.height = (short)(owner.textRenderer.lineHeight * 2);
        owner.textRenderer.width =  (short)owner.screenWidth;
        owner.textRenderer.lineRightOffset = 10;
        owner.textRenderer.RTL = true;

        if (typeName) {
            owner.textRenderer.backColor = owner.colors[1];
            owner.textRenderer.drawText(labels[0], (short)0, (short)labels[0].length);
        } else {
            owner.textRenderer.backColor = owner.colors[10];
            owner.textRenderer.drawText(labels[1], (short)0, (short)labels[1].length);
        }
        titleImage = owner.textRenderer.buffer;

        // Puts the right margin back to 0 for the renderer's other users.
        owner.textRenderer.lineRightOffset = 0;
        // Makes an immutable copy of the renderer's buffer, kept apart from later drawing.
        titleImage = Image.createImage(titleImage);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(okCmd)) owner.addEntry(nameField.getString());
        else
        if (c.equals(backCmd)) {
            owner.state = 0;
            owner.showScreen(null);
        }
    }

}
