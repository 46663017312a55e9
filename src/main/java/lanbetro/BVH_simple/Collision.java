package lanbetro.BVH_simple;

import lanbetro.math.Vec3;
import lanbetro.math.Vec4;

public class Collision
{
	/**
	 * Constants for the intersection methods
	 */
	public final static float NO_COLLISION = -1;

	/**
	 * Checks if an ray intersects an face
	 *
	 * @param origin           origin
	 * @param direction        ray direction
	 * @param face_position0   vertex 0 position
	 * @param face_position1   vertex 1 position
	 * @param face_position2   vertex 2 position
	 * @param checkBackfaces   if back faces should be intersected
	 * @return                 distance on ray or {@link #NO_COLLISION} if no collision
	 */
	public static float intersect_ray_triangle(Vec3 origin, Vec3 direction, Vec3 face_position0, Vec3 face_position1, Vec3 face_position2, boolean checkBackfaces)
	{
		// Float.MIN_VALUE is the smallest positive float, so the tests below reject only values
		// that are exactly zero.
		float EPSILON = Float.MIN_VALUE;

		Vec3 u, v, n;             // edges and plane normal
		Vec3 w0;                  // origin relative to vertex 0
		float a, b;
		float i;                  // distance on ray

		// get triangle edge vectors and plane normal
		u = Vec3.sub(face_position1, face_position0);
		v = Vec3.sub(face_position2, face_position0);

		n = Vec3.cross(u, v);

		// A zero normal means a degenerate triangle with collinear or coincident vertices.
		if (Math.abs(n.x) < EPSILON && Math.abs(n.y) < EPSILON && Math.abs(n.z) < EPSILON)
		{
			// not intersecting
			return NO_COLLISION;
		}

		w0 = Vec3.sub(origin, face_position0);

		a = -Vec3.dot(n, w0);
		b = Vec3.dot(n, direction);

		// b > 0 means the ray runs along the normal, which follows the 0→1→2 winding, so it would
		// hit the back face.
		if (checkBackfaces == false)
		{
			if (b > 0)
			{
				// not intersecting
				return NO_COLLISION;
			}
		}

		// b of zero means the ray is parallel to the plane. a of zero means the origin lies on the
		// plane, so a hit at distance 0 is never returned.
		if (Math.abs(b) < EPSILON || Math.abs(a) < EPSILON)
		{
			return NO_COLLISION;
		}

		// get intersect point of ray with plane
		i = a / b;

		// A negative i means the plane lies behind the origin.
		if (i < 0.0f)
		{
			// no intersection
			return NO_COLLISION;
		}

		Vec3 intersectionPoint = Vec3.add(origin, Vec3.mul(direction, i));

		// is inside triangle?
		float uu, uv, vv, wu, wv, D;
		Vec3 w2;

		w2 = Vec3.sub(intersectionPoint, face_position0);
		uu = Vec3.dot(u, u);
		uv = Vec3.dot(u, v);
		vv = Vec3.dot(v, v);

		wu = Vec3.dot(w2, u);
		wv = Vec3.dot(w2, v);

		// D equals −|u×v|², so it is negative for any triangle that passed the normal check.
		D = uv * uv - uu * vv;

		Vec3 uvw = new Vec3();
		// get and test 1st barycentric coordinate
		uvw.x = (uv * wv - vv * wu) / D;

		if (uvw.x < 0.0f || uvw.x > 1.0f)  // I is outside T
		{
			return NO_COLLISION;
		}

		// get and test 2nd barycentric coordinate
		uvw.y = (uv * wu - uu * wv) / D;

		// The point is inside when both coordinates are at least 0 and their sum is at most 1.
		uvw.z = uvw.x + uvw.y;

		if (uvw.y < 0.0f || uvw.z > 1.0f)  // I is outside T
		{
			return NO_COLLISION;
		}

		// i is measured in multiples of direction, so it is a true distance only for a unit-length
		// direction.
		return i;
	}

	/**
	 * Checks if two aabb's are intersecting
	 *
	 * @param min1    AABB minimum
	 * @param max1    AABB maximum
	 * @param min2    AABB minimum
	 * @param max2    AABB maximum
	 * @return        true if intersects, otherwhise false
	 */
	public static boolean intersect_aabb_aabb(Vec3 min1, Vec3 max1, Vec3 min2, Vec3 max2)
	{
		boolean noCollision;

		noCollision = min1.x > max2.x || min2.x > max1.x || min1.y > max2.y || min2.y > max1.y || min1.z > max2.z || min2.z > max1.z;

		return !noCollision;
	}

