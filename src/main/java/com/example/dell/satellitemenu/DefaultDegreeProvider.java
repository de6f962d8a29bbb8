/*
 * Spreads itemCount angles across totalDegrees, with the spacing rule changing at four items;
 * fewer than one item gives an empty array.
 */
package com.example.dell.satellitemenu;

public class DefaultDegreeProvider implements IDegreeProvider
{

    @Override
    public float[] getDegrees(int itemCount, float totalDegrees)
    {
        if (itemCount < 1)
        {
            return new float[0];
        }

        // Under four items, dividing by count+1 and starting at index 1 keeps both ends free (3
        // items over 90 gives 22.5, 45, 67.5). From four up, dividing by count-1 from index 0
        // spans the whole arc (0, 30, 60, 90).
        int delimeter = itemCount < 4
                ? itemCount + 1
                : itemCount - 1;

        float[] degrees = new float[itemCount];
        float delta = totalDegrees / (delimeter);

        for (int i = 0; i < itemCount; i++)
        {
            int index = itemCount < 4
                    ? i + 1
                    : i;
            degrees[i] = index * delta;
        }

        return degrees;
    }
}
