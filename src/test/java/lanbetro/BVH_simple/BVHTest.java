/*
 * Exercises BVH end to end on small triangle grids made by grid and faces: each test builds a tree
 * with build, then checks bounds and clusters, ray, box, frustum and tree-against-tree queries, or
 * changes faces with addFaces, moveFaces and deleteFaces, calls update and queries again. Query
 * results are flat vertex-ID arrays, three per face, or six per pair from intersectBVH. faceSet
 * turns them into sets of sorted triples, so the checks ignore both vertex order and result order.
 * The first two position arrays give the bounds, and the third gives the 2D positions that decide
 * the clusters.
 */
package lanbetro.BVH_simple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import lanbetro.math.Vec3;
import lanbetro.math.Vec4;

public class BVHTest
{
	/**
	 * Padding the tests expect on every side of the bounds: a grid spanning 0 to 4 gives bounds
	 * from -0.1 to 4.1.
	 */
	private static final float BLOW_UP = 0.1f;
	private static final Vec3 DOWN = new Vec3(0, -1, 0);
	/**
	 * Together with ALL_MAX, a box far larger than any test grid, so intersectAABB with it lists
	 * every face present.
	 */
	private static final Vec3 ALL_MIN = new Vec3(-100);
	private static final Vec3 ALL_MAX = new Vec3(100);

	/** Vertex positions of an n by n grid of unit quads in the plane at height y; x is u, z is v */
	private static float[] grid(int n, float y)
	{
		// (n + 1) squared vertices, three floats each; vertex i * (n + 1) + j sits at x = j, z =
		// i, so for n = 2 vertex 4 is at (1, y, 1).
		float[] positions = new float[(n + 1) * (n + 1) * 3];
		for (int i = 0; i <= n; i++)
		{
			for (int j = 0; j <= n; j++)
			{
				int offset = (i * (n + 1) + j) * 3;
				positions[offset + 0] = j;
				positions[offset + 1] = y;
				positions[offset + 2] = i;
			}
		}
		return positions;
	}

	/** Index triples of that grid, two triangles a quad, vertex IDs starting at first */
	private static int[] faces(int n, int first)
	{
		int[] indices = new int[n * n * 6];
		for (int i = 0; i < n; i++)
		{
			for (int j = 0; j < n; j++)
			{
				int a = first + i * (n + 1) + j;
				// a is the quad's corner at (j, i) and c the corner one row further in z; for n =
				// 2 and first = 0 the first quad gives (0, 3, 1) and (1, 3, 4), the split the
				// example uses.
				int c = a + n + 1;
				System.arraycopy(new int[] { a, c, a + 1, a + 1, c, c + 1 }, 0, indices, (i * n + j) * 6, 6);
			}
		}
		return indices;
	}

	/** A BVH of the faces, with the 3D positions as 2D positions too, cluster size 2, rebuilt */
	private static BVH build(float[] positions, int[] indices, int faceCapacity)
	{
		// One array serves as all three position arrays, so clustering uses x and z, and cluster
		// size 2 puts each 2 by 2 block of quads into one cell.
		BVH bvh = new BVH(positions, positions, positions, faceCapacity, 2.0f, BLOW_UP);
		// Face 0 goes in singly and the rest through addFaces, whose last two arguments count
		// faces, not ints.
		bvh.addFace(indices[0], indices[1], indices[2]);
		bvh.addFaces(indices, 1, indices.length / 3 - 1);
		bvh.rebuild(positions, positions, positions);
		return bvh;
	}

	/** The face at vertexIDs[at] as a sorted vertex triple */
	private static String face(int[] vertexIDs, int at)
	{
		// Sorting makes the triple independent of the vertex order the BVH stores.
		int[] face = Arrays.copyOfRange(vertexIDs, at, at + 3);
		Arrays.sort(face);
		return Arrays.toString(face);
	}

	/** The faces of a query result, every stride entries from from */
	private static Set<String> faceSet(int[] vertexIDs, int from, int stride)
	{
		Set<String> faces = new HashSet<String>();
		for (int i = from; i < vertexIDs.length; i += stride)
		{
			faces.add(face(vertexIDs, i));
		}
		return faces;
	}

	private static Set<String> facesIn(BVH bvh)
	{
		return faceSet(bvh.intersectAABB(ALL_MIN, ALL_MAX), 0, 3);
	}

