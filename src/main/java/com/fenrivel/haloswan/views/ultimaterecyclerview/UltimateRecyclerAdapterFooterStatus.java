/*
 * Footer states tagged with integer codes Integer.MAX_VALUE-10 down to Integer.MAX_VALUE-14;
 * toString returns the code as decimal text.
 */
package com.fenrivel.haloswan.views.ultimaterecyclerview;

public enum UltimateRecyclerAdapterFooterStatus{
FOOTER_DEFAULT(Integer.MAX_VALUE - 10),
FOOTER_LOADING_FINISH(Integer.MAX_VALUE - 11),
FOOTER_END(Integer.MAX_VALUE - 12),
FOOTER_END_EMPTY(Integer.MAX_VALUE - 13),
FOOTER_LOADING_MORE(Integer.MAX_VALUE - 14);

public final int code;


private UltimateRecyclerAdapterFooterStatus(int code) {
    this.code = code;
}

@Override
public final String toString() {
    return Integer.toString(code);
}
	
	
}
