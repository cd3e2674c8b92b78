/*
 * A Toolbar carrying a BlockElement so that logged clicks on views inside it are attributed to
 * this block by LoggerableUtils' walk up the parents. Only the XML constructor with two arguments
 * reads the block attributes; the other constructors start with a null block.
 */
package ru.zallalin.androidmobile.analytics.blockable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import ru.zallalin.androidmobile.R;

public class ToolbarBlock extends Toolbar implements IBlockable {
    BlockElement block;

    public ToolbarBlock(Context context) {
        super(context);
        block = null;
    }

    public ToolbarBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        block = null;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LinearLayoutBlock, 0, 0);

        try {
           String block_type = a.getString(R.styleable.LinearLayoutBlock_block_type);
           String block_attribute = a.getString(R.styleable.LinearLayoutBlock_block_attribute);
           // -1 stands for no index and is turned into null before storing.
           Integer block_attribute_index = a.getInteger(R.styleable.LinearLayoutBlock_block_attribute_index, -1);
           if (block_attribute_index.intValue() == -1) block_attribute_index=null;
           // setBlock always builds a BlockElement here, even with a null type; such a block is
           // skipped by the parent search.
           this.setBlock(block_type, block_attribute, block_attribute_index);
        } finally {
           a.recycle();
        }
    }

    public ToolbarBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        block = null;
    }

    public void setBlock(String type, String attribute, Integer index) {
        this.block = new BlockElement(type, attribute, index);
    }

    @Override
    public BlockElement getBlock() {
        return this.block;
    }
}
