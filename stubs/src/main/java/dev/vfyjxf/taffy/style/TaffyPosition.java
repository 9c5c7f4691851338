// Stand-in for Taffy's Position: ABSOLUTE takes an element out of the flow (unset: in the flow).
package dev.vfyjxf.taffy.style;

public enum TaffyPosition { ABSOLUTE }
