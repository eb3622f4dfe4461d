package com.bridabex.subway.ordering;

import java.util.ArrayList;
import java.util.List;

public final class ItemSummary {

    public List<OrderDetailValue> entries;
    public List<OrderDetailValue> details;
    public List<OrderDetailValue> adjustments;
    public List<OrderDetailValue> notes;
    public OrderDetailValue headerDetail;
    public OrderDetailValue footerDetail;
    public double subtotal;
    public double total;
    public boolean flagged;

    public ItemSummary() {
        this.entries = new ArrayList<>();
        this.details = new ArrayList<>();
        this.adjustments = new ArrayList<>();
        this.notes = new ArrayList<>();
    }
}
