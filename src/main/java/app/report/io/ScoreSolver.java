/*
 * Works out the point value of each game result from linear equations that have integer
 * coefficients over the result types and a float constant. Callers build equations with
 * newEquation, pairEquation or singleVariableEquation and pass them to process. In the ADD step
 * each equation is grouped by its set of unknowns, and once a group holds as many usable equations
 * as unknowns it goes to MatrixSolver. Any new value throws RestartException, which process
 * catches: it clears the grouping and runs RESTART, which substitutes known values into every
 * stored equation and regroups the rest. All steps share fixedValues, which loadDefaults and
 * setValue seed and getValue reads.
 */
package app.report.io;

import linalg.LinearSolver;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.ScoreCalculator.GameResult;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

public class ScoreSolver
{
    private static Log log = null;

// ------------------------------ FIELDS ------------------------------

    private List<Equation> equations = new ArrayList<Equation>();

    /**
     * Equations accepted by insertEquation since the last restart, duplicates excluded; each newly
     * created variable set is offered these, so an older equation can complete a newer group.
     */
    private List<Equation> insertedEquations = new ArrayList<Equation>();
    /**
     * All equations received, ordered by the variables they use. Each key is a set of
     * variables (represented as a bit-set), and the value is a list of equations with that
     * set of variables
     */
    private SortedMap<BitSet, List<Equation>> equationsBySet = new TreeMap<BitSet, List<Equation>>(
            new BitSetComparator());
    /**
     * Ordinals of every result that appears in an inserted equation or was solved by substitution;
     * checkUnsolved looks for missing values only among these bits.
     */
    private BitSet usedVariables = new BitSet(scoreCount);
    /**
     * Known value per result, whether set by a caller, loaded from defaults or solved; a key
     * present here counts as known everywhere in the solver.
     */
    private Map<GameResult, Float> fixedValues = new HashMap<GameResult, Float>();

    /**
     * Number of GameResult constants; it sizes every coefficient array and bounds the ordinal
     * loops.
     */
    private static final int scoreCount = GameResult.values().length;

// -------------------------- ENUMERATIONS --------------------------

    public enum SolverStep
    {
    /**
     * Store a new equation and try to solve the sets of equations it belongs to
     */
            ADD,
    /**
     * Substitute the known values in the equation; false if more than one variable
     * without a value remains
     */
            SOLVED,
    /**
     * Check that all the used variables have a value; otherwise try to solve the
     * remaining unknown variables together
     */
            SYSTEMCHECK,
    /**
     * Substitute the known values in all the equations and insert the unsolved ones again
     */
            RESTART;
    }

    Equation newEquation()
    {
        // The new equation has no variables and a constant of 0; the caller fills it through
        // addVariable and setConstant.
        return new Equation();
    }

    Equation pairEquation(GameResult v1, GameResult v2)
    {
        int iv1 = v1.ordinal();
        int iv2 = v2.ordinal();
        // Builds v1 - v2 = 0, which states that both results are worth the same, but only when
        // both already appear in inserted equations; otherwise the method returns null, so callers
        // must check before passing the result on.
        if (usedVariables.get(iv1) && usedVariables.get(iv2))
        {
            Equation equation = new Equation();
            equation.coefficients[iv1] = 1;
            equation.variables.set(iv1);
            equation.coefficients[iv2] = -1;
            equation.variables.set(iv2);
            equation.constant = 0f;
            return equation;
        }
        else
        {
            return null;
        }
    }

    Equation singleVariableEquation(GameResult v1, float value)
    {
        int iv1 = v1.ordinal();
        // Builds 1*v1 = value; unlike pairEquation, it does not require v1 to be in use already.
        Equation equation = new Equation();
        equation.coefficients[iv1] = 1;
        equation.variables.set(iv1);
        equation.constant = value;
        return equation;
    }

// -------------------------- OTHER METHODS --------------------------

    private void insertEquation(Equation equation) throws RestartException
    {

        // Equations share a group when their variable bit-sets compare equal; within a group, only
        // coefficients are compared to detect a duplicate, not the constant.
        if (equationsBySet.keySet().contains(equation.variables))
        {
            boolean identical = false;
            //there's already equations with the same set of variables
            for (Equation e : equationsBySet.get(equation.variables))
            {
                identical = true;
                for (int i = 0; identical && i < scoreCount; i++)
                {
                    identical = (e.coefficients[i] == equation.coefficients[i]);
                }
                if (identical)
                {
                    // A duplicate is deactivated and never reaches insertedEquations, so later solves
                    // do not count it twice.
                    equation.active = false;
                    return;
                }
            }
            // A new equation for an existing group joins that group and may complete it, which
            // solves the group and throws RestartException.
            trySolveSet(equation.variables, equation);
        }
        else
        {
            // This is the first equation over this set: its variables are marked used, a group is
            // opened for it, and every earlier active equation whose variables fit inside the set
            // is offered, so the group can reach its size from past input.
            usedVariables.or(equation.variables);
            List<Equation> list = new ArrayList<Equation>();
            equationsBySet.put(equation.variables, list);
            list.add(equation);

            for (Equation eq : insertedEquations)
            {
                if (eq.active)
                {
                    trySolveSet(equation.variables, eq);
                }
            }
        }
        insertedEquations.add(equation);

        // The equation is also offered to every other group whose variables include all of its
        // own; for example, an equation over a single result can join a group over that result and
        // one more.
        for (BitSet set : equationsBySet.keySet())
        {
            if (!set.equals(equation.variables))
            {
                trySolveSet(set, equation);
            }
        }
    }

