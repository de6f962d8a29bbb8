/*
 * Contract for producing one angle per item for a given total arc.
 */
package com.example.dell.satellitemenu;

public interface IDegreeProvider
{
    float[] getDegrees(int itemsCount, float totalDegrees);
}
