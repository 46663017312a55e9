/*
 * Maintains a two-level bounding volume hierarchy over triangle faces and answers overlap queries
 * against another hierarchy, a ray, a box or a frustum. Faces are grouped into clusters by the 2D
 * center of their vertices; each cluster owns a subtree whose leaves are face IDs, and a top tree
 * over the clusters has leaves that hold cluster hashes. addFace, moveFace and deleteFace change
 * cluster membership and flag the top tree when a cluster appears or vanishes. update or rebuild
 * must then refresh face boxes, cluster subtrees and the top tree, in that order, before queries
 * see the changes. All nodes of both levels live in the same flat arrays, indexed by node ID.
 */
package lanbetro.BVH_simple;

import lanbetro.math.Vec3;
import lanbetro.math.Vec3Array;
import lanbetro.math.Vec4;
import lanbetro.util.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The BVH
 *
 * This class is responsible for:<br>
 * -> storing extrema of faces and nodes<br>
 * -> building the BVH
 * -> performing collision tests
 */
public class BVH {
	// axes
	private static final int AXIS_X = 0; 
	private static final int AXIS_Y = 1;
	private static final int AXIS_Z = 2;
	// components for 2d face
	private static final int PLANE_COMPONENT_0 = 0; // u
	/**
	 * calcCenter2D reads these offsets within each 3-float record of m_fPositions2D, so the first
	 * and third floats act as the plane coordinates.
	 */
	private static final int PLANE_COMPONENT_1 = 2; // v

	// data pointers
	private float m_fClusterSize;
	/**
	 * Padding built from blowUp; updateFaceExtrema subtracts it from each face box minimum and
	 * adds it to the maximum.
	 */
	private Vec3 m_vBlowUp;
	/**
	 * Vertex arrays are read with a stride of three floats per vertex ID; the references are
	 * swapped by rebuild, update and setData.
	 */
	private float[] m_fPositions3D;
	private float[] m_fOldPositions3D;
	private float[] m_fPositions2D;
	/**
	 * Three vertex IDs per face ID, or -1 in all three slots while the face ID is unused.
	 */
	private int[] m_iIndices;
	private boolean[] m_bFaceExists;
	/**
	 * Lowest face ID that may be free; nextFreeFaceID scans upward from it and deleteFace lowers
	 * it to the ID it frees.
	 */
	private int m_iFreeFaceID;
	/**
	 * Highest face ID handed out so far; deleteFace does not lower it.
	 */
	private int m_iLastFaceID;
	/**
	 * Clusters keyed by their hash, which is also the value stored in the top-tree leaves.
	 */
	private HashMap<Integer, Cluster> m_Clusters;
	/**
	 * Maps an order-independent hash of a face's vertex IDs to a flat list of four-int groups:
	 * face ID followed by its three vertex IDs. Different triangles can share a hash, so
	 * findFaceID compares vertex IDs within the list.
	 */
	private HashMap<Integer, IntArrayList> m_VertexIDsToFaceID;
	/**
	 * Cluster currently holding each face ID, or null when the face ID is unused.
	 */
	private Cluster[] m_FaceIDToCluster;
	/**
	 * Set when a cluster is created or removed so the next update rebuilds the top tree; starts
	 * true so the first update builds it.
	 */
	private boolean m_bDirtyClusterBVH = true;

	// primary buffers
	private Vec3Array m_FaceExtrema;
	/**
	 * Two Vec3 entries per node ID, min at 2*id and max at 2*id+1; cluster subtrees and the top
	 * tree share this storage.
	 */
	private Vec3Array m_NodeExtrema;
	/**
	 * Two child slots per node. Both -1 marks a free node; equal values mark a leaf holding a face
	 * ID in a cluster subtree or a cluster hash in the top tree; differing values are the left and
	 * right child node IDs. New nodes get 0,0 so they count as used before their real children are
	 * set.
	 */
	private int[] m_NodeChildren;
	private int m_iFreeNodeID;
	/**
	 * Root of the top tree over clusters, allocated first in the constructor.
	 */
	private int m_iRootNodeID;

	/** The constructor */
	public BVH(float[] positions3D, float[] oldPositions3D, float[] positions2D, int faceCapacity, float clusterSize, float blowUp) {
		m_fPositions3D = positions3D;
		m_fOldPositions3D = oldPositions3D;
		m_fPositions2D = positions2D;
		m_fClusterSize = clusterSize;
		m_vBlowUp = new Vec3(blowUp);

		m_FaceExtrema = new Vec3Array(faceCapacity * 2);
		m_iIndices = new int[faceCapacity * 3];
		m_bFaceExists = new boolean[faceCapacity];
		m_iFreeFaceID = 0;
		m_iLastFaceID = 0;

		// Node storage is twice the next power of two at or above the face capacity; e.g. 100
		// faces give 2*128 = 256 nodes, hence 512 entries in the child and extrema arrays.
		int averageNodeCount = 2 * nextPowerOfTwo(faceCapacity);
		m_NodeExtrema = new Vec3Array(averageNodeCount * 2);
		m_NodeChildren = new int[averageNodeCount * 2];
		m_iFreeNodeID = 0;

		m_Clusters = new HashMap<Integer, Cluster>();
		m_VertexIDsToFaceID = new HashMap<Integer, IntArrayList>();
		m_FaceIDToCluster = new Cluster[faceCapacity];

		// -1 everywhere marks every index slot unused and every node free, which nextFreeNodeID
		// relies on when scanning.
		Arrays.fill(m_iIndices, -1);
		Arrays.fill(m_NodeChildren, -1);
		// With all nodes free the root gets ID 0; writing 0,0 claims it so later allocations skip
		// it.
		m_iRootNodeID = nextFreeNodeID();
		m_NodeChildren[m_iRootNodeID * 2 + 0] = 0;
		m_NodeChildren[m_iRootNodeID * 2 + 1] = 0;
	}

	/** Resize face storage */
	public void resize(int faceCapacity) {
		int oldNumIndices = m_iIndices.length;
		int oldNumNodeChildren = m_NodeChildren.length;
		int oldFaceCapacity = m_FaceIDToCluster.length;

		// Node capacity follows face capacity the same way as in the constructor, so doubling
		// faces doubles nodes.
		int averageNodeCount = 2 * nextPowerOfTwo(faceCapacity);

		m_FaceExtrema.resize(faceCapacity * 2);
		m_NodeExtrema.resize(averageNodeCount * 2);
		m_FaceExtrema.setLength(faceCapacity * 2);
		m_NodeExtrema.setLength(averageNodeCount * 2);

		// copyOf keeps existing entries and pads with false, 0 or null; the fills below turn the
		// new index and child slots into -1 so they read as unused and free.
		m_bFaceExists = Arrays.copyOf(m_bFaceExists, faceCapacity);	
		m_iIndices = Arrays.copyOf(m_iIndices, faceCapacity * 3);
		m_NodeChildren = Arrays.copyOf(m_NodeChildren, averageNodeCount * 2);
		m_FaceIDToCluster = Arrays.copyOf(m_FaceIDToCluster, faceCapacity);
		
		Arrays.fill(m_iIndices, oldNumIndices, m_iIndices.length, -1);
		Arrays.fill(m_NodeChildren, oldNumNodeChildren, m_NodeChildren.length, -1);
		Arrays.fill(m_FaceIDToCluster, oldFaceCapacity, m_FaceIDToCluster.length - 1, null);
	}