    private boolean checkUnsolved() throws RestartException
    {
        boolean allSolved = true;
        // Walks the used ordinals in ascending order; the first one without a value triggers one
        // joint attempt over all still-unknown used variables, after which the loop stops.
        for (int i = usedVariables.nextSetBit(0); i >= 0; i = usedVariables.nextSetBit(i + 1))
        {
            GameResult var = GameResult.values()[i];
            if (!fixedValues.containsKey(var))
            {
                allSolved = false;
                // Example: used results {a, b, c} with c known give the set {a, b}, so two usable
                // equations over those results are enough.
                BitSet set = (BitSet) usedVariables.clone();
                for (int j = 0; j < scoreCount; j++)
                {
                    if (fixedValues.containsKey(GameResult.values()[j]))
                    {
                        set.clear(j);
                    }
                }
                // put replaces any group already stored under this set with an empty list, so the
                // attempt counts only the equations offered below.
                equationsBySet.put(set, new ArrayList<Equation>());
                for (Equation eq : insertedEquations)
                {
                    if (eq.active)
                    {
                        trySolveSet(set, eq);
                    }
                }
                break;
            }
        }
        // True only when every used variable has a value; it is false also when the joint attempt
        // could not solve, because a successful solve leaves through RestartException instead.
        return allSolved;
    }

    private void trySolveSet(BitSet set, Equation equation) throws RestartException
    {
        // Subset test: set OR variables equals set only when every variable of the equation lies
        // in the set; with set {0,1}, an equation over {0} passes and one over {0,2} is rejected.
        BitSet union = (BitSet) set.clone();
        union.or(equation.variables);
        if (!union.equals(set))
        {
            //the new equation contains variables which are not contained in this
            //set of equations
            return;
        }
        List<Equation> eqs = equationsBySet.get(set);
        // The equation is appended even if it is inactive or excluded; those are filtered below,
        // so the list size is only an upper bound on usable equations.
        eqs.add(equation);
        int nvars = set.cardinality();
        if (eqs.size() >= nvars)
        {
            //sufficient number of active equation for this set of unknown variables
            Equation[] equations = new Equation[nvars];
            int eqCount = 0;
            for (Equation eq : eqs)
            {
                // Skips inactive equations and those whose excludedSets record that the solver
                // removed them for this same set.
                if (eq.active && !eq.excludedSets.contains(set))
                {
                    equations[eqCount++] = eq;
                }
            }
            if (eqCount >= nvars)
            {
                //solve equation system
                MatrixSolver solver = new MatrixSolver();
                // Entry idx belongs to the idx-th set bit in ascending ordinal order, the same
                // column order MatrixSolver uses; a null entry leaves that variable unknown, and a
                // null array changes nothing.
                Float[] sol = solver.solve(set, equations);
                if (sol != null)
                {
                    int i = -1;
                    for (int idx = 0; idx < nvars; idx++)
                    {
                        i = set.nextSetBit(i + 1);
                        if (sol[idx] != null)
                        {
                            setRoundedValue(GameResult.values()[i], sol[idx]);
                        }
                    }
                    // Thrown whenever the solver returns an array, so process rebuilds the groups
                    // with the new values substituted.
                    throw new RestartException();
                }
            }
        }
    }

    private void setRoundedValue(GameResult var, float value)
    {
        // Formatting only detects negative zero: -0.02 formats as " -0.0" and is stored as 0,
        // while 0.26 is stored unchanged, not as 0.3.
        String str = String.format(Locale.ROOT, "%5.1f", value);
        if (str.trim().equals("-0.0"))
        {
            value = 0f;
        }
        setValue(var, value);
    }

