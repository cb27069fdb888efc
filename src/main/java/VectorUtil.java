import java.util.Enumeration;
import java.util.Vector;

/**
 * Utility methods for <code>Vector</code> classes.
 */
public abstract class VectorUtil {

    /**
     * Sorts all the <code>String</code>s inside this <code>Vector</code>.
     *
     * @throws IllegalArgumentException If <code>vector</code>
     * contains a non-String element.
     */
    public static void sortStrings(Vector vector) {
        // In-place exchange sort with O(n²) comparisons. It sorts ascending by compareTo, which is
        // case-sensitive, so "Z" comes before "a".
        for (int i = 0; i < vector.size(); i++)
            for (int y = i + 1; y < vector.size(); y++) {
                String el1 = null, el2 = null; // If el1 < el2, swap them
                try {
                    // el1 is the later element and el2 the earlier one; they are swapped when the
                    // later one is smaller. A null element throws NullPointerException at
                    // compareTo.
                    el1 = (String) vector.elementAt(y);
                    el2 = (String) vector.elementAt(i);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("Vector contains non-String elements");
                }
                if (el1.compareTo(el2) < 0) {
                    vector.setElementAt(el1, i);
                    vector.setElementAt(el2, y);
                }
            }
    }

    /**
     * Groups this <code>Vector</code>'s <code>String</code>s according to the
     * supported extensions specified.
     *
     * <p>For example, if I have an array of Strings containing
     * <code>{"ogg", "flac", "mp3" }</code>, the method will place all the
     * OGG Files first, then the FLAC Files and then the MP3 files. The method
     * does not declare what order the Files will be in, but it preserves the order
     * of Files within each category if <code>orderWithin</code> is <code>false</code>.
     *
     * <p>Also note that this method will automatically examine each File String for
     * extension - i.e. all characters after the last ".".
     *
     * <p>The <code>String</code>s do not have to contain full paths.
     *
     * <p>All of the elements that are not supported will be moved to the end of the <code>Vector</code>.
     *
     * @param vector The <code>Vector</code> of Files.
     * @param supportedExtensions A list of supported extensions.
     * @param orderWithin Whether or not to alphabetically sort the elements in each group.
     * @return An array of integers that contain how many elements there are in each group.
     * For example, if you passed it an array sans unsupported Files containing only MP3s,
     * this method will return an Object with the int value of this array:
     * <code>{ 0, mp3_array.length, 0 }</code>.
     */
    public static int[] groupByExtension(Vector vector, String[] supportedExtensions, boolean orderWithin) {
        // One count per extension, in the same order as supportedExtensions.
        int[] ret = new int[supportedExtensions.length];
        Vector unsupported = new Vector();

        // An array of Vectors based on the supportedExtensions
        Vector[] grouped_array = new Vector[supportedExtensions.length];
        int _index = -1;
        Enumeration original_enum = vector.elements();
        while (original_enum.hasMoreElements()) {
            try {
                String test_file = (String) original_enum.nextElement();
                _index = indexOfExtension(test_file, supportedExtensions);
                if (_index == -1) {
                    unsupported.addElement(test_file);
                    continue;
                }
                // Groups are created on demand; a group that stays null counts as zero.
                if (grouped_array[_index] == null)
                    grouped_array[_index] = new Vector();
                grouped_array[_index].addElement(test_file);
            } catch (ClassCastException e) {
                throw new IllegalArgumentException
                    ("Vector contains non-String elements");
            }
        }

        // Add them all back to the original File Vector
        vector.removeAllElements(); // No point in having it here when we have the groups
        for (int i = 0; i < grouped_array.length; i++) {
            if (grouped_array[i] == null) {
                ret[i] = 0; continue;
            }
            // Without sorting, the original order within each group is kept.
            if (orderWithin)
                sortStrings(grouped_array[i]);
            // e.g. {"a.mp3","b.ogg","c.txt"} with {"ogg","mp3"} becomes b.ogg, a.mp3, c.txt and
            // returns {1,1}. Unsupported elements are not counted.
            ret[i] = grouped_array[i].size();
            Enumeration group_enum = grouped_array[i].elements();
            while (group_enum.hasMoreElements())
                vector.addElement(group_enum.nextElement());
        }
        if (orderWithin)
            sortStrings(unsupported);
        Enumeration un_enum = unsupported.elements();
        while (un_enum.hasMoreElements())
            vector.addElement(un_enum.nextElement());
        return ret;
    }

    /**
     * Returns the index of the string's extension in <code>supported_exts</code>,
     * or -1 if it has none or it is not supported.
     */
    private static int indexOfExtension(String look_in, String[] supported_exts) {
        // A null list means no extension is supported.
        if (supported_exts == null)
            return -1;
        // e.g. "song.mp3": 8 - 4 - 1 = 3. With no dot, lastIndexOf is -1 and ext_length equals the
        // length; with a trailing dot it is 0.
        int ext_length = look_in.length() - look_in.lastIndexOf('.') - 1;
        if (ext_length < 1 || ext_length == look_in.length())
            // It means the dot was at the end of the String or not there
            return -1;
        return ArrayUtil.indexOfIgnoreCase(look_in.substring(look_in.length() - ext_length,
        look_in.length()), supported_exts);
    }

    
}
