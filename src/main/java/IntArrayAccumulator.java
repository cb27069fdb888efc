/**
 * Converts values in place to running totals, each plus bias; working right to left keeps the
 * earlier inputs unchanged while they are summed.
 */
public abstract class IntArrayAccumulator {
    public final static void accumulate(int[] values, int bias) {
        for (int i = values.length - 1; i >= 0; i--) {
            for (int j = 0; j < i; j++)
                values[i] += values[j];
            values[i] += bias;
        }
    }
}
