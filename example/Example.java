import java.util.Arrays;

import lanbetro.BVH_simple.BVH;
import lanbetro.math.Vec3;

/** Builds a BVH over two unit quads in the plane y = 0, casts a ray and queries a box */
public class Example
{
	public static void main(String[] args)
	{
		// vertices 0 1 2 at z = 0 and 3 4 5 at z = 1, x = 0, 1, 2
		float[] positions3D =
				{
						0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 0, 1, 1, 0, 1, 2, 0, 1
				};
		// the pattern lies flat: u in component 0, v in component 2
		float[] positions2D = positions3D.clone();
		int[] indices =
				{
						0, 3, 1, 1, 3, 4, 1, 4, 2, 2, 4, 5
				};

		BVH bvh = new BVH(positions3D, positions3D, positions2D, 4, 1.0f, 0.01f);
		bvh.addFaces(indices, 0, 4);
		bvh.rebuild(positions3D, positions3D, positions2D);

		Vec3 origin = new Vec3(1.8f, 5.0f, 0.9f);
		Vec3 down = new Vec3(0.0f, -1.0f, 0.0f);
		Vec3 hit = bvh.findFirstHitPosition(origin, down);
		System.out.println("first hit face: " + Arrays.toString(bvh.findFirstHitFace(origin, down)));
		System.out.println("hit position: " + hit.x + " " + hit.y + " " + hit.z);
		System.out.println("closest vertex: " + bvh.findClosestVertex(origin, down));

		int[] inBox = bvh.intersectAABB(new Vec3(-0.5f, -0.5f, -0.5f), new Vec3(0.5f, 0.5f, 0.5f));
		System.out.println("faces in box: " + Arrays.toString(inBox));
	}
}
