/*
 * Two-value enum telling whether something is at REST or MOVING.
 */
package cn.solrelin.application.mouse.common;

enum MotionState {
  REST, MOVING
}
