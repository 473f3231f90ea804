/*
 * Arithmetic and lexicographic comparison on Num vectors; binary operations need operands of equal
 * length.
 */
package app.matching;

interface NumOps {
   Num zeros (int length);
   Num filled(int length, int value);
   Num add (Num a, Num b);
   Num subtract (Num a, Num b);
   boolean equal (Num a, Num b);
   boolean greater(Num a, Num b);
   Num multiply(Num a, int k);
   Num divide(Num a, int k);
   Num copy(Num a);
   Num negate (Num a);
}
