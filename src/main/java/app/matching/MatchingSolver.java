package app.matching;

/**
 * Each edge becomes a pair of opposite arcs numbered from vertexCount + 1. arcHead serves both as
 * vertex list heads (1..vertexCount) and as arc successors, which is why arc numbers start above
 * vertexCount.
 */
public class MatchingSolver {
   /** [u] is first arc of vertex u, [a] is the arc after a in its
    * vertex's list (0 ends a list). */
   private int[] arcHead;
   /** [a] is other endpoint of arc a. */
   private int[] arcVertex;
   /** [a] is weight of arc a. */
   private Num[] arcWeight;
   /** [a] is next arc after a in the list of candidate arcs. */
   private int[] nextArc;
   /** [u] is the arc by which u is matched, or nil if none. */
   private int[] match;
   /** [u] is the label arc of u; its sign marks the kind of label. */
   private int[] label;
   /** [u] is the base of the blossom containing u. */
   private int[] blossom;
   /** [u] is next vertex in blossom of u. */
   private int[] nextInBlossom;
   /** [u] is the end of the member list of the blossom based at u,
    * or u itself if u is no blossom base. */
   private int[] root;
   /** [u] is dual variable of u. */
   private Num[] dualSum;
   /** [u] is least slack found for u in the current phase. */
   private Num[] bestSlack;
   /** [u] is the arc giving the best slack of u. */
   private int[] bestArc;

   private Num delta;
   private Num scratch;
   private int[] pairLabel = new int[3];
   /** Phantom vertex vertexCount + 1. */
   private int sentinel;
   private int nil;
   private int vertexCount;
   private int edgeCount;
   private int dimension;
   private int current;
   private int next;
   private int stop;
   // Loop variables:
   private int tail, target, cursor;
   private int frontier;
   private int saved;
   private int vertex;
   private int arc;
   private int labelTmp;
   private int cycle;
   private int walk;
   private int index;
   private int arcCursor;

   /**
    * Set up data structures for a graph.
    * @param graph - a weighted graph with each edge weight a
    * vector of integers
    */
   public MatchingSolver (WeightedGraph graph) {
      vertexCount = graph.vertexCount();
      edgeCount = graph.edgeCount();
      dimension = graph.getDimension();
      // Slot 0, list heads for vertices 1..vertexCount, two arcs per edge, and the nil slot at the
      // end.
      int arcs = vertexCount + 2 * edgeCount + 2;
      arcHead = new int[arcs];
      arcVertex = new int[arcs];
      arcWeight = new Num[arcs];
      for (int i = 0; i < arcs; i++)
         arcWeight[i] = Num.zeros2(dimension);
      int a = vertexCount + 2; // arcs come in pairs: a-1 leads from
      // v to u, a from u to v
      for (int u = 1; u <= vertexCount; u++)
         for (WeightedGraph.Edge e : graph.edgesAt(u)) {
            int v = e.otherEnd (u);
            // Each edge is seen from both endpoints. Only the smaller endpoint builds the arc
            // pair, and self-loops build none.
            if (u < v) {
               // Scaling by 4 keeps every weight even after the +2 reflection in initDuals, so
               // halving maxW into delta is exact. A weight of 3 becomes 12.
               Num weight = Num.multiply2(e.weight, 4);
               arcWeight[a-1] = Num.copy2(weight);
               arcWeight[a] = Num.copy2(weight);
               arcVertex[a-1] = u;
               arcVertex[a] = v;
               // Keep the arcs of u sorted by endpoint.
               // Just insert into sorted linked list.
               if (arcHead[u] == 0)
                  arcHead[u] = a;
               else { // first arc is not 0
                  int x = u;
                  int y = arcHead[u];
                  // Arcs with an equal endpoint stay in arrival order, because the walk passes
                  // over them.
                  while (y != 0 && arcVertex[y] <= v) {
                     x = y;
                     y = arcHead[y];
                  }
                  arcHead[x] = a;
                  arcHead[a] = y;
               }
               // Append arc from v to u at the end of the list of v
               // instead of sorting it into the list.
               int x = v;
               // Appending keeps v's list sorted. u rises through the outer loop, and v's arcs to
               // larger endpoints are sorted in once u reaches v.
               int y = arcHead[v];
               while (y != 0) {
                  x = y;
                  y = arcHead[y];
               }
               arcHead[x] = a-1;
               a += 2;
            }
         }
   }

