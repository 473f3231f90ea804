package linalg;

/**
 * This class solves a linear system with integer coefficients by Gaussian elimination
 * followed by back substitution. The equations need not be independent. In that case,
 * the kernel is left unexplored and only a partial solution may be found.
 */
public class LinearSolver
{
	/**
	 * Optional method to be implemented by a derived class: swap two rows.
	 * Please notice that the two indices do not necessarily correspond
     * to their final position. For example, given 3 rows, we might
     * have swapRows(0, 1) and swapRows(0, 2), which corresponds to a
     * 3-step rotation.
	 * @param row1 Index of first row
	 * @param row2 Index of second row
	 */
	protected void swapRows(final int row1, final int row2)
	{
        // The base class does not implement row swapping; a subclass that lets solve reach a row
        // swap must override it.
        throw new InternalError("Badly shrinked");
    }

	/**
	 * Optional method to be implemented by a derived class: suppress an equation because
	 * it turned 0 == 0, i.e. when the equation depends on the others.
	 * @param row Index of the row to be removed
	 */
	protected void removeEquation(final int row)
	{
        throw new InternalError("Badly shrinked");
    }
		
	/**
	 * Optional method to be implemented by a derived class: log an information.
	 * @param message Message to be logged
	 */
	protected void logMessage(final String message)
	{
        throw new InternalError("Badly shrinked");
    }
		
	/**
	 * Optional method to be implemented by a derived class: return to the initial state.
	 */
	protected void reset()
	{
        throw new InternalError("Badly shrinked");
    }
	
	/**
	 * Method to be implemented by a derived class: return a readable name for a variable.
	 * @param variable Index of the variable (0-based)
	 * @return Name of the variable
	 */
	protected String variableName(final int variable)
	{
        throw new InternalError("Badly shrinked");
    }	
	
	/**
	 * Find the Greatest Common Divisor by repeated subtraction
	 * @param a First number
	 * @param b Second number
	 * @return GCD
	 */
	private int gcd(final int a, final int b)
	{
		// Recursion depth grows with the quotient, so two far-apart values such as 1000 and 3 take
		// hundreds of calls. Both arguments must be positive: a zero never terminates.
		if (a != 1 && b != 1)
		{
			if (a > b)
				return gcd(a - b, b);
			if (b > a)
				return gcd(b - a, a);
			return a;
		}
		return 1; // the gcd of a number and 1
	}
	
