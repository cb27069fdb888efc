/*
 * Drives the built MIDlet through the Phone helper, one test per user job. Each test writes its
 * files under Phone.ROOT, starts the MIDlet, and presses keys or chooses commands the way a user
 * would. It then waits for text on the current screen, or reads the file back from disk, and
 * checks it. Screen text is compared line by line: the browser marks the selected entry with "> "
 * and the others with two spaces, and form items appear as "label: value". Some results appear
 * only after a delay, so the tests poll with waitFor, waitUntilGone or waitForLength instead of
 * checking once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/**
 * One test a job of the MIDlet (JOBS.md), each run from the MIDlet's start in MicroEmulator: the
 * keys and commands a user would press, then what the screen and the file show.
 */
public class JobsTest {

    /** A v2.3 tag with text frames, a user text frame, a comment and lyrics, after it the audio. */
    static byte[] v23File(byte[] v1) {
        // The 64 bytes of padding leave room after the frames. The comment frame's body is the
        // encoding byte, the language "eng", the description "note" ended by a zero byte, then the
        // text. The lyrics body has the same layout with an empty description.
        byte[] tag = Phone.tag(3, 64, new byte[][] {
            Phone.text(3, "TIT2", "My Song"), Phone.text(3, "TPE1", "The Artist"),
            Phone.text(3, "TALB", "Best Album"), Phone.text(3, "TCON", "(13)"),
            Phone.text(3, "TYER", "1999"),
            Phone.frame(3, "COMM", Phone.latin1("\0engnote\0Nice one")),
            Phone.frame(3, "USLT", Phone.latin1("\0eng\0La la la")) });
        // Order on disk is ID3v2 tag, then the audio, then the ID3v1 bytes; an empty v1 array
        // gives a file with no ID3v1 tag.
        return Phone.concat(new byte[][] { tag, Phone.audio(), v1 });
    }

