/**
 * Generic utility methods for arrays.
 */
public abstract class ArrayUtil {
    
    /**
     * Returns whether or not the provided <code>byte</code> exists in the
     * <code>byte[]</code> <code>array</code>.
     *
     * @param entry The <code>byte</code> to search.
     * @param array The array to search in.
     * @return Whether or not <code>array</code> contains <code>entry</code>.
     */
    public static boolean containsByte(byte entry, byte[] array) {
        // Linear scan; an empty array returns false and a null array throws NullPointerException.
        for (int i = 0; i < array.length; i++)
            if (entry == array[i])
                return true;
        return false;
    }
    
    /**
     * Searches the specified <code>String</code> group for a <code>String</code>, IGNORING CASE.
     *
     * @param entry The <code>String</code> to search.
     * @param array The array to search in.
     * @return The first index of <code>entry</code> in <code>array</code>, or -1
     * if <code>entry</code> is not in <code>array</code>.
     * @throws NullPointerException If either <code>entry</code> or <code>array</code>
     * is <code>null</code>.
     */
    public static int indexOfIgnoreCase(String entry, String[] array) {
        // Checked up front because a null entry would otherwise just return -1, since
        // equalsIgnoreCase(null) is false.
        if (entry == null || array == null)
            throw new NullPointerException("Neither searched entry nor array can be null");
        // A null element inside the array throws NullPointerException.
        for (int i = 0; i < array.length; i++)
            if (array[i].equalsIgnoreCase(entry))
                return i;
        return -1;
    }
    
    /**
     * Returns whether or not the specified <code>String[]</code> 
     * contains a <code>String</code>.
     * The search is case-insensitive.
     * @throws NullPointerException if <code>array</code> is null.
     */
    public static boolean containsIgnoreCase(String entry, String[] array) {
        // A null entry never matches, and a null element throws NullPointerException.
        for (int i = 0; i < array.length; i++)
            if (array[i].equalsIgnoreCase(entry))
                return true;
        return false;
    }
    
}
