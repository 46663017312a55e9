package lanbetro.math;

/** A vector of three floats */
public class Vec3
{
	public float x;
	public float y;
	public float z;

	public Vec3()
	{
	}

	public Vec3(float v)
	{
		this(v, v, v);
	}

	public Vec3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Copies x, y and z of a Vec4 */
	public Vec3(Vec4 v)
	{
		this(v.x, v.y, v.z);
	}

	public static Vec3 add(Vec3 a, Vec3 b)
	{
		return new Vec3(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Vec3 sub(Vec3 a, Vec3 b)
	{
		return new Vec3(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vec3 mul(Vec3 v, float s)
	{
		return new Vec3(v.x * s, v.y * s, v.z * s);
	}

	/** Component-wise minimum */
	public static Vec3 min(Vec3 a, Vec3 b)
	{
		return new Vec3(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
	}

	/** Component-wise maximum */
	public static Vec3 max(Vec3 a, Vec3 b)
	{
		return new Vec3(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
	}

	public static Vec3 cross(Vec3 a, Vec3 b)
	{
		return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public static float dot(Vec3 a, Vec3 b)
	{
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	public static float length(Vec3 v)
	{
		return (float) Math.sqrt(dot(v, v));
	}

	/** Adds v to this vector in place */
	public Vec3 add(Vec3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}

	/** Subtracts v from this vector in place */
	public Vec3 sub(Vec3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}

	/** Scales this vector in place */
	public Vec3 mul(float s)
	{
		x *= s;
		y *= s;
		z *= s;
		return this;
	}

	/** Scales this vector to unit length */
	public Vec3 normalize()
	{
		return mul(1.0f / length(this));
	}
}
