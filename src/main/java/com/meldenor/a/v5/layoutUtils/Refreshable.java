/*
 * Holds a nested callback interface for anything that can be told to refresh itself.
 */
package com.meldenor.a.v5.layoutUtils;

public class Refreshable {
    public interface refreshable {
        void refresh();
    }
}
