package emulator;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Stand-in for a phone's handling of its keys: MicroEmulator's J2SEDevice with an input method that
 * drops a text box's listener while a Canvas is current. MicroEmulator 2.0.4's
 * Display.setCurrent(Alert, next) never hides the screen the alert covers, so after the file
 * browser's "Restricted symbols" alert its input method kept the closed name box's listener and sent
 * every key but Up/Down to it. Named by {@code <class-name>} in entagger-device.xml. A phone hides
 * the box.
 */
public class PhoneDevice extends J2SEDevice {

    private final InputMethod inputMethod = new J2SEInputMethod() {
        protected boolean fireInputMethodListener(J2SEButton button, char keyChar) {
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
            if (display != null && display.getCurrent() instanceof Canvas) {
                removeInputMethodListener(inputMethodListener);
            }
            return super.fireInputMethodListener(button, keyChar);
        }
    };

    public InputMethod getInputMethod() {
        return inputMethod;
    }
}
