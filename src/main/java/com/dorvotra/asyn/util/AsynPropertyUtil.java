package com.dorvotra.asyn.util;

/**
 * Final class with no members or behaviour.
 */
public final class AsynPropertyUtil {
}
