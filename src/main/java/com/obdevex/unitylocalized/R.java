package com.obdevex.unitylocalized;

public final class R {
    private R() {}
}
