/*
 * Checks the static tests in Collision one at a time on a unit right triangle in y = 0, a unit
 * cube and a box-shaped frustum. Planes are Vec4 values, xyz the normal and w the offset; the
 * distance test shows the signed distance as (n·p - w) / |n|, positive on the normal's side. The
 * box-against-plane and box-against-frustum tests return 1 for wholly on the positive side or
 * inside, 0 for straddling and -1 for outside.
 */
package lanbetro.BVH_simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lanbetro.math.Vec3;
import lanbetro.math.Vec4;

public class CollisionTest
{
	/**
	 * P0, P1 and P2 bound the triangle x, z >= 0, x + z <= 1 in the plane y = 0.
	 */
	private static final Vec3 P0 = new Vec3(0, 0, 0);
	private static final Vec3 P1 = new Vec3(1, 0, 0);
	private static final Vec3 P2 = new Vec3(0, 0, 1);
	private static final Vec3 UP = new Vec3(0, 1, 0);
	private static final Vec3 DOWN = new Vec3(0, -1, 0);

	/** x, y and z between 0.5 and 2.5, as left, right, top, bottom, near, far */
	private static final Vec4[] FRUSTUM =
			{
					new Vec4(1, 0, 0, 0.5f), new Vec4(-1, 0, 0, -2.5f), new Vec4(0, -1, 0, -2.5f), new Vec4(0, 1, 0, 0.5f), new Vec4(0, 0, 1, 0.5f),
					new Vec4(0, 0, -1, -2.5f)
			};

	/**
	 * Passes the six FRUSTUM planes in declared order.
	 */
	private static int frustum(Vec3 min, Vec3 max)
	{
		return Collision.intersect_aabb_frustum(min, max, FRUSTUM[0], FRUSTUM[1], FRUSTUM[2], FRUSTUM[3], FRUSTUM[4], FRUSTUM[5]);
	}

	@Test
	public void rayTriangle()
	{
		// The normal of P0 P1 P2 points down, so a ray going down meets the back face.
		assertEquals(5.0f, Collision.intersect_ray_triangle(new Vec3(0.2f, -5, 0.2f), UP, P0, P1, P2, false), 1e-6f);
		// The result is the distance along the ray, 5 from y = ±5 with a unit direction; with
		// false as the last argument the hit from the normal's back side is refused.
		assertEquals(Collision.NO_COLLISION, Collision.intersect_ray_triangle(new Vec3(0.2f, 5, 0.2f), DOWN, P0, P1, P2, false), 0);
		assertEquals(5.0f, Collision.intersect_ray_triangle(new Vec3(0.2f, 5, 0.2f), DOWN, P0, P1, P2, true), 1e-6f);

		// outside the triangle, degenerate triangle, parallel ray, triangle behind the origin
		assertEquals(Collision.NO_COLLISION, Collision.intersect_ray_triangle(new Vec3(0.8f, 5, 0.8f), DOWN, P0, P1, P2, true), 0);
		assertEquals(Collision.NO_COLLISION, Collision.intersect_ray_triangle(new Vec3(0.2f, 5, 0), DOWN, P0, P1, new Vec3(2, 0, 0), true), 0);
		assertEquals(Collision.NO_COLLISION, Collision.intersect_ray_triangle(new Vec3(-1, 0, 0.2f), new Vec3(1, 0, 0), P0, P1, P2, true), 0);
		// The triangle lies behind the origin, at negative distance along the ray.
		assertEquals(Collision.NO_COLLISION, Collision.intersect_ray_triangle(new Vec3(0.2f, 5, 0.2f), UP, P0, P1, P2, true), 0);
	}

	@Test
	public void aabbAabb()
	{
		Vec3 min = new Vec3(0);
		Vec3 max = new Vec3(1);
		assertTrue(Collision.intersect_aabb_aabb(min, max, new Vec3(0.5f), new Vec3(2)));
		// Boxes that only touch at x = 1 count as meeting.
		assertTrue(Collision.intersect_aabb_aabb(min, max, new Vec3(1, 0, 0), new Vec3(2, 1, 1)));
		// The z gap from 1 to 1.5 separates them.
		assertFalse(Collision.intersect_aabb_aabb(min, max, new Vec3(0, 0, 1.5f), new Vec3(1, 1, 2)));
	}

	@Test
	public void rayAabb()
	{
		Vec3 min = new Vec3(0);
		Vec3 max = new Vec3(1);
		assertTrue(Collision.intersect_ray_aabb(min, max, new Vec3(0.5f, 5, 0.5f), DOWN));
		assertFalse(Collision.intersect_ray_aabb(min, max, new Vec3(2, 5, 0.5f), DOWN));
		// The ray is a half-line, so pointing up from y = 5 it misses the box below.
		assertFalse(Collision.intersect_ray_aabb(min, max, new Vec3(0.5f, 5, 0.5f), UP));
	}

	@Test
	public void aabbPlaneAndFrustum()
	{
		Vec4 ground = new Vec4(0, 1, 0, 0);
		assertEquals(1, Collision.intersect_aabb_plane(new Vec3(0, 1, 0), new Vec3(1, 2, 1), ground));
		assertEquals(0, Collision.intersect_aabb_plane(new Vec3(0, -1, 0), new Vec3(1, 2, 1), ground));
		assertEquals(-1, Collision.intersect_aabb_plane(new Vec3(0, -2, 0), new Vec3(1, -1, 1), ground));

		assertEquals(1, frustum(new Vec3(1), new Vec3(2)));
		// This box crosses the planes x = 0.5, y = 0.5 and z = 0.5, so it straddles.
		assertEquals(0, frustum(new Vec3(0), new Vec3(2)));
		// crosses the left plane but lies wholly beyond the far plane
		assertEquals(-1, frustum(new Vec3(0, 1, 6), new Vec3(1, 2, 7)));
	}

	@Test
	public void distancePointPlane()
	{
		// 2z = 2 is the plane z = 1
		Vec4 plane = new Vec4(0, 0, 2, 2);
		// (2 · 3 - 2) / 2 = 2; dividing by the normal's length 2 gives the true distance to z = 1.
		assertEquals(2.0f, Collision.distance_point_plane(new Vec3(0, 0, 3), plane), 1e-6f);
		assertEquals(-1.0f, Collision.distance_point_plane(new Vec3(5, 5, 0), plane), 1e-6f);
	}
}
