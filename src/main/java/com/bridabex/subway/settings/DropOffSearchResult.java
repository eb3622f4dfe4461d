/*
 * Holds the outcome of a drop-off search: a found flag, the matching items and a message.
 */
package com.bridabex.subway.settings;

import java.util.List;

public final class DropOffSearchResult {
    public boolean found;
    public List<DropOffSearchItem> stores;
    public String message;
}
