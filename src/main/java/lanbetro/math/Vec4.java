package lanbetro.math;

/** A vector of four floats; as a plane, xyz is the normal and w the offset */
public class Vec4
{
	public float x;
	public float y;
	public float z;
	public float w;

	public Vec4(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
