// Stand-in for the MOGA controller SDK's com.bda.controller.ControllerListener.
package com.bda.controller;

public interface ControllerListener {
	void onKeyEvent(KeyEvent event);
	void onMotionEvent(MotionEvent event);
	void onStateEvent(StateEvent event);
}