	public static boolean intersect_ray_aabb(Vec3 min, Vec3 max, Vec3 origin, Vec3 direction)
	{
		// slab test
		Vec3 dirfrac = new Vec3();

		// reciprocal of the ray direction
		dirfrac.x = 1.0f / direction.x;
		// A zero component gives ±Infinity, and the min/max comparisons below still handle it.
		dirfrac.y = 1.0f / direction.y;
		dirfrac.z = 1.0f / direction.z;
		// min is the corner of AABB with minimal coordinates, max is the maximal corner
		float t1 = (min.x - origin.x) * dirfrac.x;
		float t2 = (max.x - origin.x) * dirfrac.x;
		float t3 = (min.y - origin.y) * dirfrac.y;
		float t4 = (max.y - origin.y) * dirfrac.y;
		float t5 = (min.z - origin.z) * dirfrac.z;
		float t6 = (max.z - origin.z) * dirfrac.z;

		float tmin = Math.max(Math.max(Math.min(t1, t2), Math.min(t3, t4)), Math.min(t5, t6));
		float tmax = Math.min(Math.min(Math.max(t1, t2), Math.max(t3, t4)), Math.max(t5, t6));

		// if tmax < 0, ray (line) is intersecting AABB, but the whole AABB is behind us
		if (tmax < 0)
		{
			return false;
		}

		// if tmin > tmax, ray doesn't intersect AABB
		if (tmin > tmax)
		{
			return false;
		}

		return true;
	}

	/**
	 * Checks if an aligend axis bounding box intersects a frustum
	 *
	 * @param min     AABB minimum
	 * @param max     AABB maximum
	 * @param left    vec4 for left plane
	 * @param right   vec4 for right plane
	 * @param top     vec4 for top plane
	 * @param bottom  vec4 for bottom plane
	 * @param near    vec4 for near plane
	 * @param far     vec4 for far plane
	 * @return        1 inside, 0 intersect, -1 outside
	 */
	public static int intersect_aabb_frustum(Vec3 min, Vec3 max, Vec4 left, Vec4 right, Vec4 top, Vec4 bottom, Vec4 near, Vec4 far)
	{
		final Vec4[] frustum =
				{
						left, right, top, bottom, near, far
				};

		// Any plane that reports outside decides the result. Otherwise a crossing plane gives 0,
		// and all planes inside give 1.
		int result = 1;
		for (int i = 0; i < frustum.length; i++)
		{
			int intersection = intersect_aabb_plane(min, max, frustum[i]);

			if (intersection == 0)
			{
				result = 0;
			}
			if (intersection < 0)
			{
				return -1;
			}
		}

		return result;
	}

	/**
	 * Checks if an aligned axis bounding box intersects a plane
	 *
	 * @param min    AABB minimum
	 * @param max    AABB maximum
	 * @param plane  vec4 for plane
	 * @return       1 inside, 0 intersect, -1 outside
	 */
	public static int intersect_aabb_plane(Vec3 min, Vec3 max, Vec4 plane)
	{
		final Vec3[] corners =
				{
						new Vec3(min.x, min.y, min.z), new Vec3(max.x, min.y, min.z), new Vec3(max.x, max.y, min.z), new Vec3(min.x, max.y, min.z), new Vec3(max.x, max.y, max.z),
						new Vec3(min.x, max.y, max.z), new Vec3(min.x, min.y, max.z), new Vec3(max.x, min.y, max.z)
				};

		int result = 0;
		float distance;

		// get distance for all corners
		for (int i = 0; i < corners.length; i++)
		{
			distance = distance_point_plane(corners[i], plane);
			// A corner lying exactly on the plane adds 0, so the sum cannot reach ±8 and the box
			// counts as intersecting.
			result += (int) Math.signum(distance);
		}

		if (Math.abs(result) != corners.length)
		{
			// intersection
			return 0;
		}

		// not intersecting (all inside or all outside)
		return (int) Math.signum(result);
	}

	/**
	 * Get the shortest distance between plane and point
	 *
	 * @param point_position  point coordinate
	 * @param plane           plane vec4
	 * @return                signed distance
	 */
	public static float distance_point_plane(Vec3 point_position, Vec4 plane)
	{

		// copy plane vector
		Vec3 plane_normal = new Vec3(plane);

		// normalize plane normal
		plane_normal.normalize();

		// scaled offset from the world origin
		float plane_offset = plane.w / Vec3.length(new Vec3(plane));

		// project point onto the unit plane normal
		float d = Vec3.dot(point_position, plane_normal);
		// w is scaled by the same factor as xyz. The result is positive on the side the normal
		// points to.
		return d - plane_offset;
	}

}
