package Commons;

/**
 * Element-wise operations on double arrays. Results go into arrays the caller has allocated.
 */
public final class ArrayCalc {

	public static void copyArray(double[] src, double[] dst) {
		System.arraycopy(src, 0, dst, 0, src.length);
	}

	public static void addArrays(double[] a, double[] b, double[] res) {
		for (int i = 0; i < res.length; i++)
			res[i] = a[i] + b[i];
	}

	public static void avgArray(double[] a, double[] b, double[] res) {
		for (int i = 0; i < res.length; i++)
			res[i] = (a[i] + b[i]) / 2;
	}

	public static void minArray(double[] a, double[] b, double[] res) {
		for (int i = 0; i < res.length; i++)
			res[i] = Math.min(a[i], b[i]);
	}

	public static void copy2DArray(double[][] src, double[][] dst) {
		copy2DArrayByColumn(src, 0, src.length - 1, dst, 0);
	}

	/**
	 * Copies the inner arrays src[first..last], last included, into dst[dstFirst...].
	 */
	public static void copy2DArrayByColumn(double[][] src, int first, int last, double[][] dst, int dstFirst) {
		for (int i = first; i <= last; i++)
			copyArray(src[i], dst[dstFirst + i - first]);
	}

	/**
	 * Copies src[r][from..to), to excluded, into dst[r] from dstOffset on, for every r of src.
	 */
	public static void copy2DArrayByRow(double[][] src, int from, int to, double[][] dst, int dstOffset) {
		for (int r = 0; r < src.length; r++)
			System.arraycopy(src[r], from, dst[r], dstOffset, to - from);
	}

}