   private void initDuals (boolean huge) {
      // With no arcs, both bounds stay at plus or minus Integer.MAX_VALUE.
      Num maxW = Num.filled2 (dimension, Integer.MAX_VALUE);
      Num hugeW = maxW; // becomes least weight
      Num smallW = Num.negate2(maxW); // becomes greatest weight
      sentinel = vertexCount + 1;
      // nil is the slot after the last arc. Its endpoint is the sentinel, so an unmatched vertex
      // maps to the sentinel and solve reports it as 0.
      nil = vertexCount + 2 * edgeCount + 1;
      arcVertex[nil] = sentinel;
      // Both arcs of a pair carry the same weight, so scanning one arc per pair suffices.
      for (int a = vertexCount+2; a <= vertexCount + 2*edgeCount; a+=2) {
         if (Num.greater2(arcWeight[a], smallW))
            smallW = Num.copy2(arcWeight[a]);
         if (Num.greater2(hugeW, arcWeight[a]))
            hugeW = Num.copy2(arcWeight[a]);
      }

      if (! huge) {
         // Make all edge weights positive by reflecting them at the
         // greatest weight plus 2.
         assert vertexCount %2 == 0;
         // The reflection reverses the weight order and leaves every weight at least 2. With
         // scaled weights 4 and 12, translate is 14 and they become 10 and 2.
         Num translate
            = Num.add2(smallW, Num.filled2(dimension, 2));
         // Unlike the bound scan above, this touches both arcs of every pair.
         for (int a = vertexCount + 1; a <= vertexCount + 2*edgeCount; a++)
            arcWeight[a] = Num.subtract2(translate, arcWeight[a]);
         maxW = Num.subtract2(translate, hugeW);
      } else
         maxW = smallW;

      // Every dual starts at half the largest weight, so no edge starts with negative slack. delta
      // also marks "nothing found" in bestSlack.
      delta = Num.divide2(maxW, 2);

      match = new int[vertexCount+2];
      label = new int[vertexCount+2];
      blossom = new int[vertexCount+2];
      nextInBlossom = new int[vertexCount+2];
      root = new int[vertexCount+2];
      dualSum = new Num[vertexCount+2];
      bestSlack = new Num[vertexCount+2];
      bestArc = new int[vertexCount+2];
      nextArc = new int[vertexCount + 2 * edgeCount + 2];
      // The loop includes the sentinel, so it starts unmatched and unlabeled like a real vertex.
      for (int u = 1; u <= vertexCount+1; u++) {
         match[u] = nil;
         label[u] = -nil;
         nextInBlossom[u] = 0;
         blossom[u] = u;
         bestArc[u] = nil;
         root[u] = u;
         dualSum[u] = Num.copy2(delta);
         bestSlack[u] = Num.copy2(delta);
      }
   }

   /**
    * Solve matching problem using initially computed data
    * @return  array whose entry u is the vertex matched to u, or 0 if u
    * is unmatched, for the graph provided to the constructor of this object.
    */
   public int[] solve (boolean huge) {
      initDuals(huge); // Sets delta.
      // Loop to find each matched pair.
      for (;;) {
         scratch = Num.filled2 (dimension, 0); // dual
         // Every free vertex is labeled from the sentinel through nil, which makes the sentinel
         // their common root.
         for (index = 1; index <= vertexCount; index++)
            if (match[index] == nil)
               linkBlossoms (sentinel, index, nil);

         for (;;) {
            int best = 1;
            // The strict comparison keeps the lowest-numbered vertex on ties.
            for (int u = 2; u <= vertexCount; u++)
               if (Num.greater2(bestSlack[best], bestSlack[u]))
                  best = u;
            scratch = Num.copy2(bestSlack[best]);
            // A least slack equal to delta means no candidate remains, and the matching is final.
            if (Num.equal2(scratch, delta)) {
               clearLabels();
               expandBlossoms();
               // Forget about artificial root.
               for (int u = 1; u <= vertexCount; u++) {
                  // The returned array has length vertexCount + 2. Only entries 1..vertexCount
                  // hold results.
                  match[u] = arcVertex[match[u]];
                  if (match[u] == sentinel)
                     match[u] = 0;
               }
               return match;
            }
            index = blossom[best];
            if (label[index] >= 0) {
               // augment the matching, or else shrink a blossom:
               if (augmentOrShrink()) {
                  // The dual change of this phase is used up from delta.
                  delta = Num.subtract2(delta, scratch);
                  // clearLabels must come first. It negates labels, and setMate follows -label
                  // back to nil.
                  clearLabels();
                  int opposite = oppositeArc(arcCursor);
                  setMate (vertexOf(arcCursor), opposite);
                  setMate (vertexOf(opposite), arcCursor);
                  // loop to find next matched pair
                  break;
               }
            } else {
               // The chosen blossom has a negative label. If its mate's label is also negative,
               // both are linked into the tree; otherwise augmentAlong handles them.
               int mate = mateBlossom (index);
               if (label[mate] < 0) {
                  linkBlossoms (index, mate, oppositeArc(bestArc[best]));
               } else {
                  augmentAlong (index, mate);
               }
            }
         }
      }
   }

