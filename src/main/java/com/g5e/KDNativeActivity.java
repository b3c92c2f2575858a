package com.g5e;

// The activity whose content view is the engine's KDNativeWindow
public class KDNativeActivity extends KDActivity
{
}
