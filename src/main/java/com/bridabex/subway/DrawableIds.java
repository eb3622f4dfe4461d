/*
 * Eight public constant int arrays of differing lengths, from one to twenty-four entries, grouped
 * under letter names; no code in this class reads them.
 */
package com.bridabex.subway;

public final class DrawableIds {

    public static final int[] arrayA = {2130837513, 2130837516};

    public static final int[] arrayB = {2130837536, 2130837537};

    public static final int[] arrayC = {2130837534};

    public static final int[] arrayD = {2130837518, 2130837519, 2130837520, 2130837521, 2130837522, 2130837523};

    public static final int[] arrayE = {2130837517, 2130837524, 2130837525};

    public static final int[] arrayF = {2130837514, 2130837526, 2130837527};

    public static final int[] arrayG = {2130837504, 2130837506, 2130837507, 2130837508, 2130837509, 2130837510,
            2130837511, 2130837512, 2130837528, 2130837529, 2130837530, 2130837531, 2130837532, 2130837533,
            2130837538, 2130837539, 2130837540, 2130837541, 2130837542, 2130837543, 2130837544, 2130837545,
            2130837546, 2130837547};

    public static final int[] arrayH = {2130837505, 2130837515, 2130837535};
}
