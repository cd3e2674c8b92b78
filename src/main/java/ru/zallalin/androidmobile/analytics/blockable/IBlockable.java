/*
 * Implemented by container views that can report the analytics block they mark; getBlock may
 * return null.
 */
package ru.zallalin.androidmobile.analytics.blockable;

public interface IBlockable {
    public BlockElement getBlock();
}