    /** Starts the MIDlet and opens e:/folder/song.mp3, a v23File with the ID3v1 tag given. */
    static Phone openSong(String folder, byte[] v1) throws IOException {
        // Folders are created as needed, so each test can use its own folder and not disturb the
        // files of other tests.
        Phone.write("e:/" + folder + "/song.mp3", v23File(v1));
        Phone phone = Phone.start();
        phone.openFile("e:/" + folder + "/song.mp3");
        // The artist is waited for because it appears only once the form has been filled from the
        // tag.
        phone.waitFor("The Artist");
        return phone;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static boolean endsWithAudio(byte[] bytes) {
        byte[] audio = Phone.audio();
        // The length check comes first so that copyOfRange is never asked for a range that starts
        // before index 0.
        return bytes.length >= audio.length
            && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - audio.length, bytes.length), audio);
    }

    static int tagSize(byte[] bytes) {
        // Rebuilds the 28-bit synchsafe size from bytes 6–9, each holding 7 bits, and adds the
        // 10-byte header. For example, size bytes 0,0,4,0 give 4 << 7 = 512, so the whole tag is
        // 522 bytes. Java bytes are signed, which is harmless here because synchsafe bytes never
        // exceed 0x7F.
        return 10 + (bytes[6] << 21 | bytes[7] << 14 | bytes[8] << 7 | bytes[9]);
    }

    @Test
    public void startShowsTagEditingWithItsCommands() {
        Phone phone = Phone.start();
        assertEquals("Tag Editing", phone.current().getTitle());
        String commands = phone.commands();
        // commands() renders each label as "[label]", so the brackets make sure whole labels are
        // matched.
        assertTrue(commands, commands.indexOf("[About]") != -1 && commands.indexOf("[Exit]") != -1
            && commands.indexOf("[Open]") != -1);
    }

    @Test
    public void aboutShowsTheNameAndVersionAndBackReturns() {
        Phone phone = Phone.start();
        phone.command("About");
        // waitFor returns the whole screen text, so the version can be checked on the same About
        // screen.
        String about = phone.waitFor("Entagger Mobile");
        assertTrue(about, about.indexOf("1.0.0") != -1);
        phone.command("Back");
        phone.waitFor("Tag Editing");
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.start();
        phone.command("Exit");
        // Once the MIDlet exits, the emulator's current MIDlet is its own launcher again.
        assertTrue(((Common) MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void browseListsRootsFoldersAndMp3FilesFirst() throws IOException {
        // A file on c: makes c: a second root; the roots listing is then checked to start with "/"
        // followed by c: selected.
        Phone.write("c:/readme.txt", new byte[1]);
        Phone.write("e:/browse/a.txt", new byte[1]);
        Phone.write("e:/browse/z.mp3", new byte[1]);
        Phone.write("e:/browse/b.mp3", new byte[1]);
        char[] hidden = new char[60];
        Arrays.fill(hidden, 'a');
        // The hidden name is a dot followed by 60 letters, so the whole name reads as an
        // extension.
        Phone.write("e:/browse/." + new String(hidden), new byte[1]);
        File sub = new File(Phone.ROOT, "e:/browse/sub");
        sub.mkdirs();
        Phone phone = Phone.start();
        phone.command("Open");
        String roots = phone.waitFor("  e:");
        assertTrue(roots, roots.indexOf("\n/\n> c:") != -1);
        phone.open("e:");
        phone.open("browse");
        String listing = phone.waitFor("/e:/browse/");
        // a long name that is all extension is cut to the dots
        assertTrue(listing, listing.endsWith("> ..\n  sub\n  b.mp3\n  z.mp3\n  ...\n  a.txt"));
        // The first boundary is 4, the position just past "..", "sub", "b.mp3" and "z.mp3" in this
        // listing.
        assertEquals(4, ((int[]) Phone.field(phone.current(), "typeBoundaries"))[0]);
        // The '8' key moves the selection down by one, from ".." to "sub".
        phone.key('8');
        // a folder that cannot be listed is shown empty, and the browser answers
        sub.delete();
        phone.key(Phone.FIRE);
        phone.waitFor("/e:/browse/sub/\n> ..");
        // Fire on the ".." of the emptied folder climbs back up. Because sub is gone, b.mp3 now
        // follows ".." directly.
        phone.key(Phone.FIRE);
        phone.waitFor("/e:/browse/\n> ..\n  b.mp3");
        // '8' and Down both move the selection down one entry, to b.mp3 and then z.mp3. The '2'
        // key moves it back up to b.mp3.
        phone.key('8');
        phone.key(Phone.DOWN);
        phone.key('2');
        assertTrue(phone.screen(), phone.screen().indexOf("> b.mp3") != -1);
        // Up returns to "..", and Fire then opens the parent, /e:/.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitFor("\n/e:/\n");
    }

    @Test
    public void openingAFileShowsItsTags() throws IOException {
        Phone.write("e:/open/song.mp3", v23File(new byte[0]));
        Phone.write("e:/open/v1.mp3", Phone.concat(Phone.audio(),
            Phone.id3v1("Old Title", "Old Artist", "Old Album", "1987", "Old comment", 5, 17)));
        Phone.write("e:/open/none.mp3", Phone.audio());
        Phone phone = Phone.start();
        phone.openFile("e:/open/song.mp3");
        String form = phone.waitFor("La la la");
        // The v2.3 TYER frame appears as "Release date", and genre "(13)" appears as its name. The
        // comment is labelled with its own description "note", not a generic label.
        assertTrue(form, form.indexOf("Title: My Song\nAlbum/Movie: Best Album\nRelease date: 1999\n"
            + "Lead performer(s): The Artist\nGenre: Pop\nnote: Nice one\nLyrics: La la la") != -1);
        assertTrue(phone.commands().indexOf("[Save all]") != -1);

        phone.command("Open");
        phone.open("e:");
        phone.open("open");
        // ".." is first in the sorted listing (.., none.mp3, song.mp3, v1.mp3), so Up from it
        // wraps to the last entry.
        phone.select("..");
        phone.key(Phone.UP);
        assertTrue(phone.screen(), phone.screen().endsWith("> v1.mp3"));
        // Down wraps to "..", which the right soft key does not take for a file
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        form = phone.waitFor("Comment: Old comment");
        // The ID3v1 track byte 5 and genre byte 17 appear as "Track number: 5" and "Genre: Rock",
        // and the track number leads the form.
        assertTrue(form, form.indexOf("Track number: 5\nTitle: Old Title\nAlbum/Movie: Old Album\n"
            + "Release date: 1987\nLead performer(s): Old Artist\nGenre: Rock\nComment: Old comment") != -1);

        // This file holds only audio bytes, so neither tag kind is found.
        phone.openFile("e:/open/none.mp3");
        phone.waitFor("This file contains no editable tags");
    }

    @Test
    public void aTagThatCannotBeReadShowsTheErrorThenTheForm() throws IOException {
        // The tag holds a valid TIT2 frame followed by a frame with the id ZZZZ.
        Phone.write("e:/bad/unknown.mp3", Phone.concat(Phone.tag(3, 0, new byte[][] {
            Phone.text(3, "TIT2", "x"), Phone.frame(3, "ZZZZ", new byte[4]) }), Phone.audio()));
        // On a fresh start, the error is shown and the MIDlet then returns to its empty Tag
        // Editing screen.
        Phone first = Phone.start();
        first.openFile("e:/bad/unknown.mp3");
        first.waitFor("FrameParseException: Unknown frame type");
        first.waitFor("Tag Editing");
        // With a song already open, the error alert appears and is followed by the form, which
        // still shows the song opened before.
        Phone phone = openSong("bad", new byte[0]);
        phone.openFile("e:/bad/unknown.mp3");
        phone.waitFor("FrameParseException: Unknown frame type");
        assertEquals("File parsing error", phone.current().getTitle());
        phone.waitFor("My Song");
    }

    @Test
    public void editingAFieldPutsTheNewTextInTheForm() throws IOException {
        Phone phone = openSong("edit", new byte[0]);
        phone.focus("Title");
        // Fire on a focused item opens a text box titled with the item's label and holding its
        // current text.
        phone.key(Phone.FIRE);
        phone.waitFor("Title\nMy Song");
        phone.type(null, "New Song");
        phone.command("OK");
        phone.waitFor("Title: New Song");
        phone.edit("note", "Better one");
        phone.waitFor("note: Better one");
        phone.edit("Lyrics", "Na na na");
        String form = phone.waitFor("Lyrics: Na na na");
        assertTrue(form, form.indexOf("Title: New Song") != -1);
    }

    @Test
    public void deletingAFieldRemovesItFromTheFormAndTheTag() throws IOException {
        Phone phone = openSong("delete", new byte[0]);
        File file = new File(Phone.ROOT, "e:/delete/song.mp3");
        // focus only moves down, which is enough here because the form starts with its first item
        // focused.
        phone.focus("Lead performer(s)");
        phone.command("Delete tag");
        assertFalse(phone.screen(), phone.screen().indexOf("The Artist") != -1);
        phone.command("Save all");
        phone.command("OK");
        // "Tagging date" appears only after a successful save, so the file is complete before it
        // is read.
        phone.waitFor("Tagging date");
        // ISO-8859-1 maps each byte to one character, so frame ids can be searched in the raw
        // bytes.
        String bytes = new String(read(file), "ISO-8859-1");
        assertFalse(bytes.indexOf("TPE1") != -1);
        assertTrue(bytes.indexOf("TIT2") != -1);
    }

    @Test
    public void addingAFrameShowsItAndEmptyTextIsRefused() throws IOException {
        Phone phone = openSong("add", new byte[0]);
        phone.command("Add tag");
        phone.waitFor("New frame");
        // Choosing a content entry tells the form through its item state listener, just as a
        // user's selection would.
        phone.choose("Content", "Band/orchestra");
        phone.type("Frame text", "The Band");
        phone.command("OK");
        phone.waitFor("Band/orchestra: The Band");

        phone.command("Add tag");
        phone.waitFor("New frame");
        phone.choose("Frame type", "Lyrics");
        phone.choose("Language", "rus");
        phone.command("OK");
        String alert = phone.waitFor("Fields cannot be empty");
        // The alert's title leads the screen text, so startsWith checks the alert title.
        assertTrue(alert, alert.startsWith("Tag creating error"));
        phone.waitFor("New frame");
        phone.type("Text description", "Words");
        phone.focus("Full text");
        // The full text is edited in its own text box opened by the "Edit text" command, and OK
        // returns to the New frame form.
        phone.command("Edit text");
        phone.type(null, "Hey ho");
        phone.command("OK");
        phone.waitFor("Full text: Hey ho");
        phone.command("OK");
        // A lyrics frame is labelled with its description, and the song's existing lyrics stay
        // alongside the new one.
        String form = phone.waitFor("Words: Hey ho");
        assertTrue(form, form.indexOf("Lyrics: La la la") != -1);
    }

    @Test
    public void saveAllWritesAnId3v24TagBothWaysAndKeepsTheAudio() throws IOException {
        Phone phone = openSong("save", Phone.id3v1("Old Title", "", "", "", "", 1, 13));
        File file = new File(Phone.ROOT, "e:/save/song.mp3");
        // a folder in the way of the temporary file: the save fails, and says so
        File blocker = Phone.write("e:/save/song.mp3.temp/x", new byte[0]);
        phone.command("Save all");
        phone.command("OK");
        phone.waitFor("IOException: Cannot delete");
        blocker.delete();
        // The folder can only be deleted once it is empty, so the file inside goes first.
        blocker.getParentFile().delete();
        // The first OK dismisses the error; only then is Save all available again.
        phone.command("OK");
        phone.command("Save all");
        phone.waitFor("Are you sure you want to write current tag to file?");
        phone.command("OK");
        phone.waitFor("Tagging date");
        byte[] rewritten = read(file);
        // The header reads "ID3", major version 4, revision 0 and no flags, whatever version the
        // file held before.
        assertEquals("ID3\4\0\0", new String(rewritten, 0, 6, "ISO-8859-1"));
        assertEquals(0, tagSize(rewritten) % 512);
        // The saved file is exactly the new tag followed by the audio, so the 128-byte ID3v1 tag
        // has been dropped.
        assertEquals(tagSize(rewritten) + Phone.audio().length, rewritten.length);
        assertTrue(endsWithAudio(rewritten));
        assertTrue(new String(rewritten, "ISO-8859-1").indexOf("TDTG") != -1);

        // The "unix" attribute view needs a Unix-like file system. An unchanged inode after the
        // second save shows the file was rewritten in place and not replaced.
        Object inode = Files.getAttribute(file.toPath(), "unix:ino");
        phone.edit("Title", "Short");
        phone.command("Save all");
        phone.command("OK");
        phone.waitFor("Title: Short");
        byte[] inPlace = read(file);
        assertEquals("written in place", inode, Files.getAttribute(file.toPath(), "unix:ino"));
        // A shorter title fits inside the padded tag, so the file length stays the same.
        assertEquals(rewritten.length, inPlace.length);
        assertTrue(endsWithAudio(inPlace));

        // A fresh MIDlet reads the saved file from disk, which proves the edits were written
        // rather than held in memory.
        Phone again = Phone.start();
        again.openFile("e:/save/song.mp3");
        String form = again.waitFor("Tagging date");
        assertTrue(form, form.indexOf("Title: Short\nAlbum/Movie: Best Album\nRelease date: 1999\n"
            + "Lead performer(s): The Artist\nGenre: Pop\nTagging date: ") != -1);
        assertTrue(form, form.indexOf("note: Nice one\nLyrics: La la la") != -1);
    }

    @Test
    public void removingEachTagLeavesTheAudio() throws IOException {
        Phone phone = openSong("strip", Phone.id3v1("T", "A", "", "", "", 1, 1));
        File file = new File(Phone.ROOT, "e:/strip/song.mp3");
        phone.command("Remove ID3v2");
        phone.waitFor("Are you sure you want to remove ID3v2 tag from the file?");
        phone.command("OK");
        phone.waitFor("Tag Editing");
        // Each Remove command is offered only while its tag exists.
        assertFalse(phone.commands().indexOf("[Remove ID3v2]") != -1);
        // The file shrinks some time after the screen returns, so its length is polled. What
        // remains is the audio followed by the 128-byte ID3v1 tag.
        waitForLength(file, Phone.audio().length + 128);
        assertTrue(new String(read(file), "ISO-8859-1").startsWith(new String(Phone.audio(), "ISO-8859-1")));

        phone.command("Remove ID3v1");
        phone.waitFor("Are you sure you want to remove ID3v1 tag from the file?");
        phone.command("OK");
        phone.waitFor("Tag Editing");
        assertFalse(phone.commands().indexOf("[Remove ID3v1]") != -1);
        waitForLength(file, Phone.audio().length);
        assertArrayEquals(Phone.audio(), read(file));
    }

    static void waitUntilGone(String path) {
        File file = new File(Phone.ROOT, path);
        // Polls at most 100 times, 50 ms apart, which is about 5 seconds.
        for (int i = 0; i < 100 && file.exists(); i++)
            Phone.sleep(50);
        assertFalse(file.exists());
    }

    static void waitForLength(File file, int length) {
        // file.length() returns a long; the int target is widened for the comparison.
        for (int i = 0; i < 100 && file.length() != length; i++)
            Phone.sleep(50);
        assertEquals(length, file.length());
    }

    @Test
    public void reloadDropsUnsavedEdits() throws IOException {
        Phone phone = openSong("reload", new byte[0]);
        phone.edit("Title", "Unsaved");
        phone.waitFor("Title: Unsaved");
        // Reloading reads the tag from the file again, which brings back the saved title.
        phone.command("Reload file");
        phone.waitFor("Title: My Song");
    }

    @Test
    public void newFolderCleansRestrictedSymbolsAndTheBrowserAnswersAfterItsAlert() {
        new File(Phone.ROOT, "e:/folders").mkdirs();
        Phone phone = Phone.start();
        phone.command("Open");
        phone.open("e:");
        phone.open("folders");
        phone.waitFor("/e:/folders/");
        // In the browser, the left soft key asks for the name of a new folder.
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor("New folder");
        phone.type(null, "Mine");
        phone.command("OK");
        phone.waitFor("  Mine");
        assertTrue(new File(Phone.ROOT, "e:/folders/Mine").isDirectory());
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor("New folder");
        phone.type(null, "a/b");
        phone.command("OK");
        // The slash is refused with an alert, and the folder is created with the slash replaced by
        // "-", as a-b.
        phone.waitFor("Restricted symbols");
        phone.select("a-b");
        assertTrue(new File(Phone.ROOT, "e:/folders/a-b").isDirectory());
        // Clear asks before deleting the selected entry, and the wording names the entry as a
        // folder or a file.
        phone.key(Phone.CLEAR);
        phone.waitFor("Are sure you wish to delete folder \"a-b\"?");
        phone.command("Yes");
        waitUntilGone("e:/folders/a-b");
        // Opening ".." after the alert and the deletion shows that the browser still takes keys.
        phone.open("..");
        phone.waitFor("\n/e:/\n");
    }

    @Test
    public void deleteRemovesAFileOrAFolderWithItsContents() throws IOException {
        Phone.write("e:/trash/keep.txt", new byte[1]);
        Phone.write("e:/trash/old.mp3", new byte[1]);
        Phone.write("e:/trash/full/inner/deep.txt", new byte[1]);
        Phone phone = Phone.start();
        phone.command("Open");
        phone.open("e:");
        phone.open("trash");
        phone.select("keep.txt");
        phone.key(Phone.CLEAR);
        phone.waitFor("Are sure you wish to delete file \"keep.txt\"?");
        // Answering No returns to the same listing and leaves the file in place.
        phone.command("No");
        phone.waitFor("/e:/trash/");
        assertTrue(new File(Phone.ROOT, "e:/trash/keep.txt").exists());
        // The selection is still on keep.txt, so Clear asks about it again.
        phone.key(Phone.CLEAR);
        phone.command("Yes");
        phone.waitFor("/e:/trash/");
        waitUntilGone("e:/trash/keep.txt");
        phone.select("full");
        phone.key(Phone.CLEAR);
        phone.waitFor("Are sure you wish to delete folder \"full\"?");
        // The folder is removed even though it holds a subfolder with a file.
        phone.command("Yes");
        waitUntilGone("e:/trash/full");
        // Deleting the other entries leaves this file untouched.
        assertTrue(new File(Phone.ROOT, "e:/trash/old.mp3").exists());
    }

    @Test
    public void backLeavesTheBrowserForTheTagForm() {
        Phone phone = Phone.start();
        phone.command("Open");
        phone.waitFor("  e:");
        // The Back key leaves the browser without choosing a file.
        phone.key(Phone.BACK);
        phone.waitFor("Tag Editing");
    }
}
