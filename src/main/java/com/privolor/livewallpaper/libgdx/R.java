package com.privolor.livewallpaper.libgdx;

public final class R {
}