	/**
	 * Solve a linear system. Both arguments are modified in place.
	 * @param matrix Matrix of the coefficients
	 * @param targets Absolute terms
	 * @return The solution vector (containing null in indetermined slots), null if no
	 * variable could be determined
	 * @throws ArithmeticException The system has no solution
	 */
	final public Float[] solve(final int[][] matrix, final double[] targets)
	{
		// reset is called before any work, so a subclass must override it even when it keeps no
		// state.
		reset();
		int size = targets.length;
		
		int sweptRows = 0;
		int sweptColumns = 0;
		// forward elimination, one pivot column at a time
		for (int pivotRow = 0; pivotRow < size; pivotRow ++)
		{
			// The pivot column runs ahead of the row by the columns given up and behind by the
			// all-zero rows skipped. For example, after one column is given up and no row skipped,
			// row 2 pivots on column 3.
			final int pivotColumn = pivotRow + sweptColumns - sweptRows;

			// skip the row if it is filled with zeroes
			final int[] rowCopy = new int[size];
			boolean isZero = true;
			for (int column = 0; column < size; column ++)
			{
				// Rows are only read here; columns left of the pivot were cleared by earlier
				// passes.
				assert column >= pivotColumn || matrix[pivotRow][column] == 0;

				rowCopy[column] = matrix[pivotRow][column];
				isZero &= rowCopy[column] == 0;
			}
			if (isZero)
			{
				// An all-zero row moves the pivot column back by one relative to the row index, so
				// the next row pivots on the same column.
				++ sweptRows;
				continue;
			}
				
			int pivot = rowCopy[pivotColumn];
			if (pivot == 0)
			{
				// look for a following equation with a non-zero pivot and swap it in
				for (int otherRow = pivotRow + 1; otherRow < size; ++otherRow)
				{
					pivot = matrix[otherRow][pivotColumn];
					if (pivot == 0)
						continue;
					
					// swap the equations
					for (int column = 0; column < size; ++ column)
					{
						rowCopy[column] = matrix[otherRow][column];
						matrix[otherRow][column] = matrix[pivotRow][column];
						matrix[pivotRow][column] = rowCopy[column];
					}
					final double targetCopy = targets[otherRow];
					targets[otherRow] = targets[pivotRow];
					targets[pivotRow] = targetCopy;
					swapRows(pivotRow, otherRow);
					break;
				}		
				if (pivot == 0)
				{
					// the column cannot be pivoted: retry the same row on the next column
					logMessage("Impossible to solve " + this.variableName(pivotColumn));
					++ sweptColumns;
					// The decrement cancels the loop increment, so the same row is tried again on
					// the next column.
					-- pivotRow;
					continue;					
				}
			} 

			// eliminate the column
			
			for (int row = pivotRow + 1; row < size; row ++)
			{
				final int first = matrix[row][pivotColumn];
				if (first != 0)
				{
					assert pivot != 0 && first != 0;

					// Dividing by the gcd keeps the multipliers small. For example, pivot 4 and
					// first 6 give gcd 2, so the row becomes 3 * pivotRow - 2 * row.
					final int gcd = this.gcd(Math.abs(pivot), Math.abs(first));
					final int pivotFactor = pivot / gcd;	
					final int firstFactor = first / gcd;

					boolean allZero = true;
					for (int column = pivotColumn; column < size; ++column)
					{
						// Integer products can overflow for large coefficients, and the result is
						// not checked.
						matrix[row][column] = firstFactor * rowCopy[column] - pivotFactor * matrix[row][column];
						allZero &= matrix[row][column] == 0;
					}
					targets[row] = firstFactor * targets[pivotRow] - pivotFactor * targets[row];		
	
					// When a row becomes all zeros, a non-zero target means 0 == c, which cannot
					// hold, while a zero target means the equation depended on the others.
					if (allZero)
					{
						if (targets[row] != 0)
						{
							final String message = "The system is impossible (result is " + targets[row] + ")";
							logMessage(message);
							reset();
							throw new ArithmeticException(message);
						}
						logMessage("Singularity for equation #" + (row+1));
						removeEquation(row);
					}							
					else
						assert matrix[row][pivotColumn] == 0;					
				}
			}
		}
			
		final Float[] solution = new Float[size];
		// back substitution, from the last equation upwards; it stops at the first
		// equation with more than one unknown left
		boolean found = false;
		boolean partial = false;
		for (int row = size - 1; row >= 0; row --)
		{
			Integer unknownColumn = null;
			for (int column = 0; column < size; column ++)
			{
				if (matrix[row][column] == 0)
					continue;
				
				if (unknownColumn == null)
					unknownColumn = column;
				else
				{
					partial = true;
					break;
				}
			}
			if (partial)
				break;
						
			if (unknownColumn != null)
			{
				found = true;
				// The division is done in double and only then narrowed to float.
				final float value = (float) (targets[row] / matrix[row][unknownColumn]);
				solution[unknownColumn] = value;					
				logMessage("Solution for " + this.variableName(unknownColumn) + ": " + value);				
				for (int above = 0; above < row; above ++)
				{
					// The solved variable is moved into the targets above, which lets upper rows
					// fall to one unknown.
					targets[above] -= value * matrix[above][unknownColumn];
					matrix[above][unknownColumn] = 0;					
				}
			}
		}
		// When no variable is determined the result is null rather than an all-null array.
		if (!found)
			return null;
		if (partial)
			this.logMessage("A partial solution has been found");
			
		return solution;
	}
}
