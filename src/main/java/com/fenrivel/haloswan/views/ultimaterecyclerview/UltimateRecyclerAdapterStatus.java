/*
 * Three item kinds tagged with high integer codes; fromCode maps a code back to its constant, and
 * toString prints the code in decimal.
 */
package com.fenrivel.haloswan.views.ultimaterecyclerview;

public enum UltimateRecyclerAdapterStatus{
	NONE(Integer.MAX_VALUE - 1),
	HEADER(Integer.MAX_VALUE - 10),
	FOOTER(Integer.MAX_VALUE - 20);
	
	public final int code;
	
	
	private UltimateRecyclerAdapterStatus(int code) {
		this.code = code;
				
	}
	
	/**
	 * Only the HEADER and FOOTER codes map back; any other value, including NONE's own code,
	 * yields NONE.
	 */
	public static UltimateRecyclerAdapterStatus fromCode(int code){
		switch (code) {
		case Integer.MAX_VALUE - 10:
			return HEADER;
		case Integer.MAX_VALUE - 20:
			return FOOTER;
		default:
			return NONE;
		}
	}
	
	 @Override
	    public final String toString() {
	        return Integer.toString(code);
	    }
}
