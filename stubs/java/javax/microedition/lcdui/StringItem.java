package javax.microedition.lcdui;

/**
 * Stand-in for MicroEmulator 2.0.4's StringItem, loaded before it (the stubs jar first on the class
 * path; never in the MIDlet jar). MicroEmulator's never takes the focus and its menu lists only a
 * screen's own commands, so no field of a form could be edited or deleted. As on a phone, this one
 * takes the focus when it has commands, is drawn inverted while focused, and while focused puts its
 * commands on its screen as item commands, which MicroEmulator's Display hands to the item's
 * ItemCommandListener. Otherwise it shows its label and text and scrolls line by line as
 * MicroEmulator's does. A phone has its own StringItem.
 */
public class StringItem extends Item {

    private StringComponent stringComponent;

    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }

    public StringItem(String label, String text, int appearanceMode) {
        super(label);
        stringComponent = new StringComponent(text);
    }

    public String getText() {
        return stringComponent.getText();
    }

    public void setText(String text) {
        stringComponent.setText(text);
        repaint();
    }

    int getHeight() {
        return super.getHeight() + stringComponent.getHeight();
    }

    int paint(Graphics g) {
        labelComponent.invertPaint(hasFocus());
        stringComponent.invertPaint(hasFocus());
        paintContent(g);
        g.translate(0, super.getHeight());
        stringComponent.paint(g);
        g.translate(0, -super.getHeight());
        return getHeight();
    }

    /** Scrolls a line at a time while the item reaches past the screen. */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        int line = Font.getDefaultFont().getHeight();
        if (gameKeyCode == Canvas.UP) {
            if (top <= 0) {
                return Item.OUTOFITEM;
            }
            return top % line == 0 ? -line : -(top % line);
        }
        if (gameKeyCode == Canvas.DOWN) {
            if (bottom >= getHeight()) {
                return Item.OUTOFITEM;
            }
            return Math.min(getHeight() - bottom, line);
        }
        return 0;
    }

    /**
     * It can take the focus when it has commands. Having it, it keeps it while its form is hidden:
     * MicroEmulator's Form.hideNotify would take it and hand it to the first item when the form is
     * shown again, after its menu too, so that a menu's item command could reach another item.
     */
    boolean isFocusable() {
        return !hasFocus() && (defaultCommand != null || !commands.isEmpty());
    }

    void setFocus(boolean state) {
        if (state != hasFocus() && getOwner() != null) {
            if (defaultCommand != null && !commands.contains(defaultCommand)) {
                showCommand(defaultCommand, state);
            }
            for (int i = 0; i < commands.size(); i++) {
                showCommand((Command) commands.elementAt(i), state);
            }
        }
        super.setFocus(state);
    }

    /**
     * Leaving its form while focused, it takes its commands off it and gives the focus to the item
     * that takes its place, or to the one before it. Joining a hidden form that has no focus, it lets
     * the form give the focus to its first focusable item when it is shown.
     */
    void setOwner(Screen owner) {
        if (owner == null && hasFocus()) {
            handOnFocus((Form) getOwner());
        }
        super.setOwner(owner);
        if (owner instanceof Form && ((Form) owner).focusItemIndex == -1 && !owner.isShown() && isFocusable()) {
            ((Form) owner).focusItemIndex = -2;
        }
    }

    private void handOnFocus(Form form) {
        int i = 0;
        while (form.items[i] != this) {
            i++;
        }
        setFocus(false);
        form.focusItemIndex = -1;
        for (int next = i + 1; next >= i - 1; next -= 2) {
            if (next >= 0 && next < form.numOfItems && form.items[next].getOwner() == form
                    && form.items[next].isFocusable()) {
                form.items[next].setFocus(true);
                form.focusItemIndex = Math.min(i, next);
                return;
            }
        }
    }

    private void showCommand(Command command, boolean shown) {
        if (shown) {
            getOwner().addCommand(command.getItemCommand(this));
        } else {
            getOwner().removeCommand(command.getItemCommand(this));
        }
    }
}