   /** Return blossom of the endpoint of arc a. */
   private int vertexOf (int a) {
      return blossom[arcVertex[a]];
   }

   private int mateBlossom (int u) {
      return blossom[arcVertex[match[u]]];
   }
   /** Return blossom at the endpoint of the label arc of u. */
   private int baseOfLabel (int u) {
      return blossom[arcVertex[label[u]]];
   }
   private int oppositeArc (int a) {
      // Pairs are (vertexCount+1, vertexCount+2), (vertexCount+3, vertexCount+4), and so on. With
      // vertexCount 4, arcs 5 and 6 are opposites.
      return (a-vertexCount)%2 == 0? a-1: a+1;
   }
   /** Let u, v be endpoints of any arc, a. Then slackOf (a)
    * is (dualSum(u) + dualSum(v) - edgeWeight(a)). */
   private Num slackOf (int a) {
      return Num.subtract2(
         Num.add2(dualSum[arcVertex[a]], dualSum[arcVertex[oppositeArc(a)]]),
         arcWeight[a]);
   }

   private boolean augmentOrShrink() {
      // Find an arc whose slack is twice the current dual change:
      arcCursor = bestArc[index];
      // Candidate slacks are stored halved, so the arc sought has twice the chosen value. The walk
      // stops only on such an arc.
      while (!Num.equal2(slackOf(arcCursor), Num.multiply2(scratch, 2)))
         arcCursor = nextArc[arcCursor];

      int base = vertexOf(arcCursor);
      label[mateBlossom(base)] = -arcCursor;

      // Trace back along both paths, marking each visited blossom:
      int head = mateBlossom (index);
      // The two paths advance in turn and mark blossoms with -arcCursor. The first blossom found
      // already marked ends the trace.
      while (label[head] != -arcCursor) {
         label[head] = -arcCursor;
         if (match[base] != nil) {
            // swap the traceback vertices:
            int swap = index;
            index = base;
            base = swap;
         }
         index = baseOfLabel(index);
         head = mateBlossom (index);
      }
      // If both traces reach the sentinel, the arc joins two trees and the matching is augmented.
      // Otherwise the paths met and the blossom is shrunk here.
      if (head != sentinel || index == base) { // blossom found
         frontier = index;
         current = index;
         saved = nextInBlossom[index];
         relabelTree (arcCursor);
         relabelTree (oppositeArc(arcCursor));

         // Pack final blossom record:
         nextInBlossom[frontier] = saved;

         if (root[current] == current)
            root[current] = frontier;
         // Resets the head of the merged candidate list before the new blossom's arcs are
         // gathered.
         nextArc[nil] = nil;
         updateSlack (current);
         int subBlossom = nextInBlossom[current];
         do {
            updateSlack(subBlossom);
            int entry = nextInBlossom[root[subBlossom]];
            scanBlossom (entry, Num.subtract2(Num.multiply2(scratch, 2),
               slackOf(match[entry])));
            subBlossom = nextInBlossom[root[entry]];
         } while (subBlossom != saved);
         return false;
      } // endif blossom found
      return true; // else no blossom found
   } // end augmentOrShrink

   private void updateSlack (int root) {
      bestSlack[root] = Num.copy2(delta);
      // Merge candidate arcs leading out of the blossom:
      tail = nil;
      arc = bestArc[root];
      while (arc != nil) {
         arcCursor = arc;
         target = arcVertex[arcCursor];
         // The successor must be read before scanArcs relinks nextArc[arcCursor].
         arc = nextArc[arc];
         // Arcs whose endpoint now lies inside the merged blossom are dropped.
         if (blossom[target] != current)
            scanArcs();
      }
   }

   private void relabelTree (int arc) {
      index = vertexOf (arc);
      while (index != current) {
         int mate = mateBlossom(index);
         label[mate] = oppositeArc(arc);
         // Pack blossom forest:
         nextInBlossom[frontier] = index;
         nextInBlossom[root[index]] = mate;
         frontier = root[mate];
         // Enter index vertex of alternating path into blossom:
         int member = index;
         blossom[member] = current;
         member = nextInBlossom[member];
         while (member != sentinel) {
            blossom[member] = current;
            member = nextInBlossom[member];
         }
         arc = label[index];
         index = vertexOf(arc);
      }
   }

