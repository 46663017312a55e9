package lanbetro.math;

import java.util.Arrays;

/** A fixed number of Vec3 values stored in one float array */
public class Vec3Array
{
	private float[] m_fValues;

	public Vec3Array(int length)
	{
		m_fValues = new float[length * 3];
	}

	/** Returns a copy of the vector at index */
	public Vec3 at(int index)
	{
		return new Vec3(m_fValues[index * 3 + 0], m_fValues[index * 3 + 1], m_fValues[index * 3 + 2]);
	}

	/** Copies value into the array */
	public void set(int index, Vec3 value)
	{
		m_fValues[index * 3 + 0] = value.x;
		m_fValues[index * 3 + 1] = value.y;
		m_fValues[index * 3 + 2] = value.z;
	}

	/** Sets the storage to length vectors; the old values stay */
	public void resize(int length)
	{
		m_fValues = Arrays.copyOf(m_fValues, length * 3);
	}

	/** Makes indices below length usable, growing the storage if needed */
	public void setLength(int length)
	{
		if (m_fValues.length < length * 3)
		{
			resize(length);
		}
	}
}
