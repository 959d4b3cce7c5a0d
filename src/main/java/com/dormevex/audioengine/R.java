package com.dormevex.audioengine;

public final class R {
    private R() {}
}
