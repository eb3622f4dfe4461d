package com.bridabex.subway.ordering;

public final class PortionTotals {

    public int primary;
    public int secondary;
    public int tertiary;
}
