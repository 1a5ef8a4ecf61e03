/*
 * Selects rows of parallel column arrays. The indices variants scan every row once, keep those at
 * which each column's equality test agrees with its flag, and return the indices in ascending
 * order. getSubArray and get2DSubArray then gather those rows from each column, and setSubColumn
 * writes values back at the same indices.
 */
package Commons;

import java.util.Arrays;

/**
 * Row selection in column arrays. A flag true selects the rows at which the column equals the
 * value, false the rows at which it differs; indices are ascending.
 */
public final class ArrayIndexing {

	public static int[] getIndices(double value, double[] column, boolean equal) {
		return indices(new double[] {value}, new double[][] {column}, new boolean[] {equal});
	}

	public static int[] get2Indices(double v1, double[] c1, boolean e1, double v2, double[] c2, boolean e2) {
		return indices(new double[] {v1, v2}, new double[][] {c1, c2}, new boolean[] {e1, e2});
	}

	public static int[] get3Indices(double v1, double[] c1, boolean e1, double v2, double[] c2, boolean e2,
			double v3, double[] c3, boolean e3) {
		return indices(new double[] {v1, v2, v3}, new double[][] {c1, c2, c3}, new boolean[] {e1, e2, e3});
	}

	/**
	 * Rows are counted from the first column, so every other column must be at least that long.
	 */
	private static int[] indices(double[] values, double[][] columns, boolean[] equal) {
		int[] idx = new int[columns[0].length];
		int n = 0;
		for (int i = 0; i < idx.length; i++) {
			boolean match = true;
			// A row passes only if every test passes: value 3 with flag false keeps a row holding
			// 5, and NaN never compares equal, so a NaN row passes only tests with flag false.
			for (int c = 0; c < columns.length; c++)
				match &= (columns[c][i] == values[c]) == equal[c];
			if (match)
				idx[n++] = i;
		}
		return Arrays.copyOf(idx, n);
	}

	/**
	 * An empty array when there are no indices.
	 */
	public static double[] getSubArray(double[] a, int[] indices) {
		double[] res = new double[indices.length];
		for (int k = 0; k < indices.length; k++)
			res[k] = a[indices[k]];
		return res;
	}

	public static double[][] get2DSubArray(double[][] a, int[] indices) {
		double[][] res = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			res[i] = getSubArray(a[i], indices);
		return res;
	}

	/**
	 * The mask becomes the indices of its true entries, so {true, false, true} selects rows 0 and
	 * 2.
	 */
	public static double[][] get2DSubArray(double[][] a, boolean[] selected) {
		int[] idx = new int[selected.length];
		int n = 0;
		for (int i = 0; i < selected.length; i++)
			if (selected[i])
				idx[n++] = i;
		return get2DSubArray(a, Arrays.copyOf(idx, n));
	}

	public static void setSubColumn(double[][] a, int col, int[] indices, double[] values) {
		for (int k = 0; k < indices.length; k++)
			a[col][indices[k]] = values[k];
	}

}
