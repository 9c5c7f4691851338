// Stand-in for Minecraft's SoundEvent: a sound (the mod reads only its registry id).
package net.minecraft.sounds;

public final class SoundEvent {
}
