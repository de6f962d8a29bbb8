/*
 * Spaces angles evenly from 0 to totalDegrees, so 3 items over 90 give 0, 45, 90. One item always
 * gets 45 whatever the arc, and none gets an empty array.
 */
package com.example.dell.satellitemenu;

public class LinearDegreeProvider implements IDegreeProvider
{

    @Override
    public float[] getDegrees(int itemCount, float totalDegrees)
    {
        if (itemCount < 1)
        {
            return new float[0];
        } else if (itemCount == 1)
        {
            return new float[]{45};
        }

        float[] degrees = new float[itemCount];
        float delta = totalDegrees / (itemCount - 1);

        for (int i = 0; i < itemCount; i++)
        {
            degrees[i] = i * delta;
        }

        return degrees;
    }
}
