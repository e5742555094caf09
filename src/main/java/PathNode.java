/*
 * Holds the nodes of a waypoint graph and finds routes across it. readFrom loads each node's
 * packed grid position and neighbour indices into the shared nodes array; computeCosts then turns
 * positions into screen coordinates and fills the edge costs that findPath relies on. findPath
 * runs a cheapest-first search over an open list kept in cost order by insertSorted and returns
 * node indices from source to destination, while findNearest maps a screen point to its closest
 * node.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PathNode
{
	public static PathNode[] nodes;
	public static short nodeCount;

    public byte index, neighborCount;
    public short costA, costB, gridX, gridY;
    private byte parent;
	private short pathCost;
    public byte[] neighbors;
    private short[] edgeCosts;

    /**
     * The int packs gridX in bits 12 to 23 and gridY in bits 0 to 11, so 0x00A005 gives gridX 10
     * and gridY 5. Edge costs stay zero until computeCosts runs.
     */
    public final void readFrom(DataInputStream stream, byte index)
		throws IOException
	{
		int pos = stream.readInt();
        gridX = (short)(pos >> 12 & 0xFFF);
        gridY = (short)(pos & 0xFFF);
		this.index = index;
		neighborCount = (byte)stream.readShort();
		neighbors = new byte[neighborCount];
		edgeCosts = new short[neighborCount];

		for (short j = 0; j < this.neighborCount; j++)
            neighbors[j] = (byte)(stream.readByte() & 0xFF);

	}

	/**
	 * Replaces grid coordinates with screen ones: column 2, row 3 gives originX + 26 and originY +
	 * 78. Each edge cost is the distance to a neighbour's gridX and gridY as they stand when this
	 * runs.
	 */
	public final void computeCosts()
	{
        costA = AnimatedSprite.tileColumn(gridX, gridY);
        costB = AnimatedSprite.tileRow(gridX, gridY);
        gridX = (short)(Game.originX + 26 * (costB - costA));
        gridY = (short)(Game.originY + 13 * (costB + costA) + 13);

		for (int i = 0; i < neighborCount; i++)
			edgeCosts[i] = (short)Unit.distance(
                gridX,
                gridY,
				nodes[neighbors[i]].gridX, nodes[neighbors[i]].gridY);
	}

    public static final PathNode findNearest(int x, int y)
	{
		PathNode nearest = null, node;
		// Strict < keeps the first of equally near nodes, and an empty array returns null.
		int minDist = Integer.MAX_VALUE, d, i, count = nodes.length;

		for (i = 0; i < count; i++)
		{
            d = Unit.distance(
                (node = nodes[i]).gridX,
                node.gridY,
                x, y);

			if (d < minDist)
			{
				minDist = d;
				nearest = node;
			}
		}

		return nearest;
	}

    /**
     * Returns indices from src to dst inclusive, or null when an index is out of range or dst is
     * unreachable; src equal to dst gives just [src]. parent and pathCost are reset first because
     * every search overwrites them.
     */
    public static final byte[] findPath(byte src, byte dst)
    {
        if(src<0 || src >=nodes.length || dst<0 || dst>=nodes.length){return null;}
        for (int i = 0; i < nodes.length; i++)
        {
            nodes[i].parent = -1;
            nodes[i].pathCost = 0;
        }

        Vector open = new Vector();
        Vector closed = new Vector();
        Vector path = null;
        byte[] result = null;

        nodes[src].pathCost = 0;
        open.addElement(nodes[src]);

        while (open.size() > 0)
        {
            // The open list is kept sorted by pathCost, so its first element is the cheapest route
            // found so far.
            PathNode current = (PathNode) open.firstElement();
            open.removeElementAt(0);

            if (current.equals(nodes[dst]))
            {
                path = new Vector();
                // Follows parent links back to src, inserting at the front so the path runs
                // forward.
                while (current.parent != -1)
                {
                    path.insertElementAt(current, 0);
                    current = nodes[current.parent];
                }
                path.insertElementAt(current, 0);
                break;
            }

            if (current.neighbors == null)
            {
                continue;
            }

            for (int i = 0; i < current.neighbors.length; i++)
            {
                PathNode neighbor = nodes[current.neighbors[i]];
                short newCost = (short) (current.edgeCosts[i] + current.pathCost);
                int foundAt = -1;
                PathNode existingNode = null;
                foundAt = open.indexOf(neighbor);

                if (foundAt >= 0)
                {
                    existingNode = (PathNode) open.elementAt(foundAt);
                }
                else
                {
                    existingNode = null;
                    foundAt = closed.indexOf(neighbor);

                    if (foundAt >= 0)
                    {
                        existingNode = (PathNode) closed.elementAt(foundAt);
                    }
                }
                // A node not met before, or met again by a cheaper route, takes this route.
                if (existingNode == null || newCost < existingNode.pathCost)
                {
                    neighbor.parent = current.index;
                    neighbor.pathCost = newCost;
                    // Removing the old entry from both lists before reinserting keeps each node in
                    // at most one list.
                    open.removeElement(existingNode);
                    closed.removeElement(existingNode);
                    insertSorted(open, neighbor);
                }
            }

            closed.addElement(current);
        }

        if (path != null)
        {
            result = new byte[path.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = ((PathNode) path.elementAt(i)).index;
        }

        return result;
    }

    /**
     * Inserts before the first node with strictly higher cost, so nodes with equal cost keep their
     * arrival order.
     */
    private static final void insertSorted(Vector list, PathNode node)
	{
		PathNode currNode = null;

		for (int i = 0; i < list.size(); i++)
		{
            currNode = (PathNode)list.elementAt(i);

            if (currNode.pathCost > node.pathCost)
			{
				list.insertElementAt(node, i);
				return;
			}
		}

		list.addElement(node);
    }
}
