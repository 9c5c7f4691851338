// Stand-in for LDLib2's VirtualItemHeightMode: FIXED rows all take the estimated item height.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

public enum VirtualItemHeightMode { FIXED }
