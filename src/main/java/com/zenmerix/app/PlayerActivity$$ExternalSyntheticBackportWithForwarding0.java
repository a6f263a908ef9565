/*
 * Declares an empty final class with no fields or methods.
 */
package com.zenmerix.app;

public final class PlayerActivity$$ExternalSyntheticBackportWithForwarding0 {}
