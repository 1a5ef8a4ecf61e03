/*
 * Converts double arrays element by element into new boolean or int arrays of the same length.
 */
package Commons;

public final class ArrayCasting {

	/**
	 * Non-zero is true.
	 */
	public static boolean[] arrayCastToBool(double[] a) {
		boolean[] res = new boolean[a.length];
		for (int i = 0; i < a.length; i++)
			res[i] = a[i] != 0;
		return res;
	}

	/**
	 * The cast truncates toward zero, so 2.9 gives 2 and -1.7 gives -1.
	 */
	public static int[] arrayCastToInt(double[] a) {
		int[] res = new int[a.length];
		for (int i = 0; i < a.length; i++)
			res[i] = (int) a[i];
		return res;
	}

}
