/*
 * Names two input modes; the enum has no fields or methods.
 */
package cn.solrelin.application.mouse;

enum InputMode { 
	BOARD,
	TEXT
}
