package app.matching;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds edges with vector weights. The solver reads vertices by number from 1 to vertexCount, so
 * it does not see edges on other numbers.
 */
public class WeightedGraph {
   private List<Edge> edges;
   // Distinct vertex numbers seen in the edges.
   private SortedSet<Integer> vertexSet;
   private int dimension;
   class Edge {
      int u, v;
      Num weight;
      /** Return endpoint other than given one. */
      int otherEnd (int vertex) {
         if (vertex == u)
            return v;
         else if (vertex == v)
            return u;
         else {
            // With assertions disabled, a vertex that is not an endpoint yields 0.
            assert false;
            return 0;
         }
      }
   }

   public WeightedGraph() {
      vertexSet = new TreeSet<Integer>();
      edges = new Vector<Edge>();
   }

   public void addEdge (int u, int v, Num weight) {
      Edge edge = new Edge();
      edge.u = u;
      edge.v = v;
      edge.weight = weight;
      // The first edge fixes the weight length. Later lengths are checked only by assert.
      if (dimension == 0)
         dimension = weight.length();
      else assert dimension == weight.length();
      edges.add(edge);
      vertexSet.add(u);
      vertexSet.add(v);
   }

   /** Return list of edges incident at the given vertex, or an
    * empty list if the vertex is isolated. */
   List<Edge> edgesAt (int vertex) {
      // Scans every edge, so each call takes time linear in the edge count. A self-loop appears
      // once.
      List<Edge> incident = new Vector<Edge>();
      for (Edge e : edges)
         if (e.u == vertex || e.v == vertex)
            incident.add (e);
      return incident;
   }
   public int vertexCount() {
      return vertexSet.size();
   }
   int edgeCount() {
      return edges.size();
   }
   int getDimension() {
      return dimension;
   }
}
