// Stand-in for the MOGA controller SDK's com.bda.controller.MotionEvent (unused here: empty).
package com.bda.controller;

public final class MotionEvent {
}
