package lanbetro.util;

import java.util.Arrays;

/** A growable list of ints */
public class IntArrayList
{
	private int[] m_iValues;
	private int m_iSize = 0;

	public IntArrayList()
	{
		this(10);
	}

	public IntArrayList(int initialCapacity)
	{
		m_iValues = new int[initialCapacity];
	}

	public void add(int value)
	{
		if (m_iSize == m_iValues.length)
		{
			m_iValues = Arrays.copyOf(m_iValues, Math.max(1, m_iSize * 2));
		}
		m_iValues[m_iSize++] = value;
	}

	public int get(int index)
	{
		return m_iValues[index];
	}

	public int size()
	{
		return m_iSize;
	}

	/** Removes the entry at index; later entries move down by one */
	public void removeAt(int index)
	{
		System.arraycopy(m_iValues, index + 1, m_iValues, index, m_iSize - index - 1);
		m_iSize--;
	}

	/** Removes the first entry equal to value, if any */
	public void removeValue(int value)
	{
		for (int i = 0; i < m_iSize; i++)
		{
			if (m_iValues[i] == value)
			{
				removeAt(i);
				return;
			}
		}
	}

	public void trimToSize()
	{
		m_iValues = Arrays.copyOf(m_iValues, m_iSize);
	}

	/** Returns the backing array, which may be longer than size() */
	public int[] toArray()
	{
		return m_iValues;
	}
}