    private boolean substituteKnown(Equation equation) throws RestartException
    {
        GameResult newVar = null;
        int newCoef = 1;
        boolean singleVariable = true;
        // Each known variable is folded into the constant and removed from the equation, which
        // changes the stored equation in place; the first unknown is remembered with its
        // coefficient, and a second unknown marks the equation as still needing a system.
        for (int i = 0; i < scoreCount; i++)
        {
            if (equation.variables.get(i))
            {
                int value = equation.coefficients[i];
                GameResult var = GameResult.values()[i];
                if (!fixedValues.containsKey(var))
                {
                    if (newVar != null)
                    {
                        singleVariable = false;
                    }
                    else
                    {
                        newVar = var;
                        newCoef = value;
                    }
                }
                else
                {
                    equation.variables.clear(i);
                    if (equation.variables.cardinality() == 0)
                    {
                        equation.active = false;
                    }
                    equation.coefficients[i] = 0;
                    // Example: 2*WW + BL = 2.5 with BL = 0.5 becomes 2*WW = 2.0.
                    equation.constant -= value * fixedValues.get(var);
                    // Iterates over a copy because empty sets are removed from excludedSets inside
                    // the loop; clearing the bit keeps each excluded set comparable with groups
                    // rebuilt without the now-known variable.
                    for (BitSet set : new ArrayList<BitSet>(equation.excludedSets))
                    {
                        set.clear(i);
                        if (set.cardinality() == 0)
                        {
                            equation.excludedSets.remove(set);
                        }
                    }
                }
            }
        }
        if (singleVariable && newVar != null)
        {
            //The modified equation has only one variable.
            usedVariables.set(newVar.ordinal());
            // With one unknown left, its value is constant divided by coefficient; for example,
            // 2*WW = 2.0 gives WW = 1.0, and the restart then spreads the value to every equation.
            setRoundedValue(newVar, equation.constant / newCoef);
            throw new RestartException();
        }
        // True here only when no unknown remains; false means two or more unknowns.
        return singleVariable;
    }

    boolean process(SolverStep step, Equation equation)
    {
        // The step to resume after a RESTART pass; for ADD the equation is already stored, so
        // process returns true instead of adding it again.
        SolverStep initialStep = step;
        do
        {
            try
            {
                switch (step)
                {
                    case ADD:
                        // Stored in the master list before insertion, so a restart thrown inside
                        // insertEquation still reinserts it during RESTART.
                        equations.add(equation);
                        insertEquation(equation);
                        return true;
                    case SOLVED:
                        // If substitution finds a value, the restart runs and SOLVED then repeats
                        // on the same, now reduced, equation.
                        return substituteKnown(equation);
                    case SYSTEMCHECK:
                        return checkUnsolved();
                    case RESTART:
                        // Reinserts only active equations that still have two or more unknowns; an
                        // insertion that solves a group throws again, and the pass starts over
                        // with fresh groups.
                        for (Equation eq : equations)
                        {
                            if (eq.active && !substituteKnown(eq))
                            {
                                insertEquation(eq);
                            }
                        }
                        if (initialStep != SolverStep.ADD)
                        {
                            step = initialStep;
                            break;
                        }
                        else
                        {
                            return true;
                        }
                }
            }
            catch (RestartException e)
            {
                // The groups are dropped because their equations may hold variables that now have
                // values; the master list is kept, and RESTART rebuilds from it.
                insertedEquations = new ArrayList<Equation>();
                equationsBySet = new TreeMap<BitSet, List<Equation>>(new BitSetComparator());
                step = SolverStep.RESTART;
            }
        }
        while (true);
    }

    public void loadDefaults()
    {
        for (GameResult var : GameResult.values())
        {
            // Overwrites any earlier values; setValue calls made afterwards override single
            // results.
            fixedValues.put(var, ScoreCalculator.getResultWeight(var));
        }
    }

    public void setValue(GameResult var, float value)
    {
        fixedValues.put(var, value);
    }

    public float getValue(GameResult var)
    {
        // A result that was never given a value falls back to its ScoreCalculator weight.
        return fixedValues.containsKey(var) ? fixedValues.get(var) : ScoreCalculator.getResultWeight(var);
    }

    public void checkConsistency(Equation eq)
    {
        // The counter starts at the number of ADD equations on the first call and grows by one per
        // call; with four equations, the first call reports number 5.
        if (equationCount == null)
        {
            equationCount = (equations != null) ? equations.size() : 0;
        }
        equationCount++;
        float result = eq.constant;
        // Every variable in eq must already be in fixedValues; the residual is the constant minus
        // each coefficient times its value.
        for (int var = 0; var <= scoreCount; var++)
        {
            if (eq.variables.get(var))
            {
                result -= eq.coefficients[var] * fixedValues.get(GameResult.values()[var]);
            }
        }
        // The comparison is exact in float arithmetic, so any nonzero residual throws
        // ArithmeticException.
        if (result != 0)
        {
            String msg = "The (solved) system became impossible";
            msg += " at equation N. " + equationCount;
            throw new ArithmeticException(msg);
        }
    }