	@Test
	public void buildGivesBoundsAndOneClusterPerCell()
	{
		BVH bvh = build(grid(4, 0), faces(4, 0), 32);

		assertEquals(-BLOW_UP, bvh.getMin().x, 1e-6f);
		assertEquals(-BLOW_UP, bvh.getMin().y, 1e-6f);
		assertEquals(4 + BLOW_UP, bvh.getMax().x, 1e-6f);
		assertEquals(BLOW_UP, bvh.getMax().y, 1e-6f);
		assertEquals(4 + BLOW_UP, bvh.getMax().z, 1e-6f);
		// centroids with u and v below 2 and from 2 on fall into two cells each way
		assertEquals(4, bvh.getClusters().size());
		for (Cluster cluster : bvh.getClusters().values())
		{
			// Each cell holds 2 by 2 quads of two triangles each.
			assertEquals(8, cluster.getFaceIDs().size());
		}
		assertEquals(32, facesIn(bvh).size());
	}

	@Test
	public void rayPicksTheNearerOfTwoLayers()
	{
		float[] lower = grid(2, 0);
		float[] positions = Arrays.copyOf(lower, lower.length * 2);
		// The upper grid's vertices follow the nine lower ones, so its faces are built with first
		// = 9 and fill the second half of indices.
		System.arraycopy(grid(2, 1), 0, positions, lower.length, lower.length);
		int[] indices = faces(2, 0);
		indices = Arrays.copyOf(indices, indices.length * 2);
		System.arraycopy(faces(2, 9), 0, indices, indices.length / 2, indices.length / 2);
		BVH bvh = build(positions, indices, 16);

		Vec3 above = new Vec3(0.3f, 5, 0.2f);
		// At (0.3, 0.2), x + z < 1 places the ray in the first triangle of the upper grid's first
		// quad; the triple keeps the stored order 9, 12, 10.
		assertArrayEquals(new int[] { 9, 12, 10 }, bvh.findFirstHitFace(above, DOWN));
		Vec3 hit = bvh.findFirstHitPosition(above, DOWN);
		assertEquals(0.3f, hit.x, 1e-5f);
		assertEquals(1.0f, hit.y, 1e-5f);
		assertEquals(0.2f, hit.z, 1e-5f);
		// Vertex 9 at (0, 1, 0) is the nearest corner of that face to the hit, about 0.36 away
		// against 0.73 for 10 and 0.85 for 12.
		assertEquals(9, bvh.findClosestVertex(above, DOWN));
		assertArrayEquals(new int[] { 0, 3, 1 }, bvh.findFirstHitFace(new Vec3(0.3f, -5, 0.2f), new Vec3(0, 1, 0)));

		Vec3 away = new Vec3(10, 5, 10);
		// A miss shows as three -1 IDs, as null and as -1 in the three queries.
		assertArrayEquals(new int[] { -1, -1, -1 }, bvh.findFirstHitFace(away, DOWN));
		assertNull(bvh.findFirstHitPosition(away, DOWN));
		assertEquals(-1, bvh.findClosestVertex(away, DOWN));
	}

	@Test
	public void aabbQueryReturnsTheFacesItMeets()
	{
		BVH bvh = build(grid(4, 0), faces(4, 0), 32);

		// The box lies in the first quad where x + z stays at most 0.8, yet [1, 5, 6], a triangle
		// with x + z >= 1, is expected too, so faces are expected when their bounds meet the box,
		// each listed once.
		int[] vertexIDs = bvh.intersectAABB(new Vec3(0.2f, -1, 0.2f), new Vec3(0.4f, 1, 0.4f));
		assertEquals(new HashSet<String>(Arrays.asList("[0, 1, 5]", "[1, 5, 6]")), faceSet(vertexIDs, 0, 3));
		assertEquals(6, vertexIDs.length);
		assertEquals(0, bvh.intersectAABB(new Vec3(10), new Vec3(11)).length);
	}

	@Test
	public void frustumQueryLeavesOutFacesOutside()
	{
		float[] positions = grid(8, 0);
		BVH bvh = build(positions, faces(8, 0), 128);

		// 0.5 <= x <= 2.5, -10 <= y <= 10, 0.5 <= z <= 2.5
		int[] vertexIDs = bvh.intersectFrustum(new Vec4(1, 0, 0, 0.5f), new Vec4(-1, 0, 0, -2.5f), new Vec4(0, -1, 0, -10), new Vec4(0, 1, 0, -10),
				new Vec4(0, 0, 1, 0.5f), new Vec4(0, 0, -1, -2.5f));
		// the quads with x and z from 0 to 3 meet it
		assertEquals(18, faceSet(vertexIDs, 0, 3).size());
		for (int vertexID : vertexIDs)
		{
			// Every returned vertex has x and z at most 3, so no face beyond the third column or
			// row is returned.
			assertTrue(positions[vertexID * 3 + 0] <= 3 && positions[vertexID * 3 + 2] <= 3);
		}
	}

