/*
 * Static front end for vector arithmetic: each static method passes its call to one shared NumOps
 * object, a LongVector, so every Num these methods create is a LongVector. The results are new
 * objects from the operations object.
 */
package app.matching;

public abstract class Num {
   private static NumOps ops = new LongVector();
   public static Num zeros2 (int length) {
      return ops.zeros (length);
   }
   public static Num filled2(int length, int value) {
      return ops.filled(length, value);
   }
   public abstract int length();
   public abstract void set (int pos, long v);
   public static Num add2 (Num a, Num b) {
      return ops.add (a, b);
   }
   public static Num subtract2 (Num a, Num b) {
         return ops.subtract(a, b);
   }
   public static Num multiply2(Num a, int k) {
      return ops.multiply(a, k);
   }
   public static Num divide2(Num a, int k) {
      return ops.divide (a, k);
   }
   public static Num copy2(Num a) {
      return ops.copy(a);
   }
   public static Num negate2 (Num a) {
      return ops.negate (a);
   }
   public static boolean equal2(Num a, Num b) {
      return ops.equal(a, b);
   }
   public static boolean greater2(Num a, Num b) {
      return ops.greater(a, b);
   }
   /**
    * Checks equality first, then strict lexicographic order, so equal vectors give true.
    */
   public static boolean greaterOrEqual(Num a, Num b) {
      return Num.equal2(a, b) || ((Num.greater2(a, b)));
   }
}
