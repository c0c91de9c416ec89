package com.privolor.livewallpaper.util;

/**
 * Marks the web read tasks; it holds no members.
 */
public interface WebConstants {
}
