/*
 * Declares an empty class with no members or behavior.
 */
package com.jalvinor.qingsu;

public class PullActivity {}
