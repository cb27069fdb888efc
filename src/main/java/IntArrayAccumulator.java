public abstract class IntArrayAccumulator {
    public final static void accumulate(int[] bytes, int bias) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            for (int j = 0; j < i; j++)
                bytes[i] += bytes[j];
            bytes[i] += bias;
        }
    }
}