	@Test
	public void bvhAgainstBvhReportsCandidatePairs()
	{
		BVH cloth = build(grid(4, 0), faces(4, 0), 32);
		// With its padding the patch at y = 0.15 reaches down to 0.05, below the cloth's top at
		// 0.1, so the two overlap in y.
		BVH patch = build(grid(1, 0.15f), faces(1, 0), 2);

		// Each pair takes six IDs, the cloth face first and the patch face second, which is why
		// faceSet reads from 0 and from 3 with stride 6.
		int[] pairs = cloth.intersectBVH(patch);
		// the eight cloth faces below the patch, each against both patch faces
		assertEquals(16 * 6, pairs.length);
		assertEquals(8, faceSet(pairs, 0, 6).size());
		assertEquals(new HashSet<String>(Arrays.asList("[0, 1, 2]", "[1, 2, 3]")), faceSet(pairs, 3, 6));

		// Raised to y = 5, the patch's bounds meet nothing.
		assertEquals(0, cloth.intersectBVH(build(grid(1, 5), faces(1, 0), 2)).length);

		// Against itself, each unordered pair of distinct faces may appear only once; a face
		// paired with itself is not checked.
		int[] selfPairs = cloth.intersectBVH(cloth);
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < selfPairs.length; i += 6)
		{
			String first = face(selfPairs, i);
			String second = face(selfPairs, i + 3);
			if (!first.equals(second))
			{
				// The smaller string goes first so that both orders of a pair give the same key.
				String pair = first.compareTo(second) < 0 ? first + second : second + first;
				assertTrue(pair, seen.add(pair));
			}
		}
		assertTrue(seen.size() > 0);
	}

	@Test
	public void updateFollowsMotion()
	{
		float[] rest = grid(2, 0);
		float[] moved = grid(2, 2);
		BVH bvh = build(rest, faces(2, 0), 8);

		// The bounds are expected to cover both the first array at y = 2 and the second at y = 0,
		// each side padded.
		bvh.update(moved, rest, rest);
		assertEquals(-BLOW_UP, bvh.getMin().y, 1e-6f);
		assertEquals(2 + BLOW_UP, bvh.getMax().y, 1e-6f);

		// With both arrays at y = 2 the lower bound becomes 1.9 and the ray meets the moved faces.
		bvh.update(moved, moved, rest);
		assertEquals(2 - BLOW_UP, bvh.getMin().y, 1e-6f);
		assertEquals(2.0f, bvh.findFirstHitPosition(new Vec3(0.5f, 5, 0.5f), DOWN).y, 1e-5f);
	}

	@Test
	public void moveFacesReclustersByNewCell()
	{
		float[] positions = grid(4, 0);
		int[] indices = faces(4, 0);
		BVH bvh = build(positions, indices, 32);

		// the pattern shrinks to a quarter, so every centroid falls into the first cell
		float[] positions2D = positions.clone();
		for (int i = 0; i < positions2D.length; i++)
		{
			positions2D[i] *= 0.25f;
		}
		// The new 2D positions go in through setData before the moves, and update follows them.
		bvh.setData(positions, positions, positions2D);
		bvh.moveFace(indices[0], indices[1], indices[2]);
		bvh.moveFaces(indices, 1, 31);
		bvh.update(positions, positions, positions2D);

		assertEquals(1, bvh.getClusters().size());
		Cluster cluster = bvh.getClusters().values().iterator().next();
		// Every scaled position lies in 0 to 1, inside the size-2 cell at the origin, the cell
		// that (0.5, 0.5) hashes to.
		assertEquals(Cluster.positionToHash(0.5f, 0.5f, 2.0f), cluster.getHash());
		assertEquals(32, cluster.getFaceIDs().size());
		assertEquals(32, facesIn(bvh).size());

		// moving back and forth takes the nodes of each emptied cluster again
		int nodeSlots = bvh.getNodeChildren().length;
		for (int round = 0; round < 3; round++)
		{
			bvh.setData(positions, positions, positions);
			bvh.moveFaces(indices, 0, 32);
			bvh.update(positions, positions, positions);
			bvh.setData(positions, positions, positions2D);
			bvh.moveFaces(indices, 0, 32);
			bvh.update(positions, positions, positions2D);
		}
		assertEquals(nodeSlots, bvh.getNodeChildren().length);
	}

	@Test
	public void deletedFacesAreNoLongerFound()
	{
		float[] positions = grid(2, 0);
		int[] indices = faces(2, 0);
		BVH bvh = build(positions, indices, 8);

		// Removes the second triangle of the first quad; deleteFaces then removes faces 2 and 3,
		// the second quad, leaving the five faces listed.
		bvh.deleteFace(1, 3, 4);
		bvh.deleteFaces(indices, 2, 2);
		bvh.update(positions, positions, positions);
		Set<String> left = facesIn(bvh);
		assertEquals(new HashSet<String>(Arrays.asList("[0, 1, 3]", "[4, 5, 7]", "[5, 7, 8]", "[3, 4, 6]", "[4, 6, 7]")), left);
		// (0.8, 0.8) has x + z > 1, so it lies over the deleted face [1, 3, 4].
		assertArrayEquals(new int[] { -1, -1, -1 }, bvh.findFirstHitFace(new Vec3(0.8f, 5, 0.8f), DOWN));

		// 0, 4 and 8 form no stored face, so nothing changes.
		bvh.deleteFace(0, 4, 8);
		bvh.update(positions, positions, positions);
		assertEquals(left, facesIn(bvh));

		// with every face gone, a query that meets the origin finds nothing
		bvh.deleteFaces(indices, 0, 1);
		bvh.deleteFaces(indices, 4, 4);
		bvh.update(positions, positions, positions);
		assertEquals(0, facesIn(bvh).size());
		// A BVH with no faces added yields an empty ray result.
		assertEquals(0, new BVH(positions, positions, positions, 8, 2.0f, BLOW_UP).intersectRay(new Vec3(0, 5, 0), DOWN).length);

		// the nodes of a removed cluster are freed and taken again
		int nodeSlots = bvh.getNodeChildren().length;
		for (int round = 0; round < 20; round++)
		{
			bvh.addFaces(indices, 0, 8);
			bvh.update(positions, positions, positions);
			bvh.deleteFaces(indices, 0, 8);
			bvh.update(positions, positions, positions);
		}
		assertEquals(nodeSlots, bvh.getNodeChildren().length);
	}

	@Test
	public void growsPastFaceCapacity()
	{
		float[] positions = grid(4, 0);
		// A capacity of 1 against 32 added faces: the BVH is expected to grow and keep them all.
		BVH bvh = build(positions, faces(4, 0), 1);
		assertEquals(32, facesIn(bvh).size());

		bvh.resize(128);
		bvh.update(positions, positions, positions);
		assertEquals(32, facesIn(bvh).size());
	}

	@Test
	public void deleteFindsAnyVertexOrderAndFreedIdsAreReused()
	{
		// 65536 apart, so both faces share a bucket of the vertex-ID hash
		float[] positions = new float[(65536 + 3) * 3];
		System.arraycopy(grid(1, 0), 0, positions, 0, 12);
		// Vertices 0 to 3 form a unit quad at y = 0, and 65536 to 65538 three corners at y = 1;
		// the rest stay at the origin.
		System.arraycopy(grid(1, 1), 0, positions, 65536 * 3, 9);
		BVH bvh = build(positions, new int[] { 0, 2, 1, 65536, 65538, 65537 }, 2);

		// The stored order is 0, 2, 1; deleting as 1, 0, 2 must still find that face and leave the
		// other face in the same bucket.
		bvh.deleteFace(1, 0, 2);
		bvh.update(positions, positions, positions);
		assertEquals(Collections.singleton("[65536, 65537, 65538]"), facesIn(bvh));

		bvh.addFace(1, 2, 3);
		// The new face is expected in slot 0, the slot the deleted face freed.
		assertArrayEquals(new int[] { 1, 2, 3 }, Arrays.copyOf(bvh.getIndices(), 3));
		bvh.deleteFace(65537, 65538, 65536);
		bvh.update(positions, positions, positions);
		assertEquals(Collections.singleton("[1, 2, 3]"), facesIn(bvh));
	}
}
