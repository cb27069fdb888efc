/**
 * Returns true only when both arrays have the same length and equal elements at every index.
 */
public abstract class IntArrays {
    public static boolean sameContents(int[] a, int[] b) {
        if (a.length != b.length)
            return false;
        
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;
        
        return true;
    }
}
