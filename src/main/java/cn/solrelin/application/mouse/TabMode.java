/*
 * The two tabs that MainHandler toggles between on message 1008.
 */
package cn.solrelin.application.mouse;

enum TabMode {
	MOUSE, 
	KEYBOARD
}