   private void scanBlossom (int u, Num slack) {
      current = blossom[u];
      stop = nextInBlossom[root[u]]; // end of current sub-blossom
      while (u != stop) {
         dualSum[u] = Num.add2 (dualSum[u], slack);
         bestSlack[u] = Num.copy2(delta);
         // Each member's arc list is sorted by endpoint, so merging into the candidate list
         // restarts from its head.
         tail = nil;
         for (arcCursor = arcHead[u]; arcCursor != 0;
            arcCursor = arcHead[arcCursor]) {
            target = arcVertex[arcCursor];
            int base = blossom[target];
            // Arcs into blossoms with negative labels only update the per-vertex best slack. Arcs
            // into other labeled blossoms become candidates.
            if (label[base] < 0) {
               if (label[mateBlossom(base)] < 0 || root[base] != base) {
                  Num edgeSlack = slackOf(arcCursor);
                  if (Num.greater2(bestSlack[target], edgeSlack)) {
                     bestSlack[target] = Num.copy2(edgeSlack);
                     bestArc[target] = arcCursor;
                  }
               }
            } else if (base != current) {
               scanArcs();
            }
         }
         u = nextInBlossom[u];
      }
      // The merged list headed at nextArc[nil] becomes this blossom's candidate list.
      bestArc[current] = nextArc[nil];
   } // end scanBlossom


   /** Insert arcCursor after tail into the candidate arc list, which is
    *  kept sorted by endpoint, and update the best slack of current. */
   private void scanArcs () {
      Num edgeSlack = slackOf(arcCursor);
      // Halved because augmentOrShrink looks for twice the stored value. A slack of 10 is stored
      // as 5.
      Num slack = Num.divide2(edgeSlack, 2);
      cursor = nextArc[tail];
      // The walk ends at nil at the latest, since arcVertex[nil] is the sentinel, which is above
      // every real vertex number.
      while (arcVertex[cursor] < target) {
         tail = cursor;
         cursor = nextArc[cursor];
      }
      if (arcVertex[cursor] == target) {
         // Keep only the arc with the smaller slack:
         edgeSlack = slackOf(cursor);
         Num p2Slack = Num.divide2(edgeSlack, 2);
         // On equal slack, the arc already listed is kept.
         if (Num.greaterOrEqual(slack, p2Slack))
            return;
         // The new arc replaces the old one, because linking past cursor drops it from the list.
         cursor = nextArc[cursor];
      }
      // Link new arcCursor:
      nextArc[tail] = arcCursor;
      tail = arcCursor;
      nextArc[arcCursor] = cursor;
      if (Num.greater2(bestSlack[current], slack))
         bestSlack[current] = Num.copy2(slack);
   }

   private void linkBlossoms (int base, int vertex, int arc) {
      label[base] = -nil;
      nextInBlossom[root[base]] = sentinel;
      nextInBlossom[root[vertex]] = sentinel;
      Num adjustment;
      // A blossom's duals fall by half the slack of its first sub-blossom's matched arc. A single
      // vertex gets delta.
      if (root[base] != base) // blossom
         adjustment = Num.divide2(
            slackOf(match[nextInBlossom[base]]), -2);
      else adjustment = Num.copy2(delta);
      int member = base;
      while (member != sentinel) {
         dualSum[member] = Num.add2 (dualSum[member], adjustment);
         bestSlack[member] = Num.add2 (bestSlack[member], adjustment);
         member = nextInBlossom[member];
      }
      // Only a vertex that was unlabeled is scanned. A labeled one just gets the new arc.
      if (label[vertex] < 0) {
         label[vertex] = arc;
         nextArc[nil] = nil;
         scanBlossom (vertex, scratch);
      } else
         label[vertex] = arc;
   }

   private void setMate (int root, int mate) {
      match[root] = mate;
      cycle = -label[root];
      // Walks the label chain to nil, swapping matched and label arcs pair by pair so the path
      // alternates the other way.
      while (cycle != nil) {
         int labelArc = cycle;
         arc = oppositeArc(labelArc);
         int end = vertexOf(labelArc);
         vertex = vertexOf(arc);
         cycle = -label[end];
         // Both labels are taken from the old matches before match is overwritten below.
         label[end] = -match[vertex];
         label[vertex] = -match[end];
         match[end] = arc;
         match[vertex] = labelArc;
      }
   }

