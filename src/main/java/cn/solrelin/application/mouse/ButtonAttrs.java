package cn.solrelin.application.mouse;

/**
 * Attribute set holding the button attribute of button widgets.
 */
public final class ButtonAttrs {
	/**
	 * A single-entry array whose index 0 is the button attribute.
	 */
	public static final int[] buttonAttrs = new int[] { android.R.attr.button };
}
