/*
 * Returns the caller-supplied angle array itself, ignoring totalDegrees, and throws
 * IllegalArgumentException when the array is null or its length differs from itemCount.
 */
package com.example.dell.satellitemenu;

public class ArrayDegreeProvider implements IDegreeProvider
{

    private float[] degrees;


    public ArrayDegreeProvider(float[] degrees)
    {
        this.degrees = degrees;
    }

    @Override
    public float[] getDegrees(int itemCount, float totalDegrees)
    {
        if (degrees == null || degrees.length != itemCount)
        {
            throw new IllegalArgumentException("Provided delta degrees and the action count are not the same.");
        }

        return degrees;
    }

}
