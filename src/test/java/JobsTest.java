import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One test a job of the MIDlet (JOBS.md), each run from the MIDlet's start in MicroEmulator.
 */
public class JobsTest {

    @Test
    public void startShowsTagEditingWithItsCommands() {
        Phone phone = Phone.start();
        assertEquals("Tag Editing", phone.current().getTitle());
        phone.command("About");
        phone.waitFor("About");
    }
}
