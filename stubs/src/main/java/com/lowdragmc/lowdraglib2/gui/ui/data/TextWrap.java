// Stand-in for LDLib2's TextWrap: WRAP breaks text into lines at the box width, HIDE crops one line.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap { WRAP, HIDE }
