// Stand-in for Taffy's AlignItems: how children sit on the cross axis (unset: stretched).
package dev.vfyjxf.taffy.style;

public enum AlignItems { CENTER }