	/** Rebuild the whole BVH */
	public void rebuild(float[] positions3D, float[] oldPositions3D, float[] positions2D) {
		m_fPositions3D = positions3D;
		m_fOldPositions3D = oldPositions3D;
		m_fPositions2D = positions2D;

		// With no clusters the root box collapses to the origin. The queries return nothing then,
		// without traversing it.
		if (m_Clusters.size() == 0) {
			m_NodeExtrema.set(m_iRootNodeID * 2 + 0, new Vec3(0.0f));
			m_NodeExtrema.set(m_iRootNodeID * 2 + 1, new Vec3(0.0f));
			return;
		}

		// Every cluster subtree is rebuilt here regardless of change. Face boxes come first
		// because rebuildCluster splits on them, and updateNodeExtremaFace then recomputes the
		// subtree boxes bottom-up.
		Iterator<Map.Entry<Integer, Cluster>> iterator = m_Clusters.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Cluster> entry = iterator.next();
			Cluster cluster = entry.getValue();
			updateFaceExtrema(cluster);
			rebuildCluster(cluster);
			updateNodeExtremaFace(cluster.getRootNodeID());
			cluster.update();
		}
		m_bDirtyClusterBVH = false;
		rebuildBVH();
		// Top-tree leaves copy their boxes from each cluster root, so this must follow the cluster
		// loop.
		updateNodeExtremaCluster(m_iRootNodeID);
	}

	/** Sets data pointers */
	public void setData(float[] positions3D, float[] oldPositions3D, float[] positions2D) {
		m_fPositions3D = positions3D;
		m_fOldPositions3D = oldPositions3D;
		m_fPositions2D = positions2D;
	}

	/** Updates clusters if necessary */
	public void update(float[] positions3D, float[] oldPositions3D, float[] positions2D) {
		m_fPositions3D = positions3D;
		m_fOldPositions3D = oldPositions3D;
		m_fPositions2D = positions2D;

		if (m_Clusters.size() == 0) {
			m_NodeExtrema.set(m_iRootNodeID * 2 + 0, new Vec3(0.0f));
			m_NodeExtrema.set(m_iRootNodeID * 2 + 1, new Vec3(0.0f));
			return;
		}

		Iterator<Map.Entry<Integer, Cluster>> iterator = m_Clusters.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Cluster> entry = iterator.next();
			Cluster cluster = entry.getValue();
			updateFaceExtrema(cluster);

			// Only clusters reporting a change get a new subtree; the others keep their shape, but
			// their boxes are still recomputed from the fresh face boxes below.
			if (cluster.hasChanged()) {
				rebuildCluster(cluster);
			}

			updateNodeExtremaFace(cluster.getRootNodeID());
			cluster.update();
		}

		// rebuildBVH creates no clusters, so the flag stays clear until addFace, moveFace or
		// deleteFace creates or removes one.
		if (m_bDirtyClusterBVH) {
			m_bDirtyClusterBVH = false;
			rebuildBVH();
		}
		// Runs on every update even without a rebuild, so the top tree's boxes follow moving
		// clusters.
		updateNodeExtremaCluster(m_iRootNodeID);
	}

	/** Moves a face to an other cluster if necessary */
	public void moveFace(int vertexID0, int vertexID1, int vertexID2) {
		// Finds the face ID through the vertex hash map; the vertex order given need not match the
		// order used in addFace.
		int vertexIDHash = vertexIDsToHash(vertexID0, vertexID1, vertexID2);
		IntArrayList faceIDs = m_VertexIDsToFaceID.get(vertexIDHash);
		int index = findFaceID(faceIDs, vertexID0, vertexID1, vertexID2);
		if (index == -1) {
			System.out.println("BVH: moveFace(): face not found ");
			return;
		}
		int faceID = faceIDs.get(index);

		Cluster oldCluster = m_FaceIDToCluster[faceID];
		// nothing to do if the face stays in the same cluster
		float[] center = calcCenter2D(vertexID0, vertexID1, vertexID2);
		int centerHash = Cluster.positionToHash(center[0], center[1], m_fClusterSize);
		Cluster newCluster = m_Clusters.get(centerHash);
		if (oldCluster == newCluster) {
			return;
		}

		// A missing target cluster is created with a fresh root marked 0,0 before the old cluster
		// can be removed, so the old cluster's freed nodes are not reused for this root within the
		// call; its subtree and the top tree are built by a later update or rebuild.
		if (newCluster == null) {
			m_bDirtyClusterBVH = true;
			int rootNodeID = nextFreeNodeID();
			m_NodeChildren[rootNodeID * 2 + 0] = 0;
			m_NodeChildren[rootNodeID * 2 + 1] = 0;

			newCluster = new Cluster();
			newCluster.setRootNodeID(rootNodeID);
			newCluster.setHash(centerHash);
			m_Clusters.put(centerHash, newCluster);
		}

		// The old cluster is removed from the map as soon as it has no faces, so the map never
		// holds empty clusters. Its root node and subtree are freed for reuse.
		oldCluster.deleteFace(faceID);
		if (oldCluster.getFaceIDs().size() == 0) {
			m_bDirtyClusterBVH = true;
			m_Clusters.remove(oldCluster.getHash());
			reset(oldCluster.getRootNodeID());
		}
		newCluster.addFace(faceID);
		m_FaceIDToCluster[faceID] = newCluster;
	}

	/** Moves all faces contained in an array to an other cluster if necessary */
	public void moveFaces(int[] indices, int first, int count) {
		// Face i of the range reads its vertex IDs from indices[3i..3i+2]; e.g. first 2 and count
		// 3 visit entries 6 to 14.
		for (int i = first; i < first + count; i++) {
			moveFace(indices[i * 3 + 0], indices[i * 3 + 1], indices[i * 3 + 2]);
		}
	}

	/** Adds a face */
	public void addFace(int vertexID0, int vertexID1, int vertexID2) {
		// Lookup key only; duplicates are allowed, so adding the same triangle twice gives two
		// face IDs and findFaceID later finds the earlier group first.
		int vertexIDHash = vertexIDsToHash(vertexID0, vertexID1, vertexID2);
		// May grow all storage through resize when every face slot is taken.
		int faceID = nextFreeFaceID();
		IntArrayList faceIDs;
		if (m_VertexIDsToFaceID.get(vertexIDHash) == null) {
			faceIDs = new IntArrayList();
			m_VertexIDsToFaceID.put(vertexIDHash, faceIDs);
		}

		faceIDs = m_VertexIDsToFaceID.get(vertexIDHash);
		// Appends one four-int group: the face ID, then the three vertex IDs as given.
		faceIDs.add(faceID);
		faceIDs.add(vertexID0);
		faceIDs.add(vertexID1);
		faceIDs.add(vertexID2);

		int offset = faceID * 3;
		m_iIndices[offset + 0] = vertexID0;
		m_iIndices[offset + 1] = vertexID1;
		m_iIndices[offset + 2] = vertexID2;
		m_bFaceExists[faceID] = true;
		m_iLastFaceID = Math.max(m_iLastFaceID, faceID);

		// Clustering uses only the 2D positions, so m_fPositions2D must already hold this face's
		// vertices.
		float[] center = calcCenter2D(vertexID0, vertexID1, vertexID2);
		int centerHash = Cluster.positionToHash(center[0], center[1], m_fClusterSize);
		Cluster cluster = m_Clusters.get(centerHash);
		// The first face for a new hash creates the cluster with a root marked 0,0 and flags the
		// top tree; rebuildCluster later turns that root into a leaf or splits it.
		if (cluster == null) {
			m_bDirtyClusterBVH = true;
			int rootNodeID = nextFreeNodeID();
			m_NodeChildren[rootNodeID * 2 + 0] = 0;
			m_NodeChildren[rootNodeID * 2 + 1] = 0;

			cluster = new Cluster();
			cluster.setRootNodeID(rootNodeID);
			cluster.setHash(centerHash);
			m_Clusters.put(centerHash, cluster);
		}

		cluster.addFace(faceID);
		m_FaceIDToCluster[faceID] = cluster;
	}

	/** Adds all faces contained in an array */
	public void addFaces(int[] indices, int first, int facecount) {
		for (int i = first; i < first + facecount; i++) {
			addFace(indices[i * 3 + 0], indices[i * 3 + 1], indices[i * 3 + 2]);
		}
	}

	/** Deletes a face */
	public void deleteFace(int vertexID0, int vertexID1, int vertexID2) {
		int vertexIDHash = vertexIDsToHash(vertexID0, vertexID1, vertexID2);
		IntArrayList faceIDs = m_VertexIDsToFaceID.get(vertexIDHash);
		int index = findFaceID(faceIDs, vertexID0, vertexID1, vertexID2);
		if (index == -1) {
			System.out.println("BVH: deleteFace(): face not found ");
			return;
		}
		int faceID = faceIDs.get(index);
		// Four removals at the same index drop the face ID and its three vertex IDs, since each
		// removal shifts the rest of the group down.
		faceIDs.removeAt(index);
		faceIDs.removeAt(index);
		faceIDs.removeAt(index);
		faceIDs.removeAt(index);
		if (faceIDs.size() == 0) {
			m_VertexIDsToFaceID.remove(vertexIDHash);
		}

		int offset = faceID * 3;
		m_iIndices[offset + 0] = -1;
		m_iIndices[offset + 1] = -1;
		m_iIndices[offset + 2] = -1;
		m_bFaceExists[faceID] = false;
		// Lowering the free pointer lets nextFreeFaceID reuse this ID first; e.g. deleting face 3
		// while the pointer is at 10 makes the next addFace take ID 3.
		m_iFreeFaceID = Math.min(m_iFreeFaceID, faceID);

		// Removing the last face of a cluster drops the cluster, frees its root and subtree
		// through reset, and flags the top tree because one of its leaves is gone.
		Cluster cluster = m_FaceIDToCluster[faceID];
		cluster.deleteFace(faceID);
		m_FaceIDToCluster[faceID] = null;
		if (cluster.getFaceIDs().size() == 0) {
			m_bDirtyClusterBVH = true;
			m_Clusters.remove(cluster.getHash());
			reset(cluster.getRootNodeID());
		}
	}

	/** Deletes all faces contained in an array */
	public void deleteFaces(int[] indices, int first, int count) {
		for (int i = first; i < first + count; i++) {
			deleteFace(indices[i * 3 + 0], indices[i * 3 + 1], indices[i * 3 + 2]);
		}
	}

	/** Finds the position of the face in the array faceIDs by comparing the vertex IDs of all stored faces with the vertex IDs of one requested face */
	private int findFaceID(IntArrayList faceIDs, int vertexID0, int vertexID1, int vertexID2) {
		if (faceIDs == null) {
			return -1;
		}

		// Both triples are sorted before comparing, so (4, 7, 1) matches a stored (1, 4, 7) or (7,
		// 1, 4).
		int[] vertexIDs = new int[] { vertexID0, vertexID1, vertexID2 };
		Arrays.sort(vertexIDs);

		// Steps over four-int groups; the returned index is the group start, where the face ID
		// sits, with its three vertex IDs in the following slots.
		for (int i = 0; i < faceIDs.size(); i += 4) {
			int[] vIDs = new int[] { faceIDs.get(i + 1), faceIDs.get(i + 2), faceIDs.get(i + 3) };
			Arrays.sort(vIDs);
			if (vertexIDs[0] == vIDs[0] && vertexIDs[1] == vIDs[1] && vertexIDs[2] == vIDs[2]) {
				return i;
			}
		}

		return -1;
	}

	/** Finds all collisions between this BVH and another BVH */
	public int[] intersectBVH(BVH bvh) {
		// Either side being empty ends the search at once, so the descent never starts from a root
		// with no cluster beneath it.
		if (m_Clusters.size() == 0 || bvh.getClusters().size() == 0) {
			return new int[0];
		}
		IntArrayList intersectingFaces = new IntArrayList();
		intersectClusters(m_iRootNodeID, bvh, bvh.getRootNodeID(), intersectingFaces);
		// Six ints per overlapping face pair: three vertex IDs from this hierarchy, then three
		// from the other; copyOf keeps exactly size() entries.
		return Arrays.copyOf(intersectingFaces.toArray(), intersectingFaces.size());
	}

	/** Tests cluster collisions */
	private void intersectClusters(int nodeID1, BVH bvh, int nodeID2, IntArrayList intersectingFaces) {
		Vec3Array nodeExtrema = bvh.getNodeExtrema();
		int[] nodeChildren = bvh.getNodeChildren();

		Vec3 min1 = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max1 = m_NodeExtrema.at(nodeID1 * 2 + 1);
		Vec3 min2 = nodeExtrema.at(nodeID2 * 2 + 0);
		Vec3 max2 = nodeExtrema.at(nodeID2 * 2 + 1);

		// Each pair of nodes is pruned as soon as their boxes are disjoint.
		if (!Collision.intersect_aabb_aabb(min1, max1, min2, max2)) {
			return;
		}

		int leftID1 = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID1 = m_NodeChildren[nodeID1 * 2 + 1];
		int leftID2 = nodeChildren[nodeID2 * 2 + 0];
		int rightID2 = nodeChildren[nodeID2 * 2 + 1];

		// Both inner: all four child pairings are visited. When a hierarchy is tested against
		// itself at the same node, the right-left pairing mirrors the left-right one, so it is
		// skipped and such pairs are reported once.
		if ((leftID1 != rightID1) && (leftID2 != rightID2)) {  
			intersectClusters(leftID1, bvh, leftID2, intersectingFaces);
			intersectClusters(leftID1, bvh, rightID2, intersectingFaces);
			intersectClusters(rightID1, bvh, rightID2, intersectingFaces);
			if ((bvh == this) && (nodeID1 == nodeID2)) {
				return;
			}
			intersectClusters(rightID1, bvh, leftID2, intersectingFaces);
		} else if (leftID1 == rightID1 && leftID2 != rightID2) {
			intersectClusters(nodeID1, bvh, leftID2, intersectingFaces);
			intersectClusters(nodeID1, bvh, rightID2, intersectingFaces);
		} else if (leftID1 != rightID1 && leftID2 == rightID2) {
			intersectClusters(leftID1, bvh, nodeID2, intersectingFaces);
			intersectClusters(rightID1, bvh, nodeID2, intersectingFaces);
		} else if (leftID1 == rightID1 && leftID2 == rightID2) {
			// Both leaves: the leaf values are cluster hashes, looked up in each hierarchy's map,
			// and the test continues between the two clusters' face subtrees.
			HashMap<Integer, Cluster> clusters = bvh.getClusters();
			Cluster cluster1 = m_Clusters.get(leftID1);
			Cluster cluster2 = clusters.get(leftID2);

			int rootNodeID1 = cluster1.getRootNodeID();
			int rootNodeID2 = cluster2.getRootNodeID();

			intersectFaces(rootNodeID1, bvh, rootNodeID2, intersectingFaces);
		}
	}

	/** Tests face collisions */
	private void intersectFaces(int nodeID1, BVH bvh, int nodeID2, IntArrayList intersectingFaces) {
		Vec3Array nodeExtrema = bvh.getNodeExtrema();
		int[] nodeChildren = bvh.getNodeChildren();

		Vec3 min1 = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max1 = m_NodeExtrema.at(nodeID1 * 2 + 1);
		Vec3 min2 = nodeExtrema.at(nodeID2 * 2 + 0);
		Vec3 max2 = nodeExtrema.at(nodeID2 * 2 + 1);

		if (!Collision.intersect_aabb_aabb(min1, max1, min2, max2)) {
			return;
		}

		int leftID1 = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID1 = m_NodeChildren[nodeID1 * 2 + 1];
		int leftID2 = nodeChildren[nodeID2 * 2 + 0];
		int rightID2 = nodeChildren[nodeID2 * 2 + 1];

		if ((leftID1 != rightID1) && (leftID2 != rightID2)) {
			intersectFaces(leftID1, bvh, leftID2, intersectingFaces);
			intersectFaces(leftID1, bvh, rightID2, intersectingFaces);
			intersectFaces(rightID1, bvh, rightID2, intersectingFaces);
			if ((bvh == this) && (nodeID1 == nodeID2)) {
				return;
			}
			intersectFaces(rightID1, bvh, leftID2, intersectingFaces);
		} else if (leftID1 == rightID1 && leftID2 != rightID2) {
			intersectFaces(nodeID1, bvh, leftID2, intersectingFaces);
			intersectFaces(nodeID1, bvh, rightID2, intersectingFaces);
		} else if (leftID1 != rightID1 && leftID2 == rightID2) {
			intersectFaces(leftID1, bvh, nodeID2, intersectingFaces);
			intersectFaces(rightID1, bvh, nodeID2, intersectingFaces);
		} else if (leftID1 == rightID1 && leftID2 == rightID2) {
			// Both leaves hold face IDs; the pair is reported from the vertex IDs each hierarchy
			// stores, based only on the padded boxes overlapping, with no exact triangle test.
			int[] indices = bvh.getIndices();
			
			int faceID1 = leftID1;
			int faceID2 = leftID2;

			int vertexID0_1 = m_iIndices[faceID1 * 3 + 0];
			int vertexID1_1 = m_iIndices[faceID1 * 3 + 1];
			int vertexID2_1 = m_iIndices[faceID1 * 3 + 2];
			int vertexID0_2 = indices[faceID2 * 3 + 0];
			int vertexID1_2 = indices[faceID2 * 3 + 1];
			int vertexID2_2 = indices[faceID2 * 3 + 2];

			intersectingFaces.add(vertexID0_1);
			intersectingFaces.add(vertexID1_1);
			intersectingFaces.add(vertexID2_1);
			intersectingFaces.add(vertexID0_2);
			intersectingFaces.add(vertexID1_2);
			intersectingFaces.add(vertexID2_2);
		}
	}

	/** Finds all collisions between ray and this BVH */
	public int[] intersectRay(Vec3 position, Vec3 direction) {
		if (m_Clusters.size() == 0) {
			return new int[0];
		}
		IntArrayList intersectingFaces = new IntArrayList();
		// Descends the top tree, then each reached cluster's subtree, appending three vertex IDs
		// per face whose padded box passes the ray test; triangles themselves are not tested here.
		intersectClusters(position, direction, m_iRootNodeID, intersectingFaces);
		return Arrays.copyOf(intersectingFaces.toArray(), intersectingFaces.size());
	}

	/** Tests cluster collizions */
	private void intersectClusters(Vec3 position, Vec3 direction, int nodeID1, IntArrayList intersectingFaces) {
		Vec3 min = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max = m_NodeExtrema.at(nodeID1 * 2 + 1);

		if (!Collision.intersect_ray_aabb(min, max, position, direction)) {
			return;
		}

		int leftID = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID = m_NodeChildren[nodeID1 * 2 + 1];

		// Top-tree leaf values are cluster hashes, used to jump into that cluster's face subtree.
		if (leftID != rightID) {
			intersectClusters(position, direction, leftID, intersectingFaces);
			intersectClusters(position, direction, rightID, intersectingFaces);
		} else {
			Cluster cluster = m_Clusters.get(leftID);
			int rootNodeID = cluster.getRootNodeID();
			intersectFaces(position, direction, rootNodeID, intersectingFaces);
		}
	}

	/** Tests face collisions */
	private void intersectFaces(Vec3 position, Vec3 direction, int nodeID1, IntArrayList intersectingFaces) {
		Vec3 min = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max = m_NodeExtrema.at(nodeID1 * 2 + 1);

		if (!Collision.intersect_ray_aabb(min, max, position, direction)) {
			return;
		}

		int leftID = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID = m_NodeChildren[nodeID1 * 2 + 1];

		if (leftID != rightID) {
			intersectFaces(position, direction, leftID, intersectingFaces);
			intersectFaces(position, direction, rightID, intersectingFaces);
		} else {
			// Face leaves report the face's current vertex IDs from m_iIndices.
			int faceID = leftID;
			int vertexID0 = m_iIndices[faceID * 3 + 0];
			int vertexID1 = m_iIndices[faceID * 3 + 1];
			int vertexID2 = m_iIndices[faceID * 3 + 2];

			intersectingFaces.add(vertexID0);
			intersectingFaces.add(vertexID1);
			intersectingFaces.add(vertexID2);
		}
	}

	/** Finds all collisions between AABB and this BVH */
	public int[] intersectAABB(Vec3 min, Vec3 max) {
		if (m_Clusters.size() == 0) {
			return new int[0];
		}
		IntArrayList intersectingFaces = new IntArrayList();
		// Same two-level descent as intersectRay, with a box overlap test against [min, max].
		intersectClustersAABB(min, max, m_iRootNodeID, intersectingFaces);
		intersectingFaces.trimToSize();
		return intersectingFaces.toArray();
	}

	/** Tests cluster collizions */
	private void intersectClustersAABB(Vec3 min, Vec3 max, int nodeID1, IntArrayList intersectingFaces) {
		Vec3 min_node = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max_node = m_NodeExtrema.at(nodeID1 * 2 + 1);

		if (!Collision.intersect_aabb_aabb(min_node, max_node, min, max)) {
			return;
		}

		int leftID = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID = m_NodeChildren[nodeID1 * 2 + 1];

		if (leftID != rightID) {
			intersectClustersAABB(min, max, leftID, intersectingFaces);
			intersectClustersAABB(min, max, rightID, intersectingFaces);
		} else {
			Cluster cluster = m_Clusters.get(leftID);
			int rootNodeID = cluster.getRootNodeID();
			intersectFacesAABB(min, max, rootNodeID, intersectingFaces);
		}
	}

	/** Tests face collisions */
	private void intersectFacesAABB(Vec3 min, Vec3 max, int nodeID1, IntArrayList intersectingFaces) {
		Vec3 min_node = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max_node = m_NodeExtrema.at(nodeID1 * 2 + 1);

		if (!Collision.intersect_aabb_aabb(min_node, max_node, min, max)) {
			return;
		}

		int leftID = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID = m_NodeChildren[nodeID1 * 2 + 1];

		if (leftID != rightID) {
			intersectFacesAABB(min, max, leftID, intersectingFaces);
			intersectFacesAABB(min, max, rightID, intersectingFaces);
		} else {
			int faceID = leftID;
			int vertexID0 = m_iIndices[faceID * 3 + 0];
			int vertexID1 = m_iIndices[faceID * 3 + 1];
			int vertexID2 = m_iIndices[faceID * 3 + 2];

			intersectingFaces.add(vertexID0);
			intersectingFaces.add(vertexID1);
			intersectingFaces.add(vertexID2);
		}
	}

	/** Finds all collisions between frustum and this BVH */
	public int[] intersectFrustum(Vec4 left, Vec4 right, Vec4 top, Vec4 bottom, Vec4 near, Vec4 far) {
		if (m_Clusters.size() == 0) {
			return new int[0];
		}
		IntArrayList intersectingFaces = new IntArrayList();
		intersectClusters(left, right, top, bottom, near, far, m_iRootNodeID, intersectingFaces);
		intersectingFaces.trimToSize();
		return intersectingFaces.toArray();
	}

	/** Tests cluster collisions */
	private void intersectClusters(Vec4 left, Vec4 right, Vec4 top, Vec4 bottom, Vec4 near, Vec4 far, int nodeID1, IntArrayList intersectingFaces) {
		Vec3 min = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max = m_NodeExtrema.at(nodeID1 * 2 + 1);

		// A negative result from the frustum test prunes the node; zero or positive results
		// descend.
		if (Collision.intersect_aabb_frustum(min, max, left, right, top, bottom, near, far) < 0) {
			return;
		}

		int leftID = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID = m_NodeChildren[nodeID1 * 2 + 1];

		if (leftID != rightID) {
			intersectClusters(left, right, top, bottom, near, far, leftID, intersectingFaces);
			intersectClusters(left, right, top, bottom, near, far, rightID, intersectingFaces);
		} else {
			Cluster cluster = m_Clusters.get(leftID);
			int rootNodeID = cluster.getRootNodeID();
			intersectFaces(left, right, top, bottom, near, far, rootNodeID, intersectingFaces);
		}
	}

	/** Tests face collisions */
	private void intersectFaces(Vec4 left, Vec4 right, Vec4 top, Vec4 bottom, Vec4 near, Vec4 far, int nodeID1, IntArrayList intersectingFaces) {
		Vec3 min = m_NodeExtrema.at(nodeID1 * 2 + 0);
		Vec3 max = m_NodeExtrema.at(nodeID1 * 2 + 1);

		if (Collision.intersect_aabb_frustum(min, max, left, right, top, bottom, near, far) < 0) {
			return;
		}

		int leftID = m_NodeChildren[nodeID1 * 2 + 0];
		int rightID = m_NodeChildren[nodeID1 * 2 + 1];

		if (leftID != rightID) {
			intersectFaces(left, right, top, bottom, near, far, leftID, intersectingFaces);
			intersectFaces(left, right, top, bottom, near, far, rightID, intersectingFaces);
		} else {
			int faceID = leftID;
			int vertexID0 = m_iIndices[faceID * 3 + 0];
			int vertexID1 = m_iIndices[faceID * 3 + 1];
			int vertexID2 = m_iIndices[faceID * 3 + 2];

			intersectingFaces.add(vertexID0);
			intersectingFaces.add(vertexID1);
			intersectingFaces.add(vertexID2);
		}
	}

	/** Finds the vertex of a face which is the closest to the first intersection point between ray and face */
	public int findClosestVertex(Vec3 position, Vec3 direction) {
		// All three entries are -1 when no face is hit, so checking the first is enough.
		int[] closestFace = findFirstHitFace(position, direction);
		if (closestFace[0] == -1) {
			return -1;
		}

		int vertexID0 = closestFace[0];
		int vertexID1 = closestFace[1];
		int vertexID2 = closestFace[2];

		Vec3 face_position0 = new Vec3(m_fPositions3D[vertexID0 * 3 + 0], m_fPositions3D[vertexID0 * 3 + 1], m_fPositions3D[vertexID0 * 3 + 2]);
		Vec3 face_position1 = new Vec3(m_fPositions3D[vertexID1 * 3 + 0], m_fPositions3D[vertexID1 * 3 + 1], m_fPositions3D[vertexID1 * 3 + 2]);
		Vec3 face_position2 = new Vec3(m_fPositions3D[vertexID2 * 3 + 0], m_fPositions3D[vertexID2 * 3 + 1], m_fPositions3D[vertexID2 * 3 + 2]);

		// Repeats the triangle test to get the hit distance t along direction; the hit point is
		// position + direction*t.
		float t = Collision.intersect_ray_triangle(position, direction, face_position0, face_position1, face_position2, true);
		Vec3 intersectionPoint = Vec3.add(position, Vec3.mul(direction, t));

		int minVertexID = -1;
		float minVertexDistance = Float.MAX_VALUE;

		// Keeps the vertex nearest to the hit point; on equal distances the earlier vertex of the
		// face wins because the comparison is strict.
		for (int i = 0; i < closestFace.length; i++) {
			int vertexID = closestFace[i];
			Vec3 vertex_position = new Vec3(m_fPositions3D[vertexID * 3 + 0], m_fPositions3D[vertexID * 3 + 1], m_fPositions3D[vertexID * 3 + 2]);

			float distance = Vec3.length(Vec3.sub(vertex_position, intersectionPoint));
			if (distance < minVertexDistance) {
				minVertexDistance = distance;
				minVertexID = vertexID;
			}
		}

		return minVertexID;
	}

	/** Finds the face which is closest to the first hit position */
	public int[] findFirstHitFace(Vec3 position, Vec3 direction) {
		int[] closestFace = new int[3];
		float minDistance = Float.MAX_VALUE;
		Arrays.fill(closestFace, -1);

		// Candidates come from box tests only; each is then tested against its current 3D
		// triangle.
		int[] vertexIDs = intersectRay(position, direction);
		for (int i = 0; i < vertexIDs.length / 3; i++) {
			int vertexID0 = vertexIDs[i * 3 + 0];
			int vertexID1 = vertexIDs[i * 3 + 1];
			int vertexID2 = vertexIDs[i * 3 + 2];

			// Skips triples whose first ID is -1, the value deleteFace writes into m_iIndices.
			if (vertexID0 == -1) {
				continue;
			}

			Vec3 face_position0 = new Vec3(m_fPositions3D[vertexID0 * 3 + 0], m_fPositions3D[vertexID0 * 3 + 1], m_fPositions3D[vertexID0 * 3 + 2]);
			Vec3 face_position1 = new Vec3(m_fPositions3D[vertexID1 * 3 + 0], m_fPositions3D[vertexID1 * 3 + 1], m_fPositions3D[vertexID1 * 3 + 2]);
			Vec3 face_position2 = new Vec3(m_fPositions3D[vertexID2 * 3 + 0], m_fPositions3D[vertexID2 * 3 + 1], m_fPositions3D[vertexID2 * 3 + 2]);
			float t = Collision.intersect_ray_triangle(position, direction, face_position0, face_position1, face_position2, true);
			// Only hits at t >= 0 count; the distance is the length of direction*t, so with a unit
			// direction it equals t, e.g. t = 2.5 gives 2.5, and the nearest triangle wins.
			if (t >= 0.0f) {
				Vec3 intersectionPoint = Vec3.add(position, Vec3.mul(direction, t));
				float distance = Vec3.length(Vec3.sub(position, intersectionPoint));
				if (distance < minDistance) {
					minDistance = distance;
					closestFace[0] = vertexID0;
					closestFace[1] = vertexID1;
					closestFace[2] = vertexID2;
				}				
			}
		}
		return closestFace;
	}

	/** Finds the first hit position of a ray, or null if nothing is hit */
	public Vec3 findFirstHitPosition(Vec3 position, Vec3 direction) {
		float minDistance = Float.MAX_VALUE;
		Vec3 closestPosition = new Vec3();

		int[] vertexIDs = intersectRay(position, direction);
		for (int i = 0; i < vertexIDs.length / 3; i++) {
			int vertexID0 = vertexIDs[i * 3 + 0];
			int vertexID1 = vertexIDs[i * 3 + 1];
			int vertexID2 = vertexIDs[i * 3 + 2];

			if (vertexID0 == -1) {
				continue;
			}

			Vec3 face_position0 = new Vec3(m_fPositions3D[vertexID0 * 3 + 0], m_fPositions3D[vertexID0 * 3 + 1], m_fPositions3D[vertexID0 * 3 + 2]);
			Vec3 face_position1 = new Vec3(m_fPositions3D[vertexID1 * 3 + 0], m_fPositions3D[vertexID1 * 3 + 1], m_fPositions3D[vertexID1 * 3 + 2]);
			Vec3 face_position2 = new Vec3(m_fPositions3D[vertexID2 * 3 + 0], m_fPositions3D[vertexID2 * 3 + 1], m_fPositions3D[vertexID2 * 3 + 2]);
			float t = Collision.intersect_ray_triangle(position, direction, face_position0, face_position1, face_position2, true);
			if (t >= 0.0f) {
				Vec3 intersectionPoint = Vec3.add(position, Vec3.mul(direction, t));
				float distance = Vec3.length(Vec3.sub(position, intersectionPoint));
				if (distance < minDistance) {
					minDistance = distance;
					closestPosition = intersectionPoint;
				}
			}
		}

		// A recorded hit always leaves minDistance below Float.MAX_VALUE, so this value means no
		// triangle was hit.
		if (minDistance == Float.MAX_VALUE) {
			return null;
		}

		return closestPosition;
	}

	/** Updates face extrema (bounding box of every face) */
	private void updateFaceExtrema(Cluster cluster) {
		IntArrayList faceIDs = cluster.getFaceIDs();
		// m_iIndices must hold valid vertex IDs for every face in the cluster, since positions are
		// indexed with them directly.
		for (int index = 0; index < faceIDs.size(); index++) {
			int faceID = faceIDs.get(index);
			int offset = faceID * 3;

			Vec3 min = new Vec3(Float.MAX_VALUE);
			Vec3 max = new Vec3(-Float.MAX_VALUE);

			for (int i = 0; i < 3; i++) {
				int vertexID = m_iIndices[offset + i];

				Vec3 position3D = new Vec3(m_fPositions3D[vertexID * 3 + 0], m_fPositions3D[vertexID * 3 + 1], m_fPositions3D[vertexID * 3 + 2]);// aktuelle
				Vec3 oldPosition3D = new Vec3(m_fOldPositions3D[vertexID * 3 + 0], m_fOldPositions3D[vertexID * 3 + 1], m_fOldPositions3D[vertexID * 3 + 2]);// letzte

				// The box encloses current and previous positions of all three vertices, covering
				// the motion since the last step; e.g. a vertex moving from x = 0.5 to x = 1.0
				// contributes 0.5 to 1.0 on x.
				min = Vec3.min(min, position3D);
				min = Vec3.min(min, oldPosition3D);
				max = Vec3.max(max, position3D);
				max = Vec3.max(max, oldPosition3D);
			}

			// With padding 0.1 on x, the range above becomes 0.4 to 1.1.
			min.sub(m_vBlowUp);
			max.add(m_vBlowUp);

			m_FaceExtrema.set(faceID * 2 + 0, min);
			m_FaceExtrema.set(faceID * 2 + 1, max);
		}
	}

	/** Updates node extrema recursively */
	private Vec3[] updateNodeExtremaFace(int nodeID) {
		Vec3[] extrema = new Vec3[2];

		int leftID = m_NodeChildren[nodeID * 2 + 0];
		int rightID = m_NodeChildren[nodeID * 2 + 1];
		// A leaf has equal, non-negative child slots holding its face ID and takes that face's
		// box; inner nodes take the union of their children's boxes, computed bottom-up and
		// returned so the parent needs no second read.
		if (leftID > -1 && leftID == rightID) {
			int faceID = leftID;
			extrema[0] = m_FaceExtrema.at(faceID * 2 + 0);
			extrema[1] = m_FaceExtrema.at(faceID * 2 + 1);

			m_NodeExtrema.set(nodeID * 2 + 0, extrema[0]);
			m_NodeExtrema.set(nodeID * 2 + 1, extrema[1]);
			return extrema;
		}

		Vec3[] extremaLeft = updateNodeExtremaFace(leftID);
		Vec3[] extremaRight = updateNodeExtremaFace(rightID);

		extrema[0] = Vec3.min(extremaLeft[0], extremaRight[0]);
		extrema[1] = Vec3.max(extremaLeft[1], extremaRight[1]);

		m_NodeExtrema.set(nodeID * 2 + 0, extrema[0]);
		m_NodeExtrema.set(nodeID * 2 + 1, extrema[1]);

		return extrema;
	}

	/** Updates node extrema recursively */
	private Vec3[] updateNodeExtremaCluster(int nodeID) {
		Vec3[] extrema = new Vec3[2];

		int leftID = m_NodeChildren[nodeID * 2 + 0];
		int rightID = m_NodeChildren[nodeID * 2 + 1];

		// Top-tree leaves hold a cluster hash and copy that cluster's root box, which
		// updateNodeExtremaFace must already have refreshed; inner nodes union their children.
		if (leftID > -1 && leftID == rightID) {
			int hash = leftID;
			Cluster cluster = m_Clusters.get(hash);
			int rootNodeID = cluster.getRootNodeID();
			extrema[0] = m_NodeExtrema.at(rootNodeID * 2 + 0);
			extrema[1] = m_NodeExtrema.at(rootNodeID * 2 + 1);

			m_NodeExtrema.set(nodeID * 2 + 0, extrema[0]);
			m_NodeExtrema.set(nodeID * 2 + 1, extrema[1]);
			return extrema;
		}

		Vec3[] extremaLeft = updateNodeExtremaCluster(leftID);
		Vec3[] extremaRight = updateNodeExtremaCluster(rightID);

		extrema[0] = Vec3.min(extremaLeft[0], extremaRight[0]);
		extrema[1] = Vec3.max(extremaLeft[1], extremaRight[1]);

		m_NodeExtrema.set(nodeID * 2 + 0, extrema[0]);
		m_NodeExtrema.set(nodeID * 2 + 1, extrema[1]);
		return extrema;
	}

	/** Resets a node */
	private void reset(int nodeID) {
		int leftNodeID = m_NodeChildren[nodeID * 2 + 0];
		int rightNodeID = m_NodeChildren[nodeID * 2 + 1];
		// Writing -1 into both slots marks this node free for nextFreeNodeID.
		m_NodeChildren[nodeID * 2 + 0] = -1;
		m_NodeChildren[nodeID * 2 + 1] = -1;
		// Moves the allocation pointer back so the lowest freed ID is reused first.
		m_iFreeNodeID = Math.min(m_iFreeNodeID, nodeID);

		// Children were read before the slots were cleared; recursion happens only for inner
		// nodes, since a leaf's equal slots hold a face ID or hash, not node IDs.
		if (leftNodeID != rightNodeID) {
			reset(leftNodeID);
			reset(rightNodeID);
		}
	}

	/** Rebuilds the BVH of a cluster */
	private void rebuildCluster(Cluster cluster) {
		int rootNodeID = cluster.getRootNodeID();
		int leftID = m_NodeChildren[rootNodeID * 2 + 0];
		int rightID = m_NodeChildren[rootNodeID * 2 + 1];

		// Frees the old subtree below the root but keeps the root, whose ID the cluster retains.
		if (leftID != rightID) {
			reset(leftID);
			reset(rightID);
		}

		IntArrayList faceIDs = cluster.getFaceIDs();

		// The root box is the union of the cluster's face boxes, which updateFaceExtrema must have
		// computed first.
		Vec3 min = new Vec3(Float.MAX_VALUE);
		Vec3 max = new Vec3(-Float.MAX_VALUE);
		for (int index = 0; index < faceIDs.size(); index++) {
			int faceID = faceIDs.get(index);
			Vec3 faceMin = m_FaceExtrema.at(faceID * 2 + 0);
			Vec3 faceMax = m_FaceExtrema.at(faceID * 2 + 1);

			min = Vec3.min(min, faceMin);
			max = Vec3.max(max, faceMax);
		}

		m_NodeExtrema.set(rootNodeID * 2 + 0, min);
		m_NodeExtrema.set(rootNodeID * 2 + 1, max);

		// A single face makes the root a leaf; faceIDs.get(0) needs at least one face, which holds
		// because empty clusters are removed from the map.
		if (faceIDs.size() > 1) {
			split(faceIDs, min, max, rootNodeID);
		} else {
			m_NodeChildren[rootNodeID * 2 + 0] = faceIDs.get(0);
			m_NodeChildren[rootNodeID * 2 + 1] = faceIDs.get(0);
		}
	}

	/** Splits face array */
	private void split(IntArrayList faceIDs, Vec3 min, Vec3 max, int parentNodeID) {
		Vec3 size = Vec3.sub(max, min);
		Vec3 center = Vec3.add(min, max).mul(0.5f);

		// Splits along the longest side of the box at its midpoint; ties go to x, then y. E.g.
		// size (4, 2, 4) splits on x at min.x + 2.
		if (size.x >= size.y && size.x >= size.z) {
			splitAxis(faceIDs, center.x, AXIS_X, parentNodeID);
		} else if (size.y >= size.x && size.y >= size.z) {
			splitAxis(faceIDs, center.y, AXIS_Y, parentNodeID);
		} else if (size.z >= size.x && size.z >= size.y) {
			splitAxis(faceIDs, center.z, AXIS_Z, parentNodeID);
		}
	}

	/** Splits face array at plane */
	private void splitAxis(IntArrayList faceIDs, float center, int axis, int parentNodeID) {
		IntArrayList leftFaceIDs = new IntArrayList(faceIDs.size() / 2);
		IntArrayList rightFaceIDs = new IntArrayList(faceIDs.size() / 2);

		Vec3 minLeft = new Vec3(Float.MAX_VALUE);
		Vec3 maxLeft = new Vec3(-Float.MAX_VALUE);
		Vec3 minRight = new Vec3(Float.MAX_VALUE);
		Vec3 maxRight = new Vec3(-Float.MAX_VALUE);

		for (int index = 0; index < faceIDs.size(); index++) {
			int faceID = faceIDs.get(index);

			Vec3 faceMin = m_FaceExtrema.at(faceID * 2 + 0);
			Vec3 faceMax = m_FaceExtrema.at(faceID * 2 + 1);

			Vec3 faceCenter = Vec3.add(faceMin, faceMax).mul(0.5f);
			float[] faceCenterArray = new float[] { faceCenter.x, faceCenter.y, faceCenter.z };

			// Faces whose box center lies strictly beyond the midpoint go right; centers on or
			// below it go left.
			if (faceCenterArray[axis] > center) {
				minRight = Vec3.min(minRight, faceMin);
				maxRight = Vec3.max(maxRight, faceMax);
				rightFaceIDs.add(faceID);
			} else {
				minLeft = Vec3.min(minLeft, faceMin);
				maxLeft = Vec3.max(maxLeft, faceMax);
				leftFaceIDs.add(faceID);
			}
		}

		// If every face landed on one side, the first face of that side moves across, so both
		// children get at least one face and each recursion works on a shorter list; e.g. three
		// faces with equal centers split 2 left and 1 right.
		if (leftFaceIDs.size() == 0) {
			int swapFaceID = rightFaceIDs.get(0);
			rightFaceIDs.removeAt(0);
			leftFaceIDs.add(swapFaceID);
		}
		if (rightFaceIDs.size() == 0) {
			int swapFaceID = leftFaceIDs.get(0);
			leftFaceIDs.removeAt(0);
			rightFaceIDs.add(swapFaceID);
		}

		// Each child is marked 0,0 right after allocation so the next nextFreeNodeID call does not
		// return the same ID.
		int leftNodeID = nextFreeNodeID();
		m_NodeChildren[parentNodeID * 2 + 0] = leftNodeID;
		m_NodeChildren[leftNodeID * 2 + 0] = 0;
		m_NodeChildren[leftNodeID * 2 + 1] = 0;
		m_NodeExtrema.set(leftNodeID * 2 + 0, minLeft);
		m_NodeExtrema.set(leftNodeID * 2 + 1, maxLeft);

		int rightNodeID = nextFreeNodeID();
		m_NodeChildren[parentNodeID * 2 + 1] = rightNodeID;
		m_NodeChildren[rightNodeID * 2 + 0] = 0;
		m_NodeChildren[rightNodeID * 2 + 1] = 0;
		m_NodeExtrema.set(rightNodeID * 2 + 0, minRight);
		m_NodeExtrema.set(rightNodeID * 2 + 1, maxRight);

		// A one-face side becomes a leaf holding its face ID in both slots.
		if (leftFaceIDs.size() > 1) {
			split(leftFaceIDs, minLeft, maxLeft, leftNodeID);
		} else {
			m_NodeChildren[leftNodeID * 2 + 0] = leftFaceIDs.get(0);
			m_NodeChildren[leftNodeID * 2 + 1] = leftFaceIDs.get(0);
		}

		if (rightFaceIDs.size() > 1) {
			split(rightFaceIDs, minRight, maxRight, rightNodeID);
		} else {
			m_NodeChildren[rightNodeID * 2 + 0] = rightFaceIDs.get(0);
			m_NodeChildren[rightNodeID * 2 + 1] = rightFaceIDs.get(0);
		}
	}

	/** Rebuilds the BVH */
	private void rebuildBVH() {
		// Frees the old top tree below the root; cluster roots are untouched because top-tree
		// leaves hold hashes, not node IDs.
		int leftID = m_NodeChildren[m_iRootNodeID * 2 + 0];
		int rightID = m_NodeChildren[m_iRootNodeID * 2 + 1];

		if (leftID != rightID) {
			reset(leftID);
			reset(rightID);
		}

		ArrayList<Cluster> clusters = new ArrayList<Cluster>(m_Clusters.values());
		if (clusters.size() == 0) {
			return;
		}

		Vec3 min = new Vec3(Float.MAX_VALUE);
		Vec3 max = new Vec3(-Float.MAX_VALUE);
		for (Cluster cluster : clusters) {
			int rootNodeID = cluster.getRootNodeID();
			Vec3 clusterMin = m_NodeExtrema.at(rootNodeID * 2 + 0);
			Vec3 clusterMax = m_NodeExtrema.at(rootNodeID * 2 + 1);

			min = Vec3.min(min, clusterMin);
			max = Vec3.max(max, clusterMax);
		}

		m_NodeExtrema.set(m_iRootNodeID * 2 + 0, min);
		m_NodeExtrema.set(m_iRootNodeID * 2 + 1, max);

		// A lone cluster makes the root a leaf holding that cluster's hash.
		if (clusters.size() > 1) {
			split(clusters, min, max, m_iRootNodeID);
		} else {
			m_NodeChildren[m_iRootNodeID * 2 + 0] = clusters.get(0).getHash();
			m_NodeChildren[m_iRootNodeID * 2 + 1] = clusters.get(0).getHash();
		}
	}

	/** Splits cluster array */
	private void split(ArrayList<Cluster> clusters, Vec3 min, Vec3 max, int parentNodeID) {
		Vec3 size = Vec3.sub(max, min);
		Vec3 center = Vec3.add(min, max).mul(0.5f);

		// Same longest-axis midpoint rule as the face split, applied to cluster root boxes.
		if (size.x >= size.y && size.x >= size.z) {
			splitAxis(clusters, center.x, AXIS_X, parentNodeID);
		} else if (size.y >= size.x && size.y >= size.z) {
			splitAxis(clusters, center.y, AXIS_Y, parentNodeID);
		} else if (size.z >= size.x && size.z >= size.y) {
			splitAxis(clusters, center.z, AXIS_Z, parentNodeID);
		}
	}

	/** Splits cluster array at plane */
	private void splitAxis(ArrayList<Cluster> clusters, float center, int axis, int parentNodeID) {
		ArrayList<Cluster> leftClusters = new ArrayList<Cluster>();
		ArrayList<Cluster> rightClusters = new ArrayList<Cluster>();
		
		Vec3 minLeft = new Vec3(Float.MAX_VALUE);
		Vec3 maxLeft = new Vec3(-Float.MAX_VALUE);
		Vec3 minRight = new Vec3(Float.MAX_VALUE);
		Vec3 maxRight = new Vec3(-Float.MAX_VALUE);

		for (Cluster cluster : clusters) {
			int rootNodeID = cluster.getRootNodeID();

			Vec3 clusterMin = m_NodeExtrema.at(rootNodeID * 2 + 0);
			Vec3 clusterMax = m_NodeExtrema.at(rootNodeID * 2 + 1);
			Vec3 clusterCenter = Vec3.add(clusterMin, clusterMax).mul(0.5f);

			float[] clusterCenterArray = new float[] { clusterCenter.x, clusterCenter.y, clusterCenter.z };
			// Clusters go right when their root box center is strictly past the midpoint; the
			// fallback below moves the first cluster across, as in the face version.
			if (clusterCenterArray[axis] > center) {
				minRight = Vec3.min(minRight, clusterMin);
				maxRight = Vec3.max(maxRight, clusterMax);
				rightClusters.add(cluster);
			} else {
				minLeft = Vec3.min(minLeft, clusterMin);
				maxLeft = Vec3.max(maxLeft, clusterMax);
				leftClusters.add(cluster);
			}
		}

		if (leftClusters.size() == 0) {
			Cluster swapCluster = rightClusters.get(0);
			rightClusters.remove(swapCluster);
			leftClusters.add(swapCluster);
		}
		if (rightClusters.size() == 0) {
			Cluster swapCluster = leftClusters.get(0);
			leftClusters.remove(swapCluster);
			rightClusters.add(swapCluster);
		}

		// Children are claimed with 0,0 before the next allocation, and leaves store the hash used
		// for lookups in m_Clusters.
		int leftNodeID = nextFreeNodeID();
		m_NodeChildren[parentNodeID * 2 + 0] = leftNodeID;
		m_NodeChildren[leftNodeID * 2 + 0] = 0;
		m_NodeChildren[leftNodeID * 2 + 1] = 0;
		m_NodeExtrema.set(leftNodeID * 2 + 0, minLeft);
		m_NodeExtrema.set(leftNodeID * 2 + 1, maxLeft);

		int rightNodeID = nextFreeNodeID();
		m_NodeChildren[parentNodeID * 2 + 1] = rightNodeID;
		m_NodeChildren[rightNodeID * 2 + 0] = 0;
		m_NodeChildren[rightNodeID * 2 + 1] = 0;
		m_NodeExtrema.set(rightNodeID * 2 + 0, minRight);
		m_NodeExtrema.set(rightNodeID * 2 + 1, maxRight);

		if (leftClusters.size() > 1) {
			split(leftClusters, minLeft, maxLeft, leftNodeID);
		} else {
			m_NodeChildren[leftNodeID * 2 + 0] = leftClusters.get(0).getHash();
			m_NodeChildren[leftNodeID * 2 + 1] = leftClusters.get(0).getHash();
		}

		if (rightClusters.size() > 1) {
			split(rightClusters, minRight, maxRight, rightNodeID);
		} else {
			m_NodeChildren[rightNodeID * 2 + 0] = rightClusters.get(0).getHash();
			m_NodeChildren[rightNodeID * 2 + 1] = rightClusters.get(0).getHash();
		}
	}

	/** Gets next free face ID */
	private int nextFreeFaceID() {
		// Scans upward from the lowest possibly free ID; reaching the end doubles face capacity
		// through resize, whose new slots are false, so the scan stops there.
		while (m_bFaceExists[m_iFreeFaceID]) {
			m_iFreeFaceID++;

			if (m_iFreeFaceID >= m_bFaceExists.length) {
				resize(m_bFaceExists.length * 2);
			}
		}
		return m_iFreeFaceID;
	}

	/** Gets next free node ID */
	private int nextFreeNodeID() {
		// A node counts as free only when both child slots are -1, as written by reset and the
		// initial fills.
		while (m_NodeChildren[m_iFreeNodeID * 2 + 0] != -1 && m_NodeChildren[m_iFreeNodeID * 2 + 1] != -1) {
			m_iFreeNodeID++;

			if (m_iFreeNodeID >= m_NodeChildren.length / 2) {
				// Node growth goes through doubling the face capacity, since resize derives node
				// capacity from it; e.g. 64 faces (128 nodes) become 128 faces (256 nodes).
				resize(m_bFaceExists.length * 2);
			}
		}
		return m_iFreeNodeID;
	}

	/** Converts vertex IDs to a hash key (order independent) */
	private int vertexIDsToHash(int vertexID0, int vertexID1, int vertexID2) {
		int[] vertexIDs = new int[] { vertexID0, vertexID1, vertexID2 };
		// Sorting first makes the key independent of vertex order.
		Arrays.sort(vertexIDs);
		// The char cast keeps the low 16 bits of each ID, so IDs differing by a multiple of 65536
		// give the same key; findFaceID's full comparison tells such faces apart.
		char key0 = (char) vertexIDs[0];
		char key1 = (char) vertexIDs[1];
		char key2 = (char) vertexIDs[2];

		// shift-add-xor hash
		int hash = 0;
		// Example: IDs (5, 2, 9) sort to (2, 5, 9); hash becomes 2, then 2 ^ 69 = 71, then 71 ^
		// (2272 + 8 + 9) = 71 ^ 2289 = 2230.
		hash ^= (hash << 5) + (hash >> 3) + key0;
		hash ^= (hash << 5) + (hash >> 3) + key1;
		hash ^= (hash << 5) + (hash >> 3) + key2;

		return hash;
	}

	/** Calculates 2D center position of a face */
	private float[] calcCenter2D(int vertexID0, int vertexID1, int vertexID2) {
		float[] center = new float[2];

		Arrays.fill(center, 0.0f);

		// Averages the u and v components of the three 2D positions; e.g. u values 0, 3 and 6 give
		// a center u of 3.
		center[0] += m_fPositions2D[vertexID0 * 3 + PLANE_COMPONENT_0];
		center[0] += m_fPositions2D[vertexID1 * 3 + PLANE_COMPONENT_0];
		center[0] += m_fPositions2D[vertexID2 * 3 + PLANE_COMPONENT_0];
		center[0] /= 3.0f;

		center[1] += m_fPositions2D[vertexID0 * 3 + PLANE_COMPONENT_1];
		center[1] += m_fPositions2D[vertexID1 * 3 + PLANE_COMPONENT_1];
		center[1] += m_fPositions2D[vertexID2 * 3 + PLANE_COMPONENT_1];
		center[1] /= 3.0f;

		return center;
	}

	/** Round up to the next highest power of 2 */
	private int nextPowerOfTwo(int value) {
		int val = value;
		// Subtracting one first keeps exact powers unchanged, and the shifts copy the highest set
		// bit into every lower bit; e.g. 100 becomes 99, then 127, then 128, while 64 stays 64 and
		// 0 yields 0.
		val--;
		val = (val >> 1) | val;
		val = (val >> 2) | val;
		val = (val >> 4) | val;
		val = (val >> 8) | val;
		val = (val >> 16) | val;
		++val;
		return val;
	}

	/* getters */
	public int getRootNodeID() {
		return m_iRootNodeID;
	}

	public Vec3Array getNodeExtrema() {
		return m_NodeExtrema;
	}

	public Vec3Array getFaceExtrema() {
		return m_FaceExtrema;
	}

	/**
	 * Returns the internal arrays themselves; intersectClusters and intersectFaces read another
	 * hierarchy's nodes and indices through these getters.
	 */
	public int[] getNodeChildren() {
		return m_NodeChildren;
	}

	public int[] getIndices() {
		return m_iIndices;
	}

	public float[] getPositions3D() {
		return m_fPositions3D;
	}

	/**
	 * Root box, current after update or rebuild; with no clusters both corners are the origin.
	 */
	public Vec3 getMin() {
		return m_NodeExtrema.at(m_iRootNodeID * 2 + 0);
	}

	public Vec3 getMax() {
		return m_NodeExtrema.at(m_iRootNodeID * 2 + 1);
	}

	/**
	 * The live cluster map, which intersectBVH checks for emptiness and intersectClusters uses to
	 * resolve the other hierarchy's leaf hashes.
	 */
	public HashMap<Integer, Cluster> getClusters() {
		return m_Clusters;
	}
}
