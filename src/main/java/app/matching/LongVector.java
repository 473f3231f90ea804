/*
 * Fixed-length vectors of long values that serve as the program's numbers, with element-wise add,
 * subtract, negate, integer scaling and copy, plus lexicographic comparison. Each public NumOps
 * method casts its Num arguments to LongVector and hands them to a private static helper. That
 * helper builds a new result vector and never changes its inputs. The one value that set changes
 * in place is the receiver itself. Binary operations expect both operands to have the same length.
 */
package app.matching;

class LongVector extends Num implements NumOps {
   private long[] values;
   /**
    * Leaves values null, so an instance built this way can only serve as the operations object:
    * the NumOps methods read their arguments and never this instance's own array.
    */
   LongVector() {
   }
   /**
    * Java fills the new array with zeros; zeros relies on this, and the helpers use it as a blank
    * destination.
    */
   private LongVector (Integer length) {
      values = new long[length];
   }
   /**
    * Each int is widened to long, so filled(3, 7) gives [7, 7, 7].
    */
   private LongVector (Integer length, Integer value) {
      this (length);
      for (int i = 0; i < length; i++)
         values[i] = value;
   }
   @Override
   public void set (int pos, long v) {
      values[pos] = v;
   }
   @Override
   public int length() {
      return values.length;
   }
   private static LongVector sum(LongVector a, LongVector b) {
      // The equal-length rule is checked only when assertions are enabled.
      assert a.values.length == b.values.length;
      LongVector dest = new LongVector (a.values.length);
      for (int i = 0; i < a.values.length; i++)
         dest.values[i] = a.values[i] + b.values[i];
      return dest;
   }
   private static LongVector difference(LongVector a, LongVector b) {
      assert a.values.length == b.values.length;
      LongVector dest = new LongVector (a.values.length);
      for (int i = 0; i < a.values.length; i++)
         dest.values[i] = a.values[i] - b.values[i];
      return dest;
   }
   private static boolean equalTo(LongVector a,
      LongVector b) {
      assert a.values.length == b.values.length;
      for (int i = 0; i < a.values.length; i++)
         if (a.values[i] != b.values[i])
            return false;
      return true;
   }
   private static boolean greaterThan(LongVector a,
      LongVector b) {
      assert a.values.length == b.values.length;
      // The first differing position decides: [1, 5] against [1, 3] differs at index 1, and 5 > 3
      // gives true. Identical vectors fall through and give false.
      for (int i = 0; i < a.values.length; i++)
         if (a.values[i] != b.values[i])
            return a.values[i] > b.values[i];
      return false;
   }
   private static LongVector scale (LongVector a, Integer mul) {
      LongVector dest = new LongVector(a.values.length);
      for (int i = 0; i < a.values.length; i++)
         dest.values[i] = a.values[i] * mul;
      return dest;
   }
   private static LongVector scaleDown(LongVector a, Integer div) {
      LongVector dest = new LongVector(a.values.length);
      for (int i = 0; i < a.values.length; i++)
         dest.values[i] = a.values[i] / div;
      return dest;
   }
   private static LongVector copyOf (LongVector a) {
      LongVector dest = new LongVector(a.values.length);
      for (int i = 0; i < a.values.length; i++)
         dest.values[i] = a.values[i];
      return dest;
   }
   private static LongVector negated (LongVector a) {
      LongVector dest = new LongVector(a.values.length);
      for (int i = 0; i < a.values.length; i++)
         dest.values[i] = -a.values[i];
      return dest;
   }
   @Override
   public Num add(Num a, Num b) {
      return sum ((LongVector) a, (LongVector) b);
   }
   @Override
   public Num copy(Num a) {
      return copyOf ((LongVector) a);
   }

   @Override
   public Num divide(Num a, int b) {
      return scaleDown((LongVector) a, b);
   }

   @Override
   public boolean equal(Num a, Num b) {
      return equalTo((LongVector) a, (LongVector) b);
   }

   @Override
   public Num filled(int length, int value) {
      return new LongVector (length, value);
   }

   @Override
   public Num zeros(int length) {
      return new LongVector (length);
   }
   @Override
   public boolean greater(Num a, Num b) {
      return greaterThan((LongVector) a, (LongVector) b);
   }

   @Override
   public Num multiply(Num a, int b) {
      return scale ((LongVector) a, b);
   }
   @Override
   public Num negate(Num a) {
      return negated((LongVector) a);
   }
   @Override
   public Num subtract(Num a, Num b) {
      return difference((LongVector) a, (LongVector) b);
   }
}
