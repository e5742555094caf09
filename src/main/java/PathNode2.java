/**
 * Holds one grid cell reached during a path search, linked back through parent; its cumulative
 * weight adds each step's weight to the parent's (zero for a root), and two nodes are equal
 * whenever they name the same cell.
 */
public final class PathNode2 {

   public short gridColumn;
   public short gridRow;
   public short cumulativeWeight;
   public short nextWeight;
   public PathNode2 parent;


   public PathNode2(int column, int row, int weight, PathNode2 parent) {
      this.gridColumn = (short)column;
      this.gridRow = (short)row;
      this.parent = parent;
      if(parent != null) {
         this.cumulativeWeight = (short)(parent.cumulativeWeight + weight);
      } else {
         this.cumulativeWeight = 0;
      }

      this.updateNextWeight();
   }

   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof PathNode2)) {
         return false;
      } else {
         PathNode2 node;
         return this.gridColumn != (node = (PathNode2)other).gridColumn?false:this.gridRow == node.gridRow;
      }
   }

   public final void updateNextWeight() {
      // Always one more than cumulativeWeight, so call this again after changing cumulativeWeight.
      this.nextWeight = (short)(1 + this.cumulativeWeight);
   }

   public final boolean matchesCell(int column, int row) {
      return this.gridColumn == column && this.gridRow == row;
   }
}
