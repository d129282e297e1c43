package com.syrilor.myapp;

/**
 * How the screens' tracks are played: streamed.
 */
public enum PlayerMode { STREAM }