    /**
     * Tell whether the equation is satisfied with the default result weights
     *
     * @param eq the equation
     * @return true, if satisfied
     */
    public boolean isSatisfied(Equation eq)
    {
        // Uses the ScoreCalculator weights for every result and ignores fixedValues, so values set
        // through setValue do not affect the answer; the comparison is exact.
        float result = eq.constant;
        for (GameResult var : GameResult.values())
        {
            result -= eq.coefficients[var.ordinal()] * ScoreCalculator.getResultWeight(var);
        }
        if (result != 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Null until the first checkConsistency call, which seeds it from the size of the equation
     * list.
     */
    private Integer equationCount = null;

// -------------------------- INNER CLASSES --------------------------

    private class BitSetComparator implements Comparator<BitSet>
    {
        // ------------------------ INTERFACE METHODS ------------------------

        // --------------------- Interface Comparator ---------------------

        @Override
        public int compare(BitSet o1, BitSet o2)
        {
            // Smaller sets sort first; ties go to the first differing bit, and the set holding it
            // sorts later, so {0,2} comes after {1,2}; 0 means equal sets, which TreeMap treats as
            // the same key.
            int diff = o1.cardinality() - o2.cardinality();
            if (diff != 0)
            {
                return diff;
            }
            for (int i = 0; i < o1.size(); i++)
            {
                boolean b1 = o1.get(i);
                if (b1 != o2.get(i))
                {
                    return b1 ? 1 : -1;
                }
            }
            return 0;
        }
    }

    class Equation
    {
        //bitSet "variables" uses enumeration ordinals as bit index
        private BitSet variables = new BitSet(scoreCount);
        //An equation is active if it has 1 or more variables with unknown value
        private boolean active = true;
        /**
         * Variable sets whose system the solver removed this equation from; trySolveSet skips the
         * equation for those sets.
         */
        private List<BitSet> excludedSets = new ArrayList<BitSet>();
        //indexed by enumeration ordinals
        private int[] coefficients = new int[scoreCount];
        /**
         * Right-hand side; substituteKnown subtracts the known terms from it.
         */
        private float constant;

        void addVariable(GameResult var)
        {
            // Adding the same result twice gives coefficient 2.
            coefficients[var.ordinal()]++;
            variables.set(var.ordinal());
        }

        void setConstant(float value)
        {
            constant = value;
        }
    }

    private class MatrixSolver extends LinearSolver
    {
        /**
         * Maps each matrix column to its result for variableName.
         */
        private GameResult[] variables;
        private BitSet currentSet;
        /**
         * The set and equations of the current solve, read by the overridden callbacks below.
         */
        private Equation[] currentEquations;

        Float[] solve(BitSet variableSet, Equation[] equations)
        {
            currentSet = variableSet;
            currentEquations = equations;
            assert equations.length == variableSet.cardinality();
            int nvars = equations.length;
            variables = new GameResult[nvars];

            int i = -1;
            for (int x = 0; x < nvars; x++)
            {
                // Column x is the x-th set bit in ascending order; set {1,4} maps column 0 to
                // ordinal 1 and column 1 to ordinal 4.
                i = variableSet.nextSetBit(i + 1);
                variables[x] = GameResult.values()[i];
            }

            double[] constants = new double[nvars];
            int[][] coefficients = new int[nvars][];

            for (int p = 0; p < nvars; p++)
            {
                Equation equation = equations[p];
                // Row p is equations[p]; its constant forms entry p of the right-hand side vector.
                constants[p] = equation.constant;
                coefficients[p] = new int[nvars];
                i = -1;
                for (int x = 0; x < nvars; x++)
                {
                    i = variableSet.nextSetBit(i + 1);
                    coefficients[p][x] = equation.coefficients[i];
                }
            }
            // Hands the integer matrix and constants to the inherited LinearSolver solve, whose
            // row operations reach the overrides below.
            return solve(coefficients, constants);
        }

        @Override
        protected void swapRows(int i, int j)
        {
            // Keeps currentEquations in the same order as the swapped rows, so removeEquation
            // marks the right equation.
            Equation r = currentEquations[i];
            currentEquations[i] = currentEquations[j];
            currentEquations[j] = r;
        }

        @Override
        protected void removeEquation(int p)
        {
            // A clone is stored because substituteKnown later clears bits in excludedSets, which
            // would otherwise alter the map key itself.
            currentEquations[p].excludedSets.add((BitSet) currentSet.clone());
        }

        @Override
        protected void logMessage(String message)
        {
        }

        @Override
        protected String variableName(int index)
        {
            // The result name serves as the variable label in solver messages.
            return "" + variables[index];
        }

        @Override
        protected void reset()
        {
        }
    }

    /**
     * Signals that at least one value became known; trySolveSet and substituteKnown throw it, and
     * process catches it.
     */
    private class RestartException extends Exception
    {
    }
}
