package dummy.name.utils;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Principal component analysis of the rows of a matrix.
 */
public class PCA {

	private double[] means;
	private RealMatrix components;			// one principal component per row, strongest first

	/**
	 * Determines the principal components of the rows.
	 * @param rows one observation per row
	 */
	public PCA(double[][] rows) {
		int dims = rows[0].length;
		means = new double[dims];
		for (double[] row : rows) {
			for (int c = 0; c < dims; c++) {
				means[c] += row[c] / rows.length;
			}
		}
		double[][] centered = new double[rows.length][];
		for (int r = 0; r < rows.length; r++) {
			centered[r] = center(rows[r]);
		}
		RealMatrix x = new Array2DRowRealMatrix(centered, false);
		RealMatrix covariance = x.transpose().multiply(x).scalarMultiply(1.0 / Math.max(1, rows.length - 1));
		EigenDecomposition eigen = new EigenDecomposition(covariance);
		double[] eigenValues = eigen.getRealEigenvalues();
		Integer[] order = new Integer[dims];
		for (int i = 0; i < dims; i++) {
			order[i] = i;
		}
		Arrays.sort(order, Comparator.comparingDouble(i -> -eigenValues[i]));
		components = new Array2DRowRealMatrix(dims, dims);
		for (int i = 0; i < dims; i++) {
			components.setRowVector(i, eigen.getEigenvector(order[i]));
		}
	}

	private double[] center(double[] row) {
		double[] centered = new double[row.length];
		for (int c = 0; c < row.length; c++) {
			centered[c] = row[c] - means[c];
		}
		return centered;
	}

	/**
	 * Returns the coordinates of the row on the principal components, strongest first.
	 * @param row an observation of the same dimension as the rows given
	 * @return its coordinates
	 */
	public double[] reduce(double[] row) {
		return components.operate(center(row));
	}
}
