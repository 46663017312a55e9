/*
 * Holds a list of face IDs plus a dirty flag that addFace and deleteFace set and update clears,
 * along with a stored root node ID and hash that stay -1 until set.
 */
package lanbetro.BVH_simple;

import lanbetro.util.IntArrayList;

public class Cluster
{
	private boolean m_bHasChanged = true;
	private IntArrayList m_FaceIDs = new IntArrayList(100);
	private int m_iRootNodeID = -1;
	private int m_iHash = -1;

	public void update()
	{
		m_bHasChanged = false;
	}

	public void addFace(int faceID)
	{
		m_FaceIDs.add(faceID);
		m_bHasChanged = true;
	}

	public void deleteFace(int faceID)
	{
		m_FaceIDs.removeValue(faceID);
		m_bHasChanged = true;
	}

	public boolean hasChanged()
	{
		return m_bHasChanged;
	}

	public IntArrayList getFaceIDs()
	{
		return m_FaceIDs;
	}

	public int getRootNodeID()
	{
		return m_iRootNodeID;
	}

	public void setRootNodeID(int rootNodeID)
	{
		m_iRootNodeID = rootNodeID;
	}

	public int getHash()
	{
		return m_iHash;
	}

	public void setHash(int hash)
	{
		m_iHash = hash;
	}

	/**
	 * Offsets each cell index by 2048, truncates it to 16 bits, and packs x high and y low;
	 * masking y stops its sign bits overwriting x. For example, x=10, y=-5, cellSize=4 gives keys
	 * 2050 and 2046.
	 */
	public static int positionToHash(float x, float y, float cellSize)
	{
		short keyX = (short) (((x / cellSize) + 0x0800));
		short keyY = (short) (((y / cellSize) + 0x0800));

		return keyX << 16 | keyY & 0xffff;
	}
}
