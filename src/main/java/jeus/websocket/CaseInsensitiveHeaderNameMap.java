/*
 * Copies a header map into a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so "content-type"
 * finds "Content-Type". Keys that differ only in case collide, and the later one wins. With
 * copyValues each value list is copied; otherwise the lists are shared. A null map gives an empty
 * one.
 */
package jeus.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP headers, looked up by name regardless of case.
 */
public class CaseInsensitiveHeaderNameMap extends TreeMap<String, List<String>> {

    public CaseInsensitiveHeaderNameMap(Map<String, List<String>> headers, boolean copyValues) {
        super(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                put(entry.getKey(), copyValues ? new ArrayList<>(entry.getValue()) : entry.getValue());
            }
        }
    }
}