   private void clearLabels () {
      for (index = 1; index <= vertexCount; index++)
         if (label[index] >= 0 && blossom[index] == index) {
            label[index] = -label[index];
            int member = index;
            while (member != sentinel) {
               dualSum[member] = Num.subtract2 (dualSum[member], scratch);
               member = nextInBlossom[member];
            }
            arc = match[index];
            if (arc != nil) {
               int end = vertexOf(arc);
               Num slack = slackOf(arc);
               // Shift the matched pair to keep slack zero:
               while (end != sentinel) {
                  dualSum[end] = Num.subtract2 (dualSum[end], slack);
                  end = nextInBlossom[end];
               }
            }
            bestSlack[index] = Num.copy2(delta);
         }
         else bestSlack[index] = Num.copy2(delta);
   }

   /**
    * After the last phase, every remaining blossom is split so that matches refer to real
    * vertices.
    */
   private void expandBlossoms() {
      for (index = 1; index <= vertexCount; index++)
         if (blossom[index] == index && root[index] != index) {
            walk = index;
            nextInBlossom[root[walk]] = sentinel;
            do {
               int subBlossom = walk;
               walk = nextInBlossom[walk];
               extractBest (subBlossom);
               if (root[subBlossom] != subBlossom) { // blossom:
                  // Uses the arcCursor and pairLabel values left by extractBest.
                  arc = pairLabel[2] == oppositeArc (arcCursor) ?
                     pairLabel[1] : pairLabel[2];
                  nextInBlossom[root[vertexOf(arc)]] = subBlossom;
               }
               current = mateBlossom(mateBlossom(subBlossom));
               if (current != sentinel && current != subBlossom) {
                  label[subBlossom] = -nil; // unlabeled
                  setMate (current, match[subBlossom]);
               }
               // Skip blossoms subordinate to this one:
               while (root[walk] == walk && walk != sentinel)
                  walk = nextInBlossom[walk];
            } while (root[walk] != walk || walk != sentinel);
         }
   }

   private void augmentAlong (int base, int partner) {
      extractBest (base);
      int partnerMate = mateBlossom (partner);
      if (partnerMate != base) {
         label[base] = -nil; // unlabeled
         setMate (partnerMate, match[base]);
         // Depends on the arc and vertex values left by the last step of setMate.
         label[vertex] = -(arc == pairLabel[1] ?
            pairLabel[2] : pairLabel[1]);
      }
      int partnerLabel = label[partner];
      int step = vertexOf(oppositeArc(partnerLabel));
      // If the partner's label leads straight back to partnerMate, one link suffices.
      if (step == partnerMate) {
         linkBlossoms (partnerMate, partner, partnerLabel);
         return;
      }
      label[mateBlossom(step)] = -partnerLabel;
      int stepArc;
      // Relinks blossoms along the labeled path until partnerMate is reached.
      do {
         stepArc = -label[step];
         index = mateBlossom(step);
         linkBlossoms (step, index, -label[index]);
         step = vertexOf(stepArc);
      } while (step != partnerMate);
      linkBlossoms (partnerMate, partner, oppositeArc(stepArc));
   }

   /** Split up the blossom based at base, reversing the labels along its
    * cycle and recording the last labels in pairLabel. */
   private void extractBest (int base) {
      int pass = 1;
      int member = nextInBlossom[base];
      current = nextInBlossom[base];
      next = nextInBlossom[root[current]];
      arcCursor = label[next];
      int again = 1;
      while (again != 0) {
         again = 0;
         do {
            labelTmp = oppositeArc(label[current]);
            // Sub-blossoms are handled two at a time, reversing their labels along the cycle.
            for (int k = 1; k <= 2; k++) {
               label[current] = -label[current]; // reversed
               blossom[member] = current;
               for (member = nextInBlossom[member]; member != next;
                  member = nextInBlossom[member])
                  blossom[member] = current;
               current = next;
               next = nextInBlossom[root[current]];
            }
         } while (label[next] == labelTmp);
         // A second pass runs only if the next label equals the arc opposite the first recorded
         // one.
         if (pass == 1) {
            pairLabel[1] = labelTmp;
            pass++;
            labelTmp = oppositeArc(arcCursor);
            if (label[next] == labelTmp)
               again = 1;
         }
      }
      pairLabel[2] = labelTmp;
      // A base that still heads its member list keeps the last sub-blossom as successor. Otherwise
      // it becomes a single vertex again.
      if (blossom[root[base]] == base)
         nextInBlossom[base] = current;
      else {
         nextInBlossom[base] = sentinel;
         root[base] = base;
      }
   } // end extractBest
} // end MatchingSolver
