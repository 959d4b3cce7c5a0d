// Stand-in for the MOGA controller SDK's com.bda.controller.StateEvent (unused here: empty).
package com.bda.controller;

public final class StateEvent {
}
