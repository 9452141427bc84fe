package com.bh.android.CirculationRecord;

/**
 * DBG is read into static finals when a class loads, so later changes do not reach those classes.
 */
public class FeatureList
{
	/* enable debug message */
        public static boolean DBG = false;

}
